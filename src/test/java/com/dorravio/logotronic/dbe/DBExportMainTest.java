package com.dorravio.logotronic.dbe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DBExportMainHelpTest {

	@Test
	void helpPrintsUsageLines() {
		DBExportMain.isTest = true;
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
}
