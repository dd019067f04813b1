/*
 * Supplies a MACHINE_NR column for PPS.RVI_RES_MACHINE exports when the table has none, taking it
 * from LOGO machine tables joined on MACHINE_ID. match has to run first. It decides whether the
 * mod applies and checks once whether LOGO.MASCHINE has an NR column. changeColumns and getJoins
 * both branch on that result.
 */
package com.dorravio.logotronic.dbe.service.dao;

import com.dorravio.base.db.JdbcUtils;
import com.dorravio.logotronic.dbe.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

@Deprecated
class RviResMachineSqlMod extends AbstractSqlMod {

	private static final String COLUMN_NAME = "MACHINE_NR";

	/**
	 * The check's result is static, so all instances share it. It stays null until the first
	 * matching call and is then reused.
	 */
	private static Boolean hasNewMachineNrColumn = null;


	@Override
	public Collection<String> getAddedColumns() {
		return Arrays.asList(COLUMN_NAME);
	}


	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		// Applies only when the table itself lacks MACHINE_NR; the metadata query just tests
		// whether any column matches.
		var ret = "PPS.RVI_RES_MACHINE".equals(schemaTableName) && (!columnNamesSorted.contains(COLUMN_NAME));
		if(ret) {
			if(hasNewMachineNrColumn==null) {
				// [LOGO]=[MASCHINE][NR]
				var schemaName = DatabaseDao.cased("LOGO");
				var tableName = DatabaseDao.cased("MASCHINE");
				var columnName = DatabaseDao.cased("NR");
				hasNewMachineNrColumn = JdbcUtils.builder()
						.of(Services.get().getConnectionFactory().newConnectionLogo(), true)
						.dbMetaData(dbmd -> dbmd.getColumns(null, schemaName, tableName, columnName))
						.query(rs -> rs.next());
			}
		}
		return ret;
	}


	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		// Takes the machine's own NR and falls back to the MasNummer setting's CONTENT when NR is
		// null.
		if(hasNewMachineNrColumn)
			columns.add(new SqlColumn(COLUMN_NAME, "(case when tm.NR is not null then tm.NR else tms.CONTENT end)"));
		else
			columns.add(new SqlColumn(COLUMN_NAME, "tms.CONTENT"));
	}


	@Override
	public List<String> getJoins(String mainTableAlias) {
		// Limits the settings join to one property so every exported row receives one machine
		// number; in the join, not the where, so rows without that setting are kept.
		if(hasNewMachineNrColumn)
			return new ArrayList<String>(){{
				add(" left join LOGO.MASCHINE tm on "+mainTableAlias+".MACHINE_ID=tm.ID ");
				add(" left join LOGO.MASCHINE_SETTINGS tms on "+mainTableAlias+".MACHINE_ID=tms.MACHINE_ID and tms.PROPERTY='MasNummer' ");
			}};
		else
			return Arrays.asList(" left join LOGO.MASCHINE_SETTINGS tms on "+mainTableAlias+".MACHINE_ID=tms.MACHINE_ID and tms.PROPERTY='MasNummer' ");
	}


}
