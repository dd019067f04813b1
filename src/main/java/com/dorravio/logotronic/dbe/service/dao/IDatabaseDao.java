/*
 * Contract for the export's database access, implemented by DatabaseDao. It covers column metadata
 * per table, the one-day CSV export of a table, column-name matching, versions, the range of
 * existing data, and loading and saving the internal configuration.
 */
package com.dorravio.logotronic.dbe.service.dao;

import com.dorravio.logotronic.dbe.DBColumnInfo;
import com.opencsv.CSVWriter;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IDatabaseDao {


	public Map<String, List<DBColumnInfo>> readTablesColumns();


	/**
	 * The begin and end timestamp names may be null; TIMESTAMP is then the default begin column,
	 * and no open-at-begin filter is built.
	 */
	public void readTableData(String schemaTableName, List<DBColumnInfo> columnsExisting, List<String> columnNamesIncluded, List<String> columnNamesIncludedNullable, String timestampColumnNameBeginOptional,
			String timestampColumnNameEndOptional, LocalDate day, CSVWriter outCsvWriter, boolean applyQuotesToAll);


	public List<String> getMatchedColumns(List<String> columnNamesExisting, List<String> columnNamesWanted);


	public List<String> getMissingColumns(List<String> columnNamesExisting, List<String> columnNamesWanted);


	public Map<String, String> readVersions();


	public LocalDate[] readExistingDataDateRange();


	public Properties getConfigInternalDB();


	public void setConfigInternalDB(Properties p);


}
