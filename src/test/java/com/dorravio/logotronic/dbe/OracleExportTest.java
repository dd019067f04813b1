/*
 * Runs a full daily export against an in-memory H2 database in Oracle mode. It checks which day
 * zips are written, sample column values per day, that the stored last exported day moves to the
 * last day with data, and that a second run then finds nothing new.
 */
package com.dorravio.logotronic.dbe;

import static com.dorravio.logotronic.dbe.ExportRun.column;
import static com.dorravio.logotronic.dbe.ExportRun.zips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorravio.logotronic.dbe.services.Services;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The export's Oracle branch, on H2 in its Oracle mode loaded with stubs/h2.sql. */
class OracleExportTest {

	static final String URL = "jdbc:h2:mem:oracle;MODE=Oracle";
	static final String OUT = "out-oracle";

	@Test
	void dailyExportStoresTheDayAsBlob() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
		// so the exporter's own connections to the same name see the loaded script.
		try (Connection connection = DriverManager.getConnection(URL + ";DB_CLOSE_DELAY=-1", "sa", ""); Statement statement = connection.createStatement()) {
			statement.execute("runscript from '../../stubs/h2.sql'");
		}
		// the URL names neither database kind, so the setting decides
		ExportRun.writeSettings("withPostgres=false\n");
		ExportRun.reset(URL, OUT);

		// Without day options this is the daily export, starting after the stored last day, which
		// reset cleared.
		ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT);

		assertEquals(List.of("20240304.zip", "20240305.zip"), zips(OUT));
		// Run 2 spans midnight, so it appears in both days.
		assertEquals(List.of("1", "2"), column(OUT, "20240304", "PPS_RVI_TRA_RUN.csv", "TRA_RUN_ID"));
		assertEquals(List.of("2", "3"), column(OUT, "20240305", "PPS_RVI_TRA_RUN.csv", "TRA_RUN_ID"));
		assertEquals(List.of("102"), column(OUT, "20240305", "PPS_RVL_EVENT.csv", "EVENT_NR"));
		assertEquals(List.of("503"), column(OUT, "20240305", "PPS_RVI_RES_INK.csv", "INK_ID"));
		assertEquals(List.of("INK"), column(OUT, "20240304", "PPS_RVI_TRA_CONSUMPTION.csv", "MESSAGING_TYPE"));
		assertEquals(List.of("Class 2"), column(OUT, "20240304", "PPS_RVI_RES_PAPER.csv", "PAPER_CLASS_UP"));
		assertEquals(List.of("9.1"), column(OUT, "20240304", "versions.csv", "LOGOTRONIC"));
		assertEquals(LocalDate.of(2024, 3, 5), Services.get().getConfigService().propDayLastExported().get());

		// The second run must export nothing because the stored day is now 5 March, not because
		// zips already exist.
		FileUtils.deleteDirectory(new File(OUT));
		String log = ExportRun.main("--jdbcUrl=" + URL, "--export-dir=" + OUT);
		assertTrue(log.contains("* nothing new to export"), log);
		assertEquals(List.of(), zips(OUT));
	}
}
