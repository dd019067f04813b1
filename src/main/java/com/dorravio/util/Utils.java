/*
 * Small shared helpers: date conversions between strings, LocalDate and the java.util and java.sql
 * date types; a map-of-lists accumulator; an upper-cased schema.table name; a stack-trace string;
 * and the build version read from the Maven pom.properties on the classpath.
 */
package com.dorravio.util;

import com.dorravio.logotronic.dbe.DBExportMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Utils {

	/**
	 * Eight digits with no separators (year, month, day), so the text can be used in file names.
	 */
	private static final DateTimeFormatter dateFormatterFilenameCompatible = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.UK);
	public static final DateTimeFormatter dateFormatterLogging = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.UK);

	public static LocalDate toLocalDate(String s) {
		return LocalDate.parse(s, dateFormatterFilenameCompatible);
	}
	
	public static String ofLocalDate(LocalDate ld) {
		return ld == null ? null : dateFormatterFilenameCompatible.format(ld);
		}
	
	public static java.sql.Date toDateSql(LocalDate in) {
	    // The value is midnight in the JVM default time zone, so the resulting millisecond value
	    // depends on where the program runs.
	    return new java.sql.Date(in.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}
	
	public static LocalDateTime toLocalDateTime(java.util.Date in) {
	    return LocalDateTime.ofInstant(Instant.ofEpochMilli(in.getTime()), ZoneId.systemDefault());
	}
	

	/**
	 * get a list for the passed key. in case does not exist create a new list.
	 */
	public static <V, K> List<V> getOrCreate(Map<K, List<V>> map, K key) {
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<>();
			// The empty list is stored before it is returned, so whatever the caller adds to it
			// ends up in the map.
			map.put(key, list);
		}
		return list;
	}

	/**
	 * add entries of source to target. 
	 */
	public static <K, V> void add(Map<K, List<V>> target, Map<K, List<V>> source) {
		for(Map.Entry<K, List<V>> e : source.entrySet()) {
			// Elements are appended to the target's own list, so the source lists are never placed
			// into the target map.
			getOrCreate(target, e.getKey()).addAll(e.getValue());
		}
	}
	
	public static String toSchemaTableName(String schemaName, String tableName) {
		// For example, "dbo" and "orders" give "DBO.ORDERS".
		return (schemaName + "." + tableName).toUpperCase();
	}	

	public static String toString(Throwable ex) {
		StringWriter s = new StringWriter();
		PrintWriter pw = new PrintWriter(s);
		ex.printStackTrace(pw);
		return s.getBuffer().toString();
	}
	
	/**
	 * @return contents of properties META-INF/maven/de.bdt-online.logotronic/database-exporter/pom.properties ("version")
	 */
	public static String getVersionMetaInfMavenPom() {
		try {
			String pomProperties = "/META-INF/maven/de.bdt-online.logotronic/database-exporter/pom.properties";
			Properties p = new Properties();
			// The leading '/' makes the lookup start at the classpath root.
			try (InputStream in = DBExportMain.class.getResourceAsStream(pomProperties)) {
				p.load(in);
			}
			// Returns null if the file has no version key.
			return p.getProperty("version");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}		
	}	
}
