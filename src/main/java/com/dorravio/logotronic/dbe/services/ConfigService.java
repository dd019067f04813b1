/*
 * Holds the program's configuration from three sources: an optional external properties file in
 * the working directory, an internal classpath resource, and a set of values kept in the database
 * and read and written through the database DAO. loadConfigs must run before any other method,
 * because it fills every cache and map the getters read. It settles whether PostgreSQL or Oracle
 * is used and the JDBC URL. It also turns special keys of the internal resource into column maps
 * keyed by schema and table name. The nested property classes forward their reads and writes to
 * the matching get and set methods, so they always see the current caches.
 */
package com.dorravio.logotronic.dbe.services;

import com.dorravio.logotronic.dbe.DBColumnInfo;
import com.dorravio.logotronic.dbe.DBExportMain;
import com.dorravio.logotronic.dbe.property.AbstractProperty;
import com.dorravio.logotronic.dbe.property.Property;
import com.dorravio.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * reads and parses configurations from files, db, and also directly fills the {@link Property} contents.
 */
public class ConfigService implements IConfigService
{
	/**
	 * Schema name given to every column that loadConfigs parses from the internal resource.
	 */
	public static final String PPS = "PPS";

	private static final String resourceNameConfigInternal = "/dbexport_internal.properties";
	private static final String fileNameConfigExternal = "dbexport.properties";

	private String jdbcUrl;
	private boolean withPostgres;
	private Properties configInternal;
	private Properties configInternalDBCache;
	private Properties configExternalCache;
	private Map<String, List<DBColumnInfo>> includedColumns;
	private Map<String, List<DBColumnInfo>> includedColumnsNullable;
	private Map<String, List<DBColumnInfo>> timestampColumns;

	// ---------------------------------------------------------------------------

	private Property<LocalDate> propDayLastExported = new InternalDBProperty("exportedAllUntil").ofLocalDate();
	/**
	 * Like propDayLastExported above, this reads and writes the database-backed cache. It works
	 * only after loadConfigs has filled configInternalDBCache.
	 */
	private Property<String> propVersionLast = new InternalDBProperty("DBEVersion").ofString();

	// ===========================================================================

	/**
	 * @return true if the given file or directory exists
	 */
	protected boolean exists(String path) {
		// determineWithPostgresFromInstalledDatabase probes each candidate directory through this
		// overridable check.
		return new File(path).exists();
	}

	/**
	 * see also {@link #loadConfigs(String)}
	 */
	private boolean determineWithPostgresFromInstalledDatabase() {
		List<String> validPathsOracle = Arrays.asList("C:\\oraclexe", "C:\\oracle", "D:\\oraclexe", "D:\\oracle");
		List<String> validPathsPostgres = Arrays.asList("C:\\postgresql", "D:\\postgresql");

		boolean hasOracle = validPathsOracle.stream().anyMatch(e -> exists(e));
		boolean hasPostgres = validPathsPostgres.stream().anyMatch(e -> exists(e));
		// PostgreSQL wins when both kinds of directory exist.
		if (hasPostgres) {
			return true;
		} else if (hasOracle) {
			return false;
		} else {
			// The brackets are stripped from both list strings, so the message reads "C:\oraclexe,
			// C:\oracle, D:\oraclexe, D:\oracle, C:\postgresql, D:\postgresql".
			throw new RuntimeException("no Oracle or PostgreSQL installation found: " + validPathsOracle.toString().replaceAll("\\[|\\]", "") + ", " + validPathsPostgres.toString().replaceAll("\\[|\\]", ""));
		}
	}

	/**
	 * Turns a value such as "T1.a, T1.b , T2.c" into two keys, T1 with columns a and b and T2 with
	 * c. Items are split on commas with any whitespace around them. Each item must have the form
	 * table.column, and an item without a dot throws. A blank value gives an immutable empty map.
	 */
	private Map<String, List<DBColumnInfo>> parseTableColumns(String value, String schemaName) {
		if (StringUtils.isNotBlank(value)) {
			Map<String, List<DBColumnInfo>> ret = new HashMap<>();
			for (String column : value.split("\\s*,\\s*")) {
				String[] parts = column.split("\\.");

				String tableName = parts[0];
				String columnName = parts[1];
				DBColumnInfo dbColumnInfo = new DBColumnInfo(schemaName, tableName, columnName);

				Utils.getOrCreate(ret, Utils.toSchemaTableName(schemaName, tableName)).add(dbColumnInfo);
			}
			return ret;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Every column here belongs to the one given table, so the result holds at most one key. For
	 * example, "a, b" with table T gives T with columns a and b.
	 */
	private Map<String, List<DBColumnInfo>> parseIncludeColumns(String value, String schemaName, String tableName) {
		if (StringUtils.isNotBlank(value)) {
			Map<String, List<DBColumnInfo>> ret = new HashMap<>();
			for (String columnName : value.split("\\s*,\\s*")) {
				DBColumnInfo dbColumnInfo = new DBColumnInfo(schemaName, tableName, columnName);

				Utils.getOrCreate(ret, Utils.toSchemaTableName(schemaName, tableName)).add(dbColumnInfo);
			}
			return ret;
		} else {
			return Collections.emptyMap();
		}
	}

	@Override public void loadConfigs(String jdbcUrl) {
		try {
			// The cache is replaced on each call. A missing file leaves it empty rather than
			// failing.
			configExternalCache = new Properties();

			File file = new File(fileNameConfigExternal);
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					configExternalCache.load(in);
				}
			}		

			Boolean withPostgres = null;
			if (StringUtils.isNotBlank(jdbcUrl)) {
				if (jdbcUrl.contains(":postgresql:")) {
					withPostgres = true;
				} else if (jdbcUrl.contains(":oracle:")) {
					withPostgres = false;
				}
			}
			if (withPostgres == null) {
				String value = getConfigExternalValue("withPostgres");
				if (value != null) {
					withPostgres = Boolean.parseBoolean(value);
				}
			}
			if (withPostgres == null) {
				withPostgres = determineWithPostgresFromInstalledDatabase();
			}
			// Persisting the result creates or rewrites the external file, so later runs reuse it
			// instead of probing. A URL naming a database kind still takes precedence.
			setConfigExternalValue("withPostgres", "" + withPostgres);
			this.withPostgres = withPostgres;

			configInternal = new Properties();
			InputStream configStream = ConfigService.class.getResourceAsStream(resourceNameConfigInternal);
			// A missing resource surfaces as a RuntimeException wrapping this, through the outer
			// catch.
			if (configStream == null) throw new FileNotFoundException(resourceNameConfigInternal);
			try (configStream) {
				configInternal.load(configStream);
			}
			includedColumns = new HashMap<>();
			includedColumnsNullable = new HashMap<>();
			timestampColumns = new HashMap<>();
			for (Map.Entry<Object, Object> e : configInternal.entrySet()) {
				ConfigEntry ce = ConfigEntry.parse((String)e.getKey(), (String)e.getValue());

				// Plain KEY_VAL entries stay in configInternal for getConfigInternalValue. Only
				// the special keys fill the column maps, merged through Utils.add.
				if (ce.what != EConfigEntryKind.KEY_VAL) {
					switch (ce.what) {
						case TS_COL:
							Map<String, List<DBColumnInfo>> columns = parseTableColumns(ce.value, PPS);
							Utils.add(timestampColumns, columns);
							break;
						case INC_COL:
							columns = parseIncludeColumns(ce.value, PPS, ce.tableName);
							Utils.add(includedColumns, columns);
							break;
						case INC_COL_NA:
							columns = parseIncludeColumns(ce.value, PPS, ce.tableName);
							Utils.add(includedColumnsNullable, columns);
							break;
						default: throw new RuntimeException("unknown " + EConfigEntryKind.class.getSimpleName() + "." + ce.what);
					}
				}
			}

			// Only a null argument falls back to the internal resource. The key chosen depends on
			// the withPostgres decided above.
			if (jdbcUrl == null) {
				jdbcUrl = getConfigInternalValue(isWithPostgres() ? "jdbcUrlPostgreSQL" : "jdbcUrlOracle");
				if (StringUtils.isBlank(jdbcUrl)) {
					throw new NullPointerException("jdbcUrl is empty");
				}
				DBExportMain.logLn(true, "* using jdbcUrl=" + jdbcUrl);
			}
			this.jdbcUrl = jdbcUrl;

			// Fetched last, once jdbcUrl and withPostgres are both set.
			configInternalDBCache = Services.get().getDatabaseDao().getConfigInternalDB();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override public String getJdbcUrl() {
		return jdbcUrl;
	}

	@Override public boolean isWithPostgres() {
		return withPostgres;
	}

	@Override public String getConfigInternalValue(String name) {
		return configInternal.getProperty(name);
	}

	@Override public void setConfigInternalValue(String name, String value) {
		// Changes only the in-memory copy; the classpath resource is not written.
		configInternal.put(name, value);
	}

	@Override public String getConfigInternalDBValue(String name) {
		return configInternalDBCache.getProperty(name);
	}

	@Override public void setConfigInternalDBValue(String name, String value) {
		// A null value removes the key. Each call then hands the whole cache to the DAO to store.
		if (value != null) {
			configInternalDBCache.setProperty(name, value);
		} else {
			configInternalDBCache.remove(name);
		}
		Services.get().getDatabaseDao().setConfigInternalDB(configInternalDBCache);
	}

	@Override public String getConfigExternalValue(String name) {
		return configExternalCache.getProperty(name);
	}

	@Override public void setConfigExternalValue(String name, String value) {
		// Each call rewrites the entire file. If writing fails, the error is only logged and the
		// value stays in memory.
		configExternalCache.setProperty(name, value);
		try (FileWriter writer = new FileWriter(new File(fileNameConfigExternal))) {
			configExternalCache.store(writer, "");
		} catch (IOException e) {
			DBExportMain.logLn(true, "** error:\n" + Utils.toString(e));
		}
	}

	/**
	 * Sorted, duplicate-free union of the table keys from both include maps.
	 */
	@Override public SortedSet<String> getIncludedSchemaTableNames() {
		SortedSet<String> set = new TreeSet<>();
		set.addAll(includedColumns.keySet());
		set.addAll(includedColumnsNullable.keySet());
		return set;
	}

	@Override public Map<String, List<DBColumnInfo>> getTimestampColumns() {
		// Returns the map itself, so callers share it with this service.
		return timestampColumns;
	}

	@Override public Map<String, List<DBColumnInfo>> getIncludedColumns() {
		return includedColumns;
	}

	@Override public Map<String, List<DBColumnInfo>> getIncludedColumnsNullable() {
		return includedColumnsNullable;
	}

	@Override public Property<LocalDate> propDayLastExported() {
		return propDayLastExported;
	}

	// ---------------------------------------------------------------------------

	@Override public Property<String> propVersionLast() {
		return propVersionLast;
	}

	// =============================================================================

	private class ExternalProperty extends AbstractProperty {
		public ExternalProperty(String name) {
			super(name);
		}

		/**
		 * Backed by the external file, so each _set rewrites that file.
		 */
		@Override public String _get() {
			return getConfigExternalValue(name);
		}

		@Override public void _set(String value) {
			setConfigExternalValue(name, value);
		}
	}

	private class InternalDBProperty extends AbstractProperty {
		public InternalDBProperty(String name) {
			super(name);
		}

		/**
		 * Backed by the database cache, so each _set goes through the DAO.
		 */
		@Override public String _get() {
			return getConfigInternalDBValue(name);
		}

		@Override public void _set(String value) {
			setConfigInternalDBValue(name, value);
		}
	}

	private class InternalProperty extends AbstractProperty {
		public InternalProperty(String name) {
			super(name);
		}

		/**
		 * Backed by configInternal only, so values set here are lost when loadConfigs runs again.
		 */
		@Override public String _get() {
			return getConfigInternalValue(name);
		}

		@Override public void _set(String value) {
			setConfigInternalValue(name, value);
		}
	}

	/**
	 * KEY_VAL marks an ordinary setting; the other kinds mark keys that hold column lists.
	 */
	public enum EConfigEntryKind {KEY_VAL, INC_COL, INC_COL_NA, TS_COL};

	private static class ConfigEntry {
		public final EConfigEntryKind what;  
		public final String tableName;
		public final String value;

		private ConfigEntry(EConfigEntryKind what, String tableName, String value) {
			this.what = what;
			this.tableName = tableName;
			this.value = value;
		}

		/**
		 * Keys match without regard to case, while the table name keeps the key's own case. For
		 * example, "includeColumnsNullable.Orders" gives INC_COL_NA with table "Orders". That key
		 * does not match the "includecolumns." test, because an "n" follows "includecolumns"
		 * instead of a dot. Only the part after the first dot and before any second dot becomes
		 * the table name.
		 */
		public static ConfigEntry parse(String key, String value) {
			String tableName = null;
			EConfigEntryKind what  = EConfigEntryKind.KEY_VAL;

			if (key.toLowerCase().equals("timestampcolumns")) {
				what = EConfigEntryKind.TS_COL;
			} else if (key.toLowerCase().startsWith("includecolumns.")) {
				String[] parts = key.split("\\.");
				what = EConfigEntryKind.INC_COL;
				tableName = parts[1];
			} else if (key.toLowerCase().startsWith("includecolumnsnullable.")) {
				String[] parts = key.split("\\.");
				what = EConfigEntryKind.INC_COL_NA;
				tableName = parts[1];
			}

			return new ConfigEntry(what, tableName, value);
		}	
	}
}
