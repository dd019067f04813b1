/*
 * Reads database metadata and table contents over JDBC, and writes a CSV export of one table for
 * one day. It also reads versions and loads and saves a stored configuration blob. readTableData
 * is the core: it works out which requested columns exist and lets matching SQL mods add columns,
 * joins and conditions. It then builds a select that limits rows to the day, either by the table's
 * own timestamp or through a related table, binds the day's bounds and streams every row to the
 * CSVWriter under a header. Each operation opens its own connection from the factory in Services;
 * the only shared state is the static list of mods.
 */
package com.dorravio.logotronic.dbe.service.dao;

import com.dorravio.base.db.JdbcUtils;
import com.dorravio.base.programming.FunctionEx;
import com.dorravio.logotronic.dbe.DBColumnInfo;
import com.dorravio.logotronic.dbe.DBExportMain;
import com.dorravio.logotronic.dbe.services.Services;
import com.dorravio.util.Utils;
import com.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DatabaseDao implements IDatabaseDao {

	/**
	 * Lower case for Postgres, upper case otherwise.
	 */
	public static String cased(String s) {
		// Null passes through unchanged. The result is used in metadata lookups, whose patterns
		// have to match the case in which the database stores identifiers.
		if(s != null)
			return Services.get().getConfigService().isWithPostgres() ? s.toLowerCase() : s.toUpperCase();
		else
			return null;
	}


	/**
	 * Mods that readTableData tries for every table, in this order. Each mod whose match returns
	 * true adds its columns, withs, joins and wheres. The list is static, so all DatabaseDao
	 * instances share it.
	 */
	private static List<AbstractSqlMod> sqlModsAll = Arrays.asList(
			new RviResPaperSqlMod(),
			new RviTraConsSqlMod(),
			new RviTraEventSqlMod(),
			new RviTraNdsSqlMod(),
			new RviTraRunSqlMod()
			);


	public DatabaseDao() {
	}


	/* READERS
	 */

	@Override
	public Map<String, List<DBColumnInfo>> readTablesColumns() {
		// The "%" patterns return every table and column of the PPS schema in one metadata scan.
		var schemaName = cased("PPS");
		return JdbcUtils.builder()
				.of(Services.get().getConnectionFactory().newConnectionSys(), true)
				.dbMetaData(dbmd -> dbmd.getColumns(null, schemaName, "%", "%"))
				.query(rs -> mapColumns(schemaName, rs));
	}


	/**
	 * Groups the metadata rows by schema-qualified table name, appending each row to its table's
	 * list. Type, table and column names are upper-cased whatever the database's case, so later
	 * comparisons see upper-case names.
	 */
	private Map<String, List<DBColumnInfo>> mapColumns(String schemaName, ResultSet rs) throws SQLException {
		var ret = new HashMap<String, List<DBColumnInfo>>();

		while(rs.next()) {
			showRowWithColumns(rs);

			// DATA_TYPE is read as text and parsed into the java.sql.Types code; a non-numeric
			// value throws NumberFormatException.
			var dataType = Integer.valueOf(rs.getString("DATA_TYPE"));
			var typeName = StringUtils.upperCase(rs.getString("TYPE_NAME"));
			var tableName = StringUtils.upperCase(rs.getString("TABLE_NAME"));
			var columnName = StringUtils.upperCase(rs.getString("COLUMN_NAME"));

			var dbColumnInfo = new DBColumnInfo(dataType, typeName, schemaName, tableName, columnName);
			Utils.getOrCreate(ret, Utils.toSchemaTableName(schemaName, tableName)).add(dbColumnInfo);
		}
		return ret;
	}


	private void showRowWithColumns(ResultSet rs) throws SQLException {
		// Prints only when the system property DEBUG_SHOW_COLUMNS_META_DATA is set, to any value.
		// It then shows every metadata column of the current row, indexed from 1 as JDBC requires.
		if(System.getProperty("DEBUG_SHOW_COLUMNS_META_DATA")!=null) {
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				System.out.println("\t"+rsmd.getColumnName(i) + "=" + rs.getObject(i));
			}
			System.out.println();
		}
	}


	/**
	 * Splits the requested columns into existing and missing, builds the column set and lets
	 * matching mods change it. It fails if a required column is still missing, then builds the
	 * SQL, binds the day and writes a header followed by the rows. A missing required column is an
	 * error unless a mod supplies it; a missing nullable column is exported as SQL null.
	 */
	@Override
	public void readTableData(String schemaTableName, List<DBColumnInfo> columnsExisting, List<String> columnNamesIncluded, List<String> columnNamesIncludedNullable, String timestampColumnNameBeginOptional, String timestampColumnNameEndOptional, LocalDate day, CSVWriter outCsvWriter, boolean applyQuotesToAll) {
		DBExportMain.logLn(true, "* reading "+schemaTableName);

		// Alias of the exported table; mods receive it so their columns and joins use the same
		// alias.
		var MAIN_TABLE_ALIAS = "tt";

		var columnNamesExisting = columnsExisting.stream().map(t -> t.columnName).collect(Collectors.toList());
		// Example: existing [A,B,C], included [A,D] and nullable [C,E] give matched [A], missing
		// [D], nullable matched [C] and nullable missing [E]. Order and duplicates follow the
		// wanted lists.
		var columnsIncludedMatched = getMatchedColumns(columnNamesExisting, columnNamesIncluded);
		var columnsIncludedMissing = getMissingColumns(columnNamesExisting, columnNamesIncluded);
		var columnsIncludedNullableMatched = getMatchedColumns(columnNamesExisting, columnNamesIncludedNullable);
		var columnsIncludedNullableMissing = getMissingColumns(columnNamesExisting, columnNamesIncludedNullable);

		DBExportMain.logLn(DBExportMain.verbose, "*  columnsIncludedMissing="+columnsIncludedMissing);
		DBExportMain.logLn(DBExportMain.verbose, "*  columnsIncludedNullableMissing="+columnsIncludedNullableMissing);
		// Existing names from both lists; mods are matched against these, before any mod changes
		// the set.
		var columnNamesIncludedExisting = new ArrayList<>(columnsIncludedMatched);
		columnNamesIncludedExisting.addAll(columnsIncludedNullableMatched);

		var columnsIncludedSorted = new TreeSet<SqlColumn>();
		var sqlWiths = new ArrayList<String>();
		var sqlJoins = new ArrayList<String>();
		var sqlWheres = new ArrayList<String>();
		columnsIncludedSorted.addAll(columnNamesIncludedExisting.stream().map(name -> {
			// get() cannot fail here: every name came from columnNamesExisting through retainAll,
			// so a matching DBColumnInfo exists.
			var columnExisting = columnsExisting.stream().filter(t -> name.equals(t.columnName)).findFirst().get();
			return new SqlColumn(columnExisting.dataType, columnExisting.typeName, name, null);
		}).collect(Collectors.toList()));
		// Nullable columns absent from the table are still selected, as the SQL literal null, so
		// the header still lists them.
		columnsIncludedSorted.addAll(columnsIncludedNullableMissing.stream().map(name -> new SqlColumn(name, "null")).collect(Collectors.toList()));

		// missing required columns may still be supplied by a matching sql mod
		var columnsIncludedMissingRemaining = new ArrayList<>(columnsIncludedMissing);
		var sqlModsMatched = sqlModsAll.stream().filter(mod->mod.match(schemaTableName, columnNamesIncludedExisting)).collect(Collectors.toList());
		for(var sqlMod : sqlModsMatched) {
			sqlMod.changeColumns(columnsIncludedSorted, MAIN_TABLE_ALIAS);
			sqlWiths.addAll(sqlMod.getWiths());
			sqlJoins.addAll(sqlMod.getJoins(MAIN_TABLE_ALIAS));
			sqlWheres.addAll(sqlMod.getWheres());
			columnsIncludedMissingRemaining.removeAll(sqlMod.getAddedColumns());
		}
		// Brackets are stripped from the list text, so [X, Y] becomes "X, Y". This is thrown
		// before the try below and so is not wrapped as a query error.
		if(columnsIncludedMissingRemaining.size()>0)
			throw new RuntimeException("required columns missing: "+columnsIncludedMissingRemaining.toString().replaceAll("\\[|\\]", ""));

		// Names after the mods' changes; the own-timestamp filter applies only when the timestamp
		// column is among them.
		var columnsNamesIncludedSorted = columnsIncludedSorted.stream().map(t -> t.name).collect(Collectors.toCollection(() -> new TreeSet<String>()));
		var filteredWithinDay = false;
		var filteredOpenAtDayBegin = false;
		// Defaults to TIMESTAMP when no begin column is given. The branches for RVI_RES_JOB,
		// RVI_RES_SEPARATION and RVI_RES_INK overwrite it with TIMESTAMP_BEGIN.
		var timestampColumnNameOrBegin = (timestampColumnNameBeginOptional!=null) ? timestampColumnNameBeginOptional : "TIMESTAMP";
		// These four tables never take the own-timestamp branch; each is filtered by its own
		// related-table branch below.
		var filteredByRelatedTable = Arrays.asList("PPS.RVL_EVENT", "PPS.RVI_RES_JOB", "PPS.RVI_RES_SEPARATION", "PPS.RVI_RES_INK").contains(schemaTableName);
		var sqlSB = new StringBuilder();
		if(sqlWiths.size()>0) {
			// with ... as
			//   (select ...),
			//   (select ...)
			// select ... from
			// order by ...
			sqlSB.append(" with ");
			var i=0;
			for(String line : sqlWiths) {
				// The first with entry follows a plain newline; each later one follows a newline
				// and a comma.
				sqlSB.append((i==0 ? "\n " : "\n,"));
				sqlSB.append(line);
				++i;
			}
		}
		sqlSB.append("\n select ").append(SqlColumn.toColumnNamesString(columnsIncludedSorted, MAIN_TABLE_ALIAS));
		sqlSB.append("\n from ").append(schemaTableName).append(" ").append(MAIN_TABLE_ALIAS).append(" ");
		for(String line : sqlJoins)
			sqlSB.append("\n").append(line);
		// filteredWithinDay binds the day's begin and end; filteredOpenAtDayBegin binds two more for
		// rows that began earlier and are still open at the day's begin. The filter is bracketed, so
		// mod conditions joined with "and" hold for both branches.
		if(!filteredByRelatedTable && columnsNamesIncludedSorted.contains(timestampColumnNameOrBegin)) {
			filteredWithinDay = true;
			sqlSB.append("\n where (?<=")
			.append(MAIN_TABLE_ALIAS).append(".").append(timestampColumnNameOrBegin).append(" and ")
			.append(MAIN_TABLE_ALIAS).append(".").append(timestampColumnNameOrBegin).append("<?");
			// Example for day D: a row that begins on D-1 and ends on D+1 fails the first range
			// but matches this one, because it began before D and is still open at D's begin.
			if(timestampColumnNameEndOptional!=null) {
				filteredOpenAtDayBegin = true;
				filteredWithinDay = true;
				sqlSB.append("\n  or ")
				.append(MAIN_TABLE_ALIAS).append(".").append(timestampColumnNameOrBegin).append("<? and ?<")
				.append(MAIN_TABLE_ALIAS).append(".").append(timestampColumnNameEndOptional);
			}
			sqlSB.append(")");
		}
		// These tables are filtered through a related table's timestamps instead of their own, so
		// the branch above skips them.
		if("PPS.RVL_EVENT".equals(schemaTableName)) {
			filteredWithinDay = true;
			sqlSB.append("\n where ")
			.append(MAIN_TABLE_ALIAS).append(".").append("event_nr in (select distinct ttn.event_nr from PPS.RVI_TRA_EVENT_DELTA_JOINS ttn");
			sqlSB.append("\n  where ?<=")
			.append("ttn.").append(timestampColumnNameOrBegin).append(" and ")
			.append("ttn.").append(timestampColumnNameOrBegin).append("<?");
			sqlSB.append("\n )");
		}
		else if(Arrays.asList("PPS.RVI_RES_JOB", "PPS.RVI_RES_SEPARATION").contains(schemaTableName)) {
			filteredOpenAtDayBegin = true;
			filteredWithinDay = true;
			timestampColumnNameOrBegin = "TIMESTAMP_BEGIN";
			timestampColumnNameEndOptional = "TIMESTAMP_END";
			sqlSB.append("\n where ")
			.append(MAIN_TABLE_ALIAS).append(".").append("order_nr in (select distinct ttr.order_nr from PPS.RVI_TRA_RUN ttr");
			sqlSB.append("\n  where ?<=")
			.append("ttr.").append(timestampColumnNameOrBegin).append(" and ")
			.append("ttr.").append(timestampColumnNameOrBegin).append("<?");
			sqlSB.append("\n   or ")
			.append("ttr.").append(timestampColumnNameOrBegin).append("<? and ?<")
			.append("ttr.").append(timestampColumnNameEndOptional);
			sqlSB.append("\n )");
		}
		else if("PPS.RVI_RES_INK".equals(schemaTableName)) {
			filteredOpenAtDayBegin = true;
			filteredWithinDay = true;
			timestampColumnNameOrBegin = "TIMESTAMP_BEGIN";
			timestampColumnNameEndOptional = "TIMESTAMP_END";
			sqlSB.append("\n where ")
			.append(MAIN_TABLE_ALIAS).append(".").append("ink_id in (select distinct tts.ink_id from PPS.RVI_RES_SEPARATION tts");
			sqlSB.append("\n  where ")
			.append("tts.").append("order_nr in (select distinct ttr.order_nr from PPS.RVI_TRA_RUN ttr");
			sqlSB.append("\n   where ?<=")
			.append("ttr.").append(timestampColumnNameOrBegin).append(" and ")
			.append("ttr.").append(timestampColumnNameOrBegin).append("<?");
			sqlSB.append("\n    or ")
			.append("ttr.").append(timestampColumnNameOrBegin).append("<? and ?<")
			.append("ttr.").append(timestampColumnNameEndOptional);
			sqlSB.append("\n  )");
			sqlSB.append("\n )");
		}
		// Mod conditions join an existing where with "and"; otherwise they open a new where, and
		// the first mod line gets no connector.
		if(sqlWheres.size()>0) {
			if(!(filteredWithinDay||filteredOpenAtDayBegin))
				sqlSB.append("\n where ");
			var i=0;
			for(String line : sqlWheres) {
				sqlSB.append((i==0 && !(filteredWithinDay||filteredOpenAtDayBegin) ? "" : "\n  and"));
				sqlSB.append(line);
				++i;
			}
		}
		var sql = sqlSB.toString();
		DBExportMain.logLn(DBExportMain.verbose, "*  sql-query="+sql);

		try {
			// Effectively final copies of the flags, needed for the lambda below.
			var filteredWithinDayFinal = filteredWithinDay;
			var filteredOpenAtDayBeginFinal = filteredOpenAtDayBegin;
			// Day D binds D as the inclusive begin and D+1 as the exclusive end, giving the
			// half-open range [D, D+1).
			var pDayBegin = Utils.toDateSql(day);
			var pDayEnd = Utils.toDateSql(day.plusDays(1l));
			// rows starting within the day; with an end column also rows started before and ending after the day's begin
			var countLines = JdbcUtils.builder()
					.of(Services.get().getConnectionFactory().newConnectionSys(), true)
					.sql(sql, 10000, ps -> {
						// Parameter order follows the where built above: 1 and 2 are the day
						// range, and 3 and 4 are both the day's begin, for "begin<? and ?<end".
						// Mod where lines get no bound parameters here.
						if(filteredWithinDayFinal) {
							ps.setDate(1, pDayBegin);
							ps.setDate(2, pDayEnd);
							if(filteredOpenAtDayBeginFinal) {
								ps.setDate(3, pDayBegin);
								ps.setDate(4, pDayBegin);
							}
						}
					}).query(rs -> {
						// Starts at 1 so the header line is counted; an empty result logs lines=1.
						var lineCount = 1l;
						// Header and rows iterate the same sorted set, so each value lands under
						// its own column name.
						List<String> headerSorted = toRow(columnsIncludedSorted, columnName -> columnName);
						outCsvWriter.writeNext(headerSorted.toArray(new String[0]), applyQuotesToAll);
	
						while (rs.next()) {
							// Each value is fetched by name with getString, so the CSV holds the
							// driver's string form of it.
							List<String> rowInHeaderOrder = toRow(columnsIncludedSorted, columnName -> rs.getString(columnName));
							outCsvWriter.writeNext(rowInHeaderOrder.toArray(new String[0]), applyQuotesToAll);
							++lineCount;
						}
	
						// Flushes so the day's rows reach the writer's target before the count is
						// logged; closing the writer is left to the caller.
						outCsvWriter.flush();
	
						return lineCount;
					});
				DBExportMain.logLn(true, "*  lines="+countLines);
		}
		catch(Exception e) {
			// Any failure while querying or writing is rethrown with the full SQL text attached.
			throw new RuntimeException("query error: sql="+sqlSB, e);
		}
	}


	/**
	 * Keeps the wanted names that exist, in wanted order with duplicates; the comparison is exact
	 * and case-sensitive.
	 */
	@Override
	public List<String> getMatchedColumns(List<String> columnNamesExisting, List<String> columnNamesWanted) {
		var ret = new ArrayList<String>(columnNamesWanted);
		ret.retainAll(columnNamesExisting);
		return ret;
	}


	/**
	 * The complement of getMatchedColumns: wanted names that do not exist, in wanted order.
	 */
	@Override
	public List<String> getMissingColumns(List<String> columnNamesExisting, List<String> columnNamesWanted) {
		var ret = new ArrayList<String>(columnNamesWanted);
		ret.removeAll(columnNamesExisting);
		return ret;
	}


	/**
	 * Builds one CSV record by applying mapper to each column name in set order.
	 */
	private List<String> toRow(SortedSet<SqlColumn> columns, FunctionEx<String, String> mapper) {
		// map columns names to string
		List<String> row = new ArrayList<>(columns.size());
		for (SqlColumn column : columns)
		    row.add(mapper.apply(column.name));
		return row;
	}


	/**
	 * A failure reading the LOGOTRONIC version is not caught and propagates. A failure reading the
	 * reporting web server version is logged and leaves an empty string.
	 */
	@Override
	public Map<String, String> readVersions() {
		Map<String, String> ret = new HashMap<String, String>();
		var versionLT = JdbcUtils.builder()
			.of(Services.get().getConnectionFactory().newConnectionLogo(), true)
			.sql("select version from logo.version")
			.get(rs -> rs.getString("VERSION"));
		var versionRws = "";
		try {
			versionRws = JdbcUtils.builder()
					.of(Services.get().getConnectionFactory().newConnectionPps(), true)
					.sql("select version from pps.rv_version")
					.get(rs -> rs.getString("VERSION"));
		} catch (Exception e) {
			DBExportMain.logLn(true, "** error:\n" + Utils.toString(e));
		}
		ret.put("LOGOTRONIC", versionLT);
		ret.put("REPORTING_WEB_SERVER", versionRws);
		return ret;
	}


	/**
	 * Returns the range of days with data in pps.rvi_tra_nds. Both entries are null when the query
	 * fails, which is logged, or when the table is empty, since min and max are then null
	 * together.
	 */
	@Override
	public LocalDate[] readExistingDataDateRange() {
		java.util.Date[] ret = null;

		var sql = "select min(timestamp) min, max(timestamp) max from pps.rvi_tra_nds";
		try {
			ret = JdbcUtils.builder()
					.of(Services.get().getConnectionFactory().newConnectionPps(), true)
					.sql(sql)
					.get(rs -> new java.util.Date[] {rs.getDate("MIN"), rs.getDate("MAX")});
		} catch (Exception e) {
			DBExportMain.logLn(true, "** error: " + sql + "\n" + Utils.toString(e));
		}

		LocalDate ldMin = null;
		LocalDate ldMax = null;
		if (ret != null && ret[0] != null) {
			ldMin = Utils.toLocalDateTime(ret[0]).toLocalDate();
			ldMax = Utils.toLocalDateTime(ret[1]).toLocalDate();
		}

		return new LocalDate[] {ldMin, ldMax};
	}


	@Override
	public Properties getConfigInternalDB() {
		try {
			var p = new Properties();

			var data = getConfigInternalDBRaw();
			// When no row is stored, the method returns empty Properties rather than failing.
			if (data != null)
				p.load(new StringReader(data));

			return p;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Decodes the stored bytes as UTF-8. On Postgres the column is read with getBinaryStream,
	 * elsewhere as a Blob. Both callers treat a null result as no stored row.
	 */
	private String getConfigInternalDBRaw() {
		var sql = "select table_blob from logo.blob_table where table_name='DBExport' and property='ConfigInternalDB'";
		var data = JdbcUtils.builder()
				.of(Services.get().getConnectionFactory().newConnectionLogo(), true)
				.sql(sql)
				.get(rs -> {
					byte[] bytes;
					if (Services.get().getConfigService().isWithPostgres())
						bytes = IOUtils.toByteArray(rs.getBinaryStream(1));
					else
						bytes = IOUtils.toByteArray(rs.getBlob(1).getBinaryStream());
					return new String(bytes, StandardCharsets.UTF_8);
				});
		return data;
	}


	/**
	 * store also writes a date comment line, which load skips. Unlike the getter, this method only
	 * logs an IOException instead of throwing it.
	 */
	@Override
	public void setConfigInternalDB(Properties p) {
		var stringWriter = new StringWriter();
		try {
			p.store(stringWriter, null);
			var data = stringWriter.toString();

			setConfigInternalDBRaw(data);
		} catch (IOException e) {
			DBExportMain.logLn(true, "** error:\n" + Utils.toString(e));
		}
	}


	private void setConfigInternalDBRaw(String data) {
		String sql = null;
		// Updates the row when one exists and inserts it otherwise, so repeated saves update the
		// same row.
		var exists = getConfigInternalDBRaw() != null;
		if (exists)
			sql = "update logo.blob_table set geaendert=current_timestamp,table_blob=? where table_name='DBExport' and property='ConfigInternalDB'";
		else
			sql ="insert into logo.blob_table(table_name,table_id,property,geaendert,erstellt,table_blob) values('DBExport','1','ConfigInternalDB',current_timestamp,current_timestamp,?)";

		byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
		InputStream dataIS = new ByteArrayInputStream(dataBytes);
		// The length passed with the stream is the UTF-8 byte count, not the character count.
		long dataLength = dataBytes.length;

		JdbcUtils.builder()
				.of(Services.get().getConnectionFactory().newConnectionLogo(), true)
				.sql(sql, stmt -> {
					if (Services.get().getConfigService().isWithPostgres())
						stmt.setBinaryStream(1, dataIS, dataLength);
					else
						stmt.setBlob(1, dataIS, dataLength);
				})
				.update();
	}

}
