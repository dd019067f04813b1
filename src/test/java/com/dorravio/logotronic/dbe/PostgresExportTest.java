/*
 * Runs the exporter against a local PostgreSQL database and checks what it writes and remembers:
 * daily runs driven by the stored last exported day, explicit day ranges, per-day row filtering,
 * where columns come from, the DAO's required-column check, the JDBC builder's closing and commit
 * handling, and the settings file it reads and rewrites. Each test starts from reset(), which
 * clears the stored day and the export folder; the settings file is not reset there, so tests that
 * need given settings write the file themselves.
 */
package com.dorravio.logotronic.dbe;

import static com.dorravio.logotronic.dbe.ExportRun.SETTINGS;
import static com.dorravio.logotronic.dbe.ExportRun.column;
import static com.dorravio.logotronic.dbe.ExportRun.csv;
import static com.dorravio.logotronic.dbe.ExportRun.zips;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorravio.base.db.JdbcUtils;
import com.dorravio.logotronic.dbe.services.IConfigService;
import com.dorravio.logotronic.dbe.services.Services;
import com.dorravio.util.Utils;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The export jobs and the rules they rest on, against stubs/postgres.sql. */
class PostgresExportTest {

	static final String URL = "jdbc:postgresql://localhost:5432/postgres";
	static final String OUT = "out-pg";
	static final String DAY1 = "20240304";
	static final String DAY2 = "20240305";

	static IConfigService config() {
		return Services.get().getConfigService();
	}

	static Properties settings() throws Exception {
		Properties p = new Properties();
		try (FileReader reader = new FileReader(SETTINGS)) {
			p.load(reader);
		}
		return p;
	}

	/**
	 * Runs before every test so no test sees a stored day or zips left by another.
	 */
	@BeforeEach
	void reset() throws Exception {
		ExportRun.reset(URL, OUT);
	}

	@Test
	void dailyExportMovesStoredDayThenFindsNothingNew() throws Exception {
		// The first run adds sslmode=disable and the second run omits it; both URL forms reach the
		// same database.
		ExportRun.main("--jdbcUrl=" + URL + "?sslmode=disable", "--export-dir=" + OUT);

		assertEquals(List.of(DAY1 + ".zip", DAY2 + ".zip"), zips(OUT));
		assertEquals(List.of("1"), column(OUT, DAY1, "PPS_RVI_TRA_NDS_DELTA_JOINS.csv", "TRA_RUN_ID"));
		List<String[]> versions = csv(OUT, DAY1, "versions.csv");
		assertArrayEquals(new String[] {"DATABASE_EXPORTER", "LOGOTRONIC", "REPORTING_WEB_SERVER"}, versions.get(0));
		// The first value is the exporter's own version read from its Maven metadata.
		assertArrayEquals(new String[] {Utils.getVersionMetaInfMavenPom(), "9.1", "4.2"}, versions.get(1));
		assertEquals(LocalDate.of(2024, 3, 5), config().propDayLastExported().get());

		FileUtils.deleteDirectory(new File(OUT));
		String log = ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT);
		assertTrue(log.contains("* nothing new to export"), log);
		assertEquals(List.of(), zips(OUT));
	}

	@Test
	void dailyExportFailingOnADayResumesThereNextRun() throws Exception {
		// a folder in the way of the second day's zip
		FileUtils.touch(new File(OUT, DAY2 + ".zip/blocker"));
		// The first day is exported, so the stored day advances to 4 March and stops there when
		// the second day fails.
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT);
		assertEquals(LocalDate.of(2024, 3, 4), config().propDayLastExported().get());

		FileUtils.deleteDirectory(new File(OUT));
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT);
		// The next daily run resumes after the stored day, so only the failed day is written.
		assertEquals(List.of(DAY2 + ".zip"), zips(OUT));
		assertEquals(LocalDate.of(2024, 3, 5), config().propDayLastExported().get());
	}

	@Test
	void reExportKeepsStoredDay() throws Exception {
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT, "--day-from=" + DAY2, "--day-until=" + DAY2);

		assertEquals(List.of(DAY2 + ".zip"), zips(OUT));
		// An explicit day range is a re-export and leaves the stored day as reset set it, null.
		assertNull(config().propDayLastExported().get());
	}

	@Test
	void dayRangeIsLimitedToTheDataAndToYesterday() throws Exception {
		// The range covers the whole year, but only the two days with data get zips.
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT, "--day-from=20240101", "--day-until=20241231");
		assertEquals(List.of(DAY1 + ".zip", DAY2 + ".zip"), zips(OUT));

		FileUtils.deleteDirectory(new File(OUT));
		String today = Utils.ofLocalDate(LocalDate.now());
		// A row stamped now gives today data, so the empty result below can only come from the cap
		// at yesterday.
		String sqlToday = "insert into pps.rvi_tra_nds(tra_run_id, timestamp) values (?, current_timestamp)";
		String sqlTodayUndo = "delete from pps.rvi_tra_nds where tra_run_id=?";
		JdbcUtils.builder().of(Services.get().getConnectionFactory().newConnectionSys(), true).sql(sqlToday, ps -> ps.setInt(1, 99)).update();
		try {
			String log = ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT, "--day-from=" + today, "--day-until=" + today);
			assertTrue(log.contains("* nothing new to export"), log);
			assertEquals(List.of(), zips(OUT));
		} finally {
			// The row is removed even if an assertion fails, so the other tests keep seeing only
			// the stub data.
			JdbcUtils.builder().of(Services.get().getConnectionFactory().newConnectionSys(), true).sql(sqlTodayUndo, ps -> ps.setInt(1, 99)).update();
		}
	}

	@Test
	void rowsAreFilteredPerDay() throws Exception {
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT, "--day-from=" + DAY1, "--day-until=" + DAY2);

		// the run crossing midnight belongs to both days
		assertEquals(List.of("1", "2"), column(OUT, DAY1, "PPS_RVI_TRA_RUN.csv", "TRA_RUN_ID"));
		assertEquals(List.of("2", "3"), column(OUT, DAY2, "PPS_RVI_TRA_RUN.csv", "TRA_RUN_ID"));
		assertEquals(List.of("2024-03-05 01:00:00", "2024-03-05 10:00:00"), column(OUT, DAY2, "PPS_RVI_TRA_NDS.csv", "TIMESTAMP"));
		// events by their day, jobs, separations and inks by their runs
		assertEquals(List.of("101"), column(OUT, DAY1, "PPS_RVL_EVENT.csv", "EVENT_NR"));
		assertEquals(List.of("102"), column(OUT, DAY2, "PPS_RVL_EVENT.csv", "EVENT_NR"));
		assertEquals(List.of("A100", "A200"), column(OUT, DAY1, "PPS_RVI_RES_JOB.csv", "ORDER_NR"));
		assertEquals(List.of("A200", "A300"), column(OUT, DAY2, "PPS_RVI_RES_JOB.csv", "ORDER_NR"));
		assertEquals(List.of("501", "502"), column(OUT, DAY1, "PPS_RVI_RES_SEPARATION.csv", "INK_ID"));
		assertEquals(List.of("501", "502", "503"), column(OUT, DAY2, "PPS_RVI_RES_SEPARATION.csv", "INK_ID"));
		assertEquals(List.of("501", "502"), column(OUT, DAY1, "PPS_RVI_RES_INK.csv", "INK_ID"));
		assertEquals(List.of("501", "502", "503"), column(OUT, DAY2, "PPS_RVI_RES_INK.csv", "INK_ID"));
	}

	@Test
	void columnsComeFromTableModOrAsEmpty() throws Exception {
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT, "--day-from=" + DAY1, "--day-until=" + DAY1);

		// supplied by the SQL mods
		assertEquals(List.of("1000"), column(OUT, DAY1, "PPS_RVI_TRA_NDS_DELTA_JOINS.csv", "TOTAL_GROSS_END_RUN"));
		assertEquals(List.of("100"), column(OUT, DAY1, "PPS_RVI_TRA_RUN_DELTA.csv", "GOOD_GROSS_BEGIN"));
		assertEquals(List.of("30"), column(OUT, DAY1, "PPS_RVI_TRA_RUN_DELTA.csv", "NET_POSTPRESS_DELTA"));
		assertEquals(List.of("12000"), column(OUT, DAY1, "PPS_RVI_TRA_EVENT_DELTA_JOINS.csv", "SPEED"));
		assertEquals(List.of("INK"), column(OUT, DAY1, "PPS_RVI_TRA_CONSUMPTION.csv", "MESSAGING_TYPE"));
		List<String[]> paper = csv(OUT, DAY1, "PPS_RVI_RES_PAPER.csv");
		assertArrayEquals(new String[] {"PAPER_CATEGORY", "PAPER_CATEGORY_ID", "PAPER_CLASS_DOWN", "PAPER_CLASS_UP", "PAPER_ID", "PAPER_NAME", "PAPER_WEIGHT"}, paper.get(0));
		// a missing nullable column is exported empty
		assertArrayEquals(new String[] {"Coated", "10", "Class 1", "Class 2", "41", "Gloss 135", ""}, paper.get(1));
		// a boolean is cast to a number on PostgreSQL
		assertEquals(List.of("0", "1"), column(OUT, DAY1, "PPS_RVI_TRA_RUN.csv", "MAKEREADY"));
	}

	@Test
	void requiredColumnNeitherInTableNorModIsAnError() {
		config().loadConfigs(URL);
		var dao = Services.get().getDatabaseDao();
		// Maps names in SCHEMA.TABLE form to their column lists, as the lookups below use.
		var tablesColumns = dao.readTablesColumns();
		// the first column the metadata lists is not lost
		assertEquals("VERSION", tablesColumns.get("PPS.RV_VERSION").get(0).columnName);

		var csvWriter = new CSVWriter(new StringWriter());
		// NO_SUCH_COLUMN is passed as required, and neither the table nor a mod supplies it.
		RuntimeException e = assertThrows(RuntimeException.class, () -> dao.readTableData("PPS.RVI_TRA_CONSUMPTION", tablesColumns.get("PPS.RVI_TRA_CONSUMPTION"),
				List.of("TIMESTAMP", "MESSAGING_TYPE", "NO_SUCH_COLUMN"), List.of(), null, null, LocalDate.of(2024, 3, 4), csvWriter, true));
		assertEquals("required columns missing: NO_SUCH_COLUMN", e.getMessage());
	}

	@Test
	void tableFilteredByItsRunsIgnoresItsOwnTimestamp() {
		var dao = Services.get().getDatabaseDao();
		var out = new StringWriter();
		// The table is read for 4 March; A300 belongs only to the run on 5 March.
		dao.readTableData("PPS.RVI_RES_JOB", dao.readTablesColumns().get("PPS.RVI_RES_JOB"), List.of("ORDER_NR", "TIMESTAMP"), List.of(), null, null, LocalDate.of(2024, 3, 4), new CSVWriter(out), true);
		String csv = out.toString();
		// CSVWriter quotes every value by default, so the quoted forms match whole values only.
		assertTrue(csv.contains("\"A100\"") && csv.contains("\"A200\"") && !csv.contains("\"A300\""), csv);
	}

	@Test
	void builderClosesItsPreparedStatementAndThrowsAFailedCommit() throws Exception {
		try (Connection connection = Services.get().getConnectionFactory().newConnectionSys()) {
			// A one-element array lets the lambda hand out the statement, since a local it assigns
			// must be effectively final.
			PreparedStatement[] prepared = new PreparedStatement[1];
			JdbcUtils.builder().of(connection).sql("select 1", ps -> prepared[0] = ps).get(rs -> rs.getInt(1));
			assertTrue(prepared[0].isClosed());

			// The deferred unique constraint lets the duplicate insert pass and fail only at
			// commit.
			JdbcUtils.builder().of(connection).sql("create temp table deferred_unique (id int unique deferrable initially deferred)").execute();
			// With autocommit off, the violation surfaces only at the builder's commit.
			connection.setAutoCommit(false);
			assertThrows(RuntimeException.class, () -> JdbcUtils.builder().of(connection, true, true).sql("insert into deferred_unique values (1), (1)").update());
			// After the failed commit the builder has closed the connection; closing it again in
			// try-with-resources does nothing more.
			assertTrue(connection.isClosed());
		}
	}

	@Test
	void settingsGiveDefaultUrlRememberPasswordsAndWarnOfUnknownOptions() throws Exception {
		ExportRun.writeSettings("withPostgres=true\n");
		// No jdbcUrl is given, so the default URL follows from withPostgres=true; the unknown
		// option only warns.
		String log = ExportRun.main("--unknown", "--day-from=" + DAY1, "--day-until=" + DAY1);

		assertTrue(log.contains("* using jdbcUrl=" + URL), log);
		assertTrue(log.contains("** warn: ignoring unknow option: --unknown"), log);
		// Without --export-dir the zips land in the default folder.
		assertEquals(List.of(DAY1 + ".zip"), zips(DBExportMain.DEFAULT_EXPORT_DIR));
		FileUtils.deleteDirectory(new File(DBExportMain.DEFAULT_EXPORT_DIR));
		Properties settings = settings();
		// After the run the settings file holds a remembered password index per user.
		assertEquals("0", settings.getProperty("pwIndexSys"));
		assertEquals("1", settings.getProperty("pwIndexLogo"));
		assertEquals("0", settings.getProperty("pwIndexPps"));
	}

	@Test
	void staleRememberedPasswordIndexIsRetriedAndReplaced() throws Exception {
		// The remembered logo index is set to one that fails, and the pps index to one that works.
		ExportRun.writeSettings("pwIndexLogo=0\npwIndexPps=0\n");
		String log = ExportRun.log(() -> config().loadConfigs(URL));

		assertTrue(log.contains("** warn: connection with remembered pw failed (retrying...) (logo/0)"), log);
		// The pps index connected on the first try, so no retry is logged for it.
		assertFalse(log.contains("(pps/"), log);
		assertEquals("1", settings().getProperty("pwIndexLogo"));
	}

	@Test
	void databaseKindFromUrlThenSettingThenInstallation() throws Exception {
		ExportRun.writeSettings("withPostgres=false\n");
		// The URL names PostgreSQL, which overrides the setting, and the setting is rewritten to
		// true.
		config().loadConfigs(URL);
		assertTrue(config().isWithPostgres());
		assertEquals("true", settings().getProperty("withPostgres"));

		// With no settings file and a URL naming neither kind, the installation check decides, and
		// it finds neither here.
		SETTINGS.delete();
		RuntimeException e = assertThrows(RuntimeException.class, () -> config().loadConfigs("jdbc:unknown:db"));
		assertTrue(e.getMessage().startsWith("no Oracle or PostgreSQL installation found: C:\\oraclexe"), e.getMessage());
	}
}
