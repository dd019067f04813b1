/*
 * Fills in the run total columns that PPS.RVI_TRA_NDS_DELTA_JOINS lacks, reading them from the
 * tracked run joined on TRA_RUN_ID. match stores the missing names and changeColumns maps each one
 * to a run table column, so match must be called first.
 */
package com.dorravio.logotronic.dbe.service.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

class RviTraNdsSqlMod extends AbstractSqlMod{
	private final static List<String> COLUMNS_NAME = Arrays.asList("TOTAL_GROSS_BEGIN_RUN", "TOTAL_GROSS_END_RUN", "TOTAL_NET_BEGIN_RUN", "TOTAL_NET_END_RUN");
	
	/**
	 * Starts as all names and is replaced on each match call by only the names that call found
	 * missing.
	 */
	private List<String> columnNamesMissing = new ArrayList<String>(COLUMNS_NAME);
	
	@Override
	public Collection<String> getAddedColumns() {
		return COLUMNS_NAME;
	}
	
	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		columnNamesMissing = getColumnNamesMissing(schemaTableName, columnNamesSorted, "PPS.RVI_TRA_NDS_DELTA_JOINS", COLUMNS_NAME);
		return columnNamesMissing.size() > 0;
	}
	
	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		// the tracked run table uses the column names without the "_RUN" suffix
		for( String columnName : columnNamesMissing)
			columns.add(new SqlColumn(columnName, "tr." + columnName.replace("_RUN", "")));
	}

	@Override
	public List<String> getJoins(String mainTableAlias) {
		return Arrays.asList(" left join LOGO.HBO_TRACKED_RUN tr on " + mainTableAlias + ".TRA_RUN_ID=tr.TRACKEDRUN_ID ");
	}
}
