package com.dorravio.logotronic.dbe;

import com.dorravio.base.programming.RunnableEx;
import com.dorravio.logotronic.dbe.services.Services;
import com.opencsv.CSVReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;

/** Runs the exporter as its users do, in the tests' working folder, and reads back what it wrote. */
final class ExportRun {

	/**
	 * The same settings file the exporter reads from the working folder.
	 */
	static final File SETTINGS = new File("dbexport.properties");

	/** @return what the block logged to the console */
	static String log(RunnableEx block) {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			block.run();
		} finally {
			// Restored in finally, so a failing block does not leave System.out redirected for
			// other tests.
			System.setOut(console);
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	/** @return what DBExportMain logged */
	static String main(String... args) {
		DBExportMain.isTest = true;
		return log(() -> DBExportMain.main(args));
	}

	static void writeSettings(String content) throws Exception {
		FileUtils.writeStringToFile(SETTINGS, content, StandardCharsets.UTF_8);
	}

	/** No stored last day, no export folder. */
	static void reset(String jdbcUrl, String exportDir) throws Exception {
		// Loads the configs for this URL before the stored day is cleared.
		Services.get().getConfigService().loadConfigs(jdbcUrl);
		// With no stored day, a daily run starts at the first day that has data.
		Services.get().getConfigService().propDayLastExported().set(null);
		FileUtils.deleteDirectory(new File(exportDir));
	}

	/** @return the sorted zip names in the folder */
	static List<String> zips(String exportDir) {
		String[] names = new File(exportDir).list();
		// list returns null when the folder does not exist; that reads as no zips.
		List<String> ret = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
		Collections.sort(ret);
		return ret;
	}

	/** @return the rows of one CSV in the day's zip, header first */
	static List<String[]> csv(String exportDir, String day, String entry) throws Exception {
		// The exporter's zips are encrypted with this password.
		try (ZipFile zip = new ZipFile(new File(exportDir, day + ".zip"), "Export4Reports".toCharArray());
				CSVReader reader = new CSVReader(new InputStreamReader(zip.getInputStream(zip.getFileHeader(entry)), StandardCharsets.UTF_8))) {
			return reader.readAll();
		}
	}

	/** @return the sorted values of one column of one CSV in the day's zip */
	static List<String> column(String exportDir, String day, String entry, String columnName) throws Exception {
		List<String[]> rows = csv(exportDir, day, entry);
		// An unknown column gives index -1, so the loop below fails on the first data row.
		int index = Arrays.asList(rows.get(0)).indexOf(columnName);
		List<String> ret = new ArrayList<>();
		// Skips the header row.
		for (String[] row : rows.subList(1, rows.size())) {
			ret.add(row[index]);
		}
		// Sorted, so assertions do not depend on row order.
		Collections.sort(ret);
		return ret;
	}
}
