/*
 * Base class for SQL mods. readTableData calls match for each table; on a match it then calls
 * changeColumns, the withs, joins and wheres getters, and getAddedColumns. Each default here does
 * nothing or returns an empty list, so a subclass overrides only what it changes.
 */
package com.dorravio.logotronic.dbe.service.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

abstract class AbstractSqlMod {

	/**
	 * Names this mod supplies; readTableData removes them from the required columns that are still
	 * missing.
	 */
	public Collection<String> getAddedColumns() {
		return new ArrayList<>(0);
	}


	/**
	 * Example: for the same table, required [A,B] with present [B] gives [A]; for any other table
	 * it gives [].
	 */
	public static List<String> getColumnNamesMissing(String schemaTableName, List<String> columnNamesSorted, String schemaTableNameIncluded, List<String> columnNamesRequired) {
		if(schemaTableNameIncluded.equals(schemaTableName)) {
			var columnNamesMissing = new ArrayList<>(columnNamesRequired);
			columnNamesMissing.removeAll(columnNamesSorted);
			return columnNamesMissing;
		}
		else
			return new ArrayList<>(0);
	}


	public boolean match(String schemaTableName, List<String> columnNames) {
		return false;
	}


	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
	}


	public List<String> getWiths() {
		return new ArrayList<>(0);
	}


	public List<String> getJoins(String mainTableAlias) {
		return new ArrayList<>(0);
	}


	public List<String> getWheres() {
		return new ArrayList<>(0);
	}


}
