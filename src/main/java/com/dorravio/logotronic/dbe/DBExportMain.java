/*
 * Command-line entry point for the database export. It redirects output to a monthly log unless
 * isTest is set, logs the Java runtime, registers the Oracle and PostgreSQL JDBC drivers, and
 * parses name=value options. It then loads configuration for the JDBC URL and hands the export to
 * the DBExporter from Services. Help text goes to the saved console stream stdout, not to the log.
 */
package com.dorravio.logotronic.dbe;

import com.dorravio.logotronic.dbe.services.Services;
import com.dorravio.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import oracle.jdbc.OracleDriver;

import org.apache.commons.io.FileUtils;
import org.postgresql.Driver;

public class DBExportMain {

	/**
	 * When true, exec skips the log-file redirect, so all output stays on the console.
	 */
	public static boolean isTest = false;// change to true for testing

	public static final String DEFAULT_EXPORT_DIR = "export";
	public static PrintStream stdout = System.out;
	public static boolean verbose = false;

	public static void main(String[] args) {
		try {
			exec(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void exec(String[] args) throws Exception {
		if (!isTest) {
			createSysoutRedirectToLogFile("./", "logs/");
		}

		logLn(true);
		logLn(true);
		StringBuilder version = new StringBuilder();
		version.append("java: ").append(System.getProperty("java.version")).append(" ");
		version.append(System.getProperty("java.runtime.name")).append(" ")
				.append(System.getProperty("java.runtime.version")).append(" ");
		version.append(System.getProperty("java.vm.name")).append(" ").append(System.getProperty("java.vm.version"));
		logLn(true, version.toString());

		DriverManager.registerDriver(new OracleDriver());
		DriverManager.registerDriver(new Driver());

		String jdbcUrl = null;
		LocalDate dayFromIncludedOptional = null;
		LocalDate dayUntilIncludedOptional = null;
		// This path is relative to the working directory and is replaced by --export-dir.
		String exportDir = "./" + DEFAULT_EXPORT_DIR;

		// parse parameters
		for (int i = 0; i < args.length; ++i) {
			String arg = args[i].trim();
			String name = arg;
			String value = null;
			if (arg.contains("=")) {
				// The name ends at the first '='; the rest, further '=' included, is the value.
				String[] parts = arg.split("=", 2);
				name = parts[0];
				value = parts[1];
			}
			// An option given without '=' keeps value null, so a bare --day-from passes null to
			// Utils.toLocalDate.
			switch (name) {
			case "--day-from":
				dayFromIncludedOptional = Utils.toLocalDate(value);
				break;
			case "--day-until":
				dayUntilIncludedOptional = Utils.toLocalDate(value);
				break;
			case "--export-dir":
				exportDir = value;
				break;
			case "--jdbcUrl":
				jdbcUrl = value;
				break;
			case "--verbose":
				verbose = true;
				break;
			case "/h":
			case "/?":
			case "-?":
			case "-h":
			case "--help":
				stdout.println("USAGE: java -cp ./* " + DBExportMain.class.getCanonicalName() + " [options]");
				stdout.println("  -h, --help, -?, /?, /h  show help");
				stdout.println("  --day-from   day to force export from included. format: YYYYMMDD, default: <oldest day with data>");
				stdout.println("  --day-until  day to force export until included. format: YYYYMMDD, default: <latest day with data, max yesterday>");
				stdout.println("  --verbose    log more. default: false");
				return;
			default:
				// Unknown options are only logged, and parsing continues.
				logLn(true, "** warn: ignoring unknow option: " + name);
			}
		}

		Services.get().getConfigService().loadConfigs(jdbcUrl);

		DBExporter dbExporter = Services.get().getDBExporter();

		// If --day-until is given, a limited export runs over the range, and day-from may still be
		// null. Otherwise export receives only the directory and day-from.
		if (dayUntilIncludedOptional != null) {
			dbExporter.exportAgainLimited(exportDir, dayFromIncludedOptional, dayUntilIncludedOptional);
		} else {
			dbExporter.export(exportDir, dayFromIncludedOptional);
		}
	}

	/**
	 * Prints nothing unless verbose is true. Each string gets its own line prefixed with the
	 * current time, and a null element or an empty or null array gives a blank line.
	 */
	public static void logLn(boolean verbose, String... strs) {
		if (verbose) {
			if (strs != null && strs.length > 0) {
				for (String str : strs) {
					if (str != null) {
						System.out.println(Utils.dateFormatterLogging.format(LocalDateTime.now()) + " " + str);
					} else {
						System.out.println("");
					}
				}
			} else {
				System.out.println("");
			}
		}
	}

	/**
	 * Appends to workDir + prefix + <yyyyMM>.log, for example ./logs/<yyyyMM>.log, creating parent
	 * directories as needed. It saves the current System.out in stdout, then points both
	 * System.out and System.err at one autoflushing stream.
	 */
	public static void createSysoutRedirectToLogFile(String workDir, String logFilenamePrefix)
			throws FileNotFoundException {

		// basic logging to log export process to yyyyMM.log

		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		String filename = workDir + logFilenamePrefix + df.format(new Date()) + ".log";

		new File(filename).getParentFile().mkdirs();

		FileOutputStream fos = new FileOutputStream(filename, true);

		stdout = System.out;

		PrintStream ps = new PrintStream(fos, true);

		System.setOut(ps);
		System.setErr(ps);
	}

	/**
	 * Deletes entries of the fixed ./export directory, not the --export-dir one, whose creation
	 * time falls before local midnight daysKeepExports days ago. With 7, anything created before
	 * the start of the day a week back is removed, and directories are removed with their
	 * contents.
	 */
	public static void housekeeping(int daysKeepExports) throws IOException {
		File dirExport = new File(DEFAULT_EXPORT_DIR);
		if (dirExport.exists()) {
			long msOldest = LocalDate.now().plusDays(-daysKeepExports).atStartOfDay(ZoneId.systemDefault())
					.toInstant().toEpochMilli();
			for (File f : dirExport.listFiles()) {
				FileTime creationTime = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime();
				long msCreationTimeFile = creationTime.toMillis();
				if (msCreationTimeFile < msOldest) {
					logLn(true, "* deleteding old export: " + f.getAbsolutePath());
					FileUtils.deleteQuietly(f);
				}
			}
		}
	}

}
