/*
 * Extends the select over PPS.RVI_RES_PAPER with a renamed category id and three paper text
 * columns when the view lacks them. match records which names are missing and probes metadata for
 * the PPS.RVC_PAPER_CLASS view. changeColumns, getJoins and getWiths build on that state, so match
 * must run first. Each missing text column gets its own join alias tc<i>.
 */
package com.dorravio.logotronic.dbe.service.dao;

import com.dorravio.base.db.JdbcUtils;
import com.dorravio.logotronic.dbe.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

class RviResPaperSqlMod extends AbstractSqlMod{
	/**
	 * Paired by index with COLUMNS_NAME_RENAME_TO, so a missing PAPER_CATEGORY_ID is selected from
	 * the main table's PAPER_CAT_ID.
	 */
	private final static List<String> COLUMNS_NAME_RENAME_FROM = Arrays.asList("PAPER_CAT_ID");
	private final static List<String> COLUMNS_NAME_RENAME_TO = Arrays.asList("PAPER_CATEGORY_ID");
	
	/**
	 * The four lists are read in parallel by a name's index: PAPER_CLASS_UP, index 2, reads
	 * PAPER_CLASS from RVC_PAPER_CLASS joined on PAPER_CLASS_ID_UP.
	 */
	private final static List<String> COLUMNS_NAME = Arrays.asList("PAPER_CATEGORY", "PAPER_CLASS_DOWN", "PAPER_CLASS_UP");
	private final static List<String> COLUMNS_VALUE = Arrays.asList("PAPER_CATEGORY", "PAPER_CLASS", "PAPER_CLASS");
	private final static List<String> COLUMNS_JOIN_TABLE_NAME = Arrays.asList("RVC_PAPER_CATEGORY", "RVC_PAPER_CLASS", "RVC_PAPER_CLASS");
	private final static List<String> COLUMNS_JOIN_COLUMN_NAME_ID = Arrays.asList("PAPER_CAT_ID", "PAPER_CLASS_ID_DOWN", "PAPER_CLASS_ID_UP");
	
	// fallback definitions used when the PPS.RVC_PAPER_* views are not available
	private static List<String> WITH_TABLES = Arrays.asList(
		" W_RVC_PAPER_CATEGORY as (select k.id as id, t.inhalt as paper_category from logo.papierkategorie k left join logo.texte t on t.text_id=k.id where t.sprache_nr=0)",
		" W_RVC_PAPER_CLASS as (select k.id as id, t.inhalt as paper_class from logo.papierklasse k left outer join logo.texte t on t.text_id=k.id where t.sprache_nr=0)"
	);
	
	/**
	 * Both start as all names and are replaced on each match call by the names that call found
	 * missing.
	 */
	private List<String> columnNamesMissing = new ArrayList<String>(COLUMNS_NAME);
	private List<String> columnNamesMissingRename = new ArrayList<String>(COLUMNS_NAME);
	/**
	 * Null until a match finds something missing. It then holds the metadata answer, and later
	 * matches skip the lookup while it is set.
	 */
	private Boolean hasRvcPapers = null;

	@Override
	public Collection<String> getAddedColumns() {
		Collection<String> ret = new ArrayList<String>(COLUMNS_NAME_RENAME_TO);
		ret.addAll(COLUMNS_NAME);
		return ret;
	}

	@Override
	public boolean match(String schemaTableName, List<String> columnNamesSorted) {
		columnNamesMissingRename = getColumnNamesMissing(schemaTableName, columnNamesSorted, "PPS.RVI_RES_PAPER", COLUMNS_NAME_RENAME_TO);
		columnNamesMissing = getColumnNamesMissing(schemaTableName, columnNamesSorted, "PPS.RVI_RES_PAPER", COLUMNS_NAME);
		boolean ret = columnNamesMissingRename.size() > 0 || columnNamesMissing.size() > 0;
		if(ret && hasRvcPapers == null) {
			String schemaName = DatabaseDao.cased("PPS");
			String tableName = DatabaseDao.cased("RVC_PAPER_CLASS");
			String columnName = DatabaseDao.cased("PAPER_CLASS");
			// True when the metadata query returns a row for that column. Only the class view is
			// probed, but the answer picks the source for the category join too.
			hasRvcPapers = JdbcUtils.builder()
				.of(Services.get().getConnectionFactory().newConnectionPps(),  true)
				.dbMetaData(dbmd -> dbmd.getColumns(null, schemaName, tableName, columnName))
				.query(rs -> rs.next());
		}
		return ret;
	}

	@Override
	public void changeColumns(SortedSet<SqlColumn> columns, String mainTableAlias) {
		for( String columnName : columnNamesMissingRename) {
			int ic = COLUMNS_NAME_RENAME_TO.indexOf(columnName);
			columns.add(new SqlColumn(columnName, mainTableAlias + "." + COLUMNS_NAME_RENAME_FROM.get(ic)));
		}
		
		// The alias number i is the position in columnNamesMissing, as in getJoins, so both must
		// walk the same list in the same order. If only PAPER_CLASS_UP is missing it becomes
		// tc0.PAPER_CLASS.
		for( int i = 0; i < columnNamesMissing.size(); i++ ) {
			String columnName = columnNamesMissing.get(i);
			int ic = COLUMNS_NAME.indexOf(columnName);
			columns.add(new SqlColumn(columnName, "tc" + i + "." + COLUMNS_VALUE.get(ic)));
		}
	}
	
	@Override
	public List<String> getWiths() {
		return hasRvcPapers ? new ArrayList<String>(0) : WITH_TABLES;
	}

	@Override
	public List<String> getJoins(String mainTableAlias) {
		List<String> ret = new ArrayList<String>(columnNamesMissing.size());
		String schemaPrefix = hasRvcPapers ? "PPS." : "W_";
		for( int i = 0; i < columnNamesMissing.size(); i++ ) {
			String columnName = columnNamesMissing.get(i);
			int ic = COLUMNS_NAME.indexOf(columnName);
			ret.add(" left join " + schemaPrefix + COLUMNS_JOIN_TABLE_NAME.get(ic) + " tc" + i +
					" on " + mainTableAlias + "." + COLUMNS_JOIN_COLUMN_NAME_ID.get(ic) + "=tc" + i +
					".ID ");
		}
			
		return ret;
	}
}
