/*
 * Contract for objects that hand out an instance of T on request.
 */
package com.dorravio.base.programming;

public interface IFactory<T> {

	T getInstance();
	
}
