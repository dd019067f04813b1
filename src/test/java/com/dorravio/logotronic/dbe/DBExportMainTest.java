/*
 * Covers two entry points of DBExportMain: the --help text, captured by swapping its stdout
 * stream, and housekeeping, which deletes export zips by creation time against a cutoff given as a
 * day offset.
 */
package com.dorravio.logotronic.dbe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DBExportMainTest {

	@Test
	void helpPrintsUsageLines() {
		DBExportMain.isTest = true;
		// The original stream is kept so the finally block can restore it and later tests print to
		// the console again.
		PrintStream console = DBExportMain.stdout;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DBExportMain.stdout = new PrintStream(out, true, StandardCharsets.UTF_8);
		try {
			DBExportMain.main(new String[] {"--help"});
		} finally {
			DBExportMain.stdout = console;
		}
		String usage = out.toString(StandardCharsets.UTF_8);
		assertTrue(usage.startsWith("USAGE: java -cp ./* com.dorravio.logotronic.dbe.DBExportMain [options]"), usage);
		assertTrue(usage.contains("--day-until"), usage);
	}

	@Test
	void housekeepingDeletesExportsCreatedBeforeTheCutoff() throws Exception {
		File dir = new File(DBExportMain.DEFAULT_EXPORT_DIR);
		// Named like a daily export so housekeeping treats it as one; created now by touch.
		File export = new File(dir, "20240304.zip");
		FileUtils.touch(export);
		try {
			// created today: kept with the cutoff at midnight today, deleted with it at midnight tomorrow
			DBExportMain.housekeeping(0);
			assertTrue(export.exists());
			DBExportMain.housekeeping(-1);
			assertFalse(export.exists());
		} finally {
			// Removes the default export folder, which this test may have created.
			FileUtils.deleteDirectory(dir);
		}
	}
}
