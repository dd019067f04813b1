/*
 * Contract that returns a count of processed events, given a Long argument.
 */
package com.dorravio.base.programming;

public interface IEventsProcessedCounter {

	long getEventsProcessed(Long maxEventsWaitingWarn);

}
