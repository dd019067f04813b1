/*
 * An empty, package-private abstract class, marked deprecated, with no members.
 */
package com.dorravio.logotronic.dbe.service.dao;

@Deprecated
abstract class AbstractCsvChanger {

}
