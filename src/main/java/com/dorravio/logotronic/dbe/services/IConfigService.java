package com.dorravio.logotronic.dbe.services;

import com.dorravio.logotronic.dbe.DBColumnInfo;
import com.dorravio.logotronic.dbe.property.Property;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * interface for the config service
 */
public interface IConfigService
{
	/**
	 * MUST be called before anything else is called; reads and parses all config files.
	 */
	public void loadConfigs(String jdbcUrlSpecified);

	/**
	 * get the jdbc url
	 */
	public String getJdbcUrl();

	/**
	 * @return true if the found database is PostgreSQL, else it is an Oracle DB
	 */
	public boolean isWithPostgres();

	public String getConfigInternalValue(String name);
	public void setConfigInternalValue(String name, String value);

	/**
	 * Values read from and stored in the database; setting one writes it to the database
	 * immediately.
	 */
	public String getConfigInternalDBValue(String name);
	public void setConfigInternalDBValue(String name, String value);

	/**
	 * Values from the external properties file in the working directory; setting one rewrites that
	 * file.
	 */
	public String getConfigExternalValue(String name);
	public void setConfigExternalValue(String name, String value);

	public SortedSet<String> getIncludedSchemaTableNames();

	public Map<String, List<DBColumnInfo>> getTimestampColumns();

	public Map<String, List<DBColumnInfo>> getIncludedColumns();

	public Map<String, List<DBColumnInfo>> getIncludedColumnsNullable();

	// =========================================================================================

	public Property<LocalDate> propDayLastExported();

	public Property<String> propVersionLast();
}
