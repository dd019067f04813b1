/*
 * Adds MESSAGING_TYPE to PPS.RVI_TRA_CONSUMPTION when the view lacks it, reaching it through the
 * tracked consumption to its consuming machine element.
 */
package com.dorravio.logotronic.dbe.service.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

class RviTraConsSqlMod extends AbstractSqlMod{
	private final static String COLUMN_NAME = "MESSAGING_TYPE";
	
	@Override
	public Collection<String> getAddedColumns() {
		return Arrays.asList(COLUMN_NAME);
	}
	
	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		return "PPS.RVI_TRA_CONSUMPTION".equals(schemaTableName) && ! columnNamesSorted.contains(COLUMN_NAME);
	}
	
	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		// tcme is the alias of the second join in getJoins. The first join, tc, only links the
		// main row to that element.
		columns.add(new SqlColumn(COLUMN_NAME, "tcme.MESSAGING_TYPE"));
	}

	@Override
	public List<String> getJoins(String mainTableAlias) {
		List<String> ret = new ArrayList<String>(2);
		ret.add(" left join LOGO.HBO_TRACKED_CONSUMPTION tc on " + mainTableAlias + ".TRA_CONSUMPTION_ID=tc.ID");
		ret.add(" left join LOGO.HBO_CONSUMING_MACHINEELEMENT tcme on tc.CONSUMING_MACHINEELEMENT_ID=tcme.ID");
		return ret;
	}
}
