/*
 * Adds the good-sheet and postpress columns missing from PPS.RVI_TRA_RUN_DELTA, all taken from the
 * tracked run table under alias tr. match records the missing names. changeColumns looks each one
 * up in two lists kept parallel by index, so match has to run before it.
 */
package com.dorravio.logotronic.dbe.service.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

class RviTraRunSqlMod extends AbstractSqlMod{
	private final static List<String> COLUMNS_NAME = Arrays.asList( "GOOD_GROSS_BEGIN", "GOOD_GROSS_END", "GOOD_TIMESTAMP_BEGIN", "GOOD_TIMESTAMP_DELTA_SEC", 
												"GOOD_TIMESTAMP_END", "NET_POSTPRESS_BEGIN", "NET_POSTPRESS_DELTA", "NET_POSTPRESS_END" );
	/**
	 * The delta-seconds entry casts both times to date, subtracts them and multiplies by 86400, so
	 * a difference of 0.25 gives 21600. A run with no last good time is measured up to
	 * current_timestamp. Both parenthesised expressions already qualify their columns with tr.
	 */
	private final static List<String> COLUMNS_VALUE = Arrays.asList( "FIRST_GOOD_AT_GROSS", "LAST_GOOD_AT_GROSS", "FIRST_GOOD_AT_TIME", 
												"((cast((case when tr.LAST_GOOD_AT_TIME is not null then tr.LAST_GOOD_AT_TIME else current_timestamp end) as date) - cast(tr.FIRST_GOOD_AT_TIME as date))*86400)", 
												"LAST_GOOD_AT_TIME", "NET_POSTPRESS_BEGIN", "(tr.NET_POSTPRESS_END-tr.NET_POSTPRESS_BEGIN)",
												"NET_POSTPRESS_END" );
	
	private List<String> columnNamesMissing = new ArrayList<String>(COLUMNS_NAME);
	
	@Override
	public Collection<String> getAddedColumns() {
		return COLUMNS_NAME;
	}
	
	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		columnNamesMissing = getColumnNamesMissing(schemaTableName, columnNamesSorted, "PPS.RVI_TRA_RUN_DELTA", COLUMNS_NAME);
		return columnNamesMissing.size() > 0;
	}
	
	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		for( String columnName : columnNamesMissing) {
			int ic = COLUMNS_NAME.indexOf(columnName);
			String columnValue = COLUMNS_VALUE.get(ic);
			// values in parentheses are complete expressions, the others are plain columns of the run table
			if( columnValue.startsWith("(") )
				columns.add(new SqlColumn(columnName, columnValue));
			else
				columns.add(new SqlColumn(columnName, "tr." + columnValue));
		}
	}

	@Override
	public List<String> getJoins(String mainTableAlias) {
		return Arrays.asList(" left join LOGO.HBO_TRACKED_RUN tr on " + mainTableAlias + ".TRA_RUN_ID=tr.TRACKEDRUN_ID ");
	}
}
