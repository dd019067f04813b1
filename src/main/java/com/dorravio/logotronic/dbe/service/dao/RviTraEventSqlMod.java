/*
 * Adds SPEED to PPS.RVI_TRA_EVENT_DELTA_JOINS when it is missing, taking it from the tracked event
 * row joined on TRA_EVENT_ID.
 */
package com.dorravio.logotronic.dbe.service.dao;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

class RviTraEventSqlMod extends AbstractSqlMod{
	private final static String COLUMN_NAME = "SPEED";
	
	@Override
	public Collection<String> getAddedColumns() {
		return Arrays.asList(COLUMN_NAME);
	}
	
	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		return "PPS.RVI_TRA_EVENT_DELTA_JOINS".equals(schemaTableName) && ! columnNamesSorted.contains(COLUMN_NAME);
	}
	
	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		// The alias tespd must match the one declared in getJoins. The left join keeps main rows
		// that have no event, giving them a null SPEED.
		columns.add(new SqlColumn(COLUMN_NAME, "tespd.SPEED"));
	}
	@Override
	public List<String> getJoins(String mainTableAlias) {
		return Arrays.asList(" left join LOGO.HBO_TRACKED_EVENT tespd on " + mainTableAlias + ".TRA_EVENT_ID=tespd.ID ");
	}
}
