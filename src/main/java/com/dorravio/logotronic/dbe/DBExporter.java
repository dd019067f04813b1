/*
 * Exports database tables as one password-protected ZIP archive per day, each archive holding one
 * CSV file per configured table plus a versions.csv. The public entry points export,
 * exportAgainLimited and exportForced over a range first clamp the requested days to the stored
 * data and to yesterday through limitRange. They then call the single-day exportForced once per
 * day in ascending order. The single-day export builds every CSV in memory via exportTableCsv and
 * hands the byte streams to zip, which writes a temporary file and renames it. When asked, the
 * range export records each finished day in the configured last-exported property, which export
 * reads to resume from the following day.
 */
package com.dorravio.logotronic.dbe;

import com.dorravio.base.programming.Tuple2;
import com.dorravio.logotronic.dbe.property.Property;
import com.dorravio.logotronic.dbe.services.Services;
import com.dorravio.util.Utils;
import com.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;

/**
 * Holds no state of its own; every call reads configuration, the DAO and the clock through
 * Services and LocalDate.now().
 */
public class DBExporter
 {
  //
  private final static boolean CSV_APPLY_QUOTES_TO_ALL = true;
  //

  /**
   * Methode zur Bereinigung und Begrenzung von LocalDate Grenzwerten.
   * Führt ein Bereinigen der Spanne durch. Erzeugt auch ein
   * Ergebnis-Array damit die bereinigten Werte abgefragt werden können.
   *
   * @param  dayFromIncludedOptional von welchem Tag wird exportiert, nullable
   * @param  dayUntilIncludedOptional bis (inkl.) welchem Tag, nullable
   *
   * @return das veränderte LocalDate-Array (Position 0 ist
   * dayFromIncludedOptional, Position 1 ist dayUntilIncludedOptional)
   */
  private LocalDate[] limitRange (final LocalDate dayFromIncludedOptional, final LocalDate dayUntilIncludedOptional)
   {
    // Start from the caller's values; each bound is replaced below only when it is open, there is
    // no stored data, or it reaches beyond the stored range.
    LocalDate dayFromIncludedOptionalNew = dayFromIncludedOptional;
    LocalDate dayUntilIncludedOptionalNew = dayUntilIncludedOptional;
    //
    // get existing min/max data range
    final LocalDate [] readExistingDataDateRange = Services.get().getDatabaseDao().readExistingDataDateRange();
    // minimum
    if(dayFromIncludedOptional == null // unbegrenzt
    || readExistingDataDateRange[0] == null // keine existierende Daten
    || readExistingDataDateRange[0] != null && dayFromIncludedOptional.isBefore(readExistingDataDateRange[0]) // begrenzt, aber vor den existierenden Daten
     )
     {
      // verwende als minimum existierende Daten
      dayFromIncludedOptionalNew = readExistingDataDateRange[0];
     }
    // maximum
    if(dayUntilIncludedOptional == null // unbegrenzt
    || readExistingDataDateRange[1] == null // keine existierende Daten
    || readExistingDataDateRange[1] != null && readExistingDataDateRange[1].isBefore(dayUntilIncludedOptional) // begrenzt, aber nach den existierenden Daten
     )
     {
      // verwende als maximum existierende Daten
      dayUntilIncludedOptionalNew = readExistingDataDateRange[1];
     }
    // if until is in the future
    final LocalDate yesterday = LocalDate.now().plusDays(-1);
    // Because the today-only check runs after the stored-range check, a stored maximum of today
    // still ends up as yesterday, so the current, possibly incomplete day is never exported.
    if(dayUntilIncludedOptionalNew != null
    && dayUntilIncludedOptionalNew.isAfter(yesterday)
     )
     {
      // make yesterday
      dayUntilIncludedOptionalNew = yesterday;
     }
    // return combined result
    return new LocalDate [] { dayFromIncludedOptionalNew, dayUntilIncludedOptionalNew };
   }
  
  /**
   * Only moves the stored marker forward: re-exporting an earlier day, or the same day again,
   * leaves a later stored day in place.
   */
  private void saveDayLastExported (final LocalDate day)
   {
    final Property<LocalDate> propDayLastExported = Services.get().getConfigService().propDayLastExported();
    //
    final LocalDate dayLastExported = propDayLastExported.get();
    //
    if(dayLastExported == null
    || dayLastExported.isBefore(day)
     )
     {
      // save dayLastExported
      propDayLastExported.set(day);
     }
   }
  
  /**
   * Re-exports a caller-chosen range without touching the last-exported marker, which is why
   * exportForced gets false here; a null start means from the oldest stored day.
   */
  public void exportAgainLimited (final String outputDir, final LocalDate dayFromIncludedOptional, final LocalDate dayUntilIncluded)
   {
    // The end day is required here, unlike in export, which always supplies yesterday itself.
    if(dayUntilIncluded == null)
     {
      throw new NullPointerException();
     }
    //
    String info = "** reexporting: " + Utils.ofLocalDate(dayFromIncludedOptional) + " - " + Utils.ofLocalDate(dayUntilIncluded);
    //
    // reexport up to yesterday
    final LocalDate [] dayRange = limitRange (dayFromIncludedOptional, dayUntilIncluded);
    // Either bound can come back null when the DAO reports no stored range; exportForced then only
    // logs that there is nothing to export.
    final LocalDate dayFromIncludedOptionalNew = dayRange[0];
    final LocalDate dayUntilIncludedNew = dayRange[1];
    //
    info += " => " + Utils.ofLocalDate(dayFromIncludedOptionalNew) + " - " + Utils.ofLocalDate(dayUntilIncludedNew);
    // Logs the requested range and the clamped range side by side, so an adjusted request is
    // visible in the log.
    DBExportMain.logLn (true, info);
    //
    // export repeatedly
    exportForced (outputDir, dayFromIncludedOptionalNew, dayUntilIncludedNew, false);
   }
  
  /**
   * Incremental export: a null start resumes the day after the stored marker, and with no marker
   * either, limitRange falls back to the oldest stored day.
   */
  public void export (final String outputDir, LocalDate dayFromIncludedOptional)
   {
    if (dayFromIncludedOptional == null)
     {
      // try continue at last export date + 1 day
      final Property<LocalDate> propDayLastExported = Services.get().getConfigService().propDayLastExported();
      //
      final LocalDate dayLastExported = propDayLastExported.get();
      //
      if(dayLastExported != null)
       {
        // Example: a marker of day D gives a start of D+1; if D is already yesterday, the start
        // lies after the end and nothing is exported.
        dayFromIncludedOptional = dayLastExported.plusDays(1);
       }
     }
    //
    // export up to yesterday
    LocalDate dayUntilIncludedOptional = LocalDate.now().plusDays(-1);
    //
    final LocalDate [] dayRange = limitRange (dayFromIncludedOptional, dayUntilIncludedOptional);
    // The clamped start can also be null here when the database reports no stored minimum.
    dayFromIncludedOptional = dayRange[0];
    dayUntilIncludedOptional = dayRange[1];
    //  
    exportForced (outputDir, dayFromIncludedOptional, dayUntilIncludedOptional, true);
   }
  
  /**
   * Runs the single-day export for each day from start to end inclusive and, when asked, records
   * each day as soon as it is done.
   */
  public void exportForced (final String outputDir, final LocalDate dayFromIncludedOptional, final LocalDate dayUntilIncludedOptional, final boolean saveDayLastExported)
   {
    // Handles a missing bound and an inverted range the same way, by logging only, so neither case
    // throws.
    if(dayFromIncludedOptional == null
    || dayUntilIncludedOptional == null
    || dayFromIncludedOptional.isAfter(dayUntilIncludedOptional)
     )
     {
      // no export
      DBExportMain.logLn (true, "* nothing new to export");
     }
    else // export days sequentially repeatedly
     {
      // Inclusive loop: a range from D to D+2 exports three archives, for D, D+1 and D+2.
      for(LocalDate day = dayFromIncludedOptional; !day.isAfter(dayUntilIncludedOptional); day = day.plusDays(1))
       {
        exportForced (outputDir, day);
        //
        if(saveDayLastExported)
         {
          // The marker is saved after each finished day. If a later day throws, the loop stops and
          // the marker keeps the last day that finished.
          saveDayLastExported (day);
         }
       }        
     }
   }

  /**
   * @param  day nur für einen Tag exportieren
   */
  public void exportForced (final String outputDir, final LocalDate day)
   {
    // Writes one archive for the given day, whatever the stored marker says, and replaces any
    // archive for that day already in outputDir.
    DBExportMain.logLn (true, "** exporting day=" + Utils.ofLocalDate(day));
    //
    // initial daten lesen
    try
     {
      // All metadata is read again for every exported day, so configuration changes take effect
      // from the next day in a range.
      final Map<String, List<DBColumnInfo>> tablesColumnsExisting = Services.get().getDatabaseDao().readTablesColumns();
      final SortedSet<String> schemaTableNamesIncludedSorted = Services.get().getConfigService().getIncludedSchemaTableNames();
      final Map<String, List<DBColumnInfo>> tablesColumnsIncluded = Services.get().getConfigService().getIncludedColumns();
      final Map<String, List<DBColumnInfo>> tablesColumnsIncludedNullable = Services.get().getConfigService().getIncludedColumnsNullable();
      final Map<String, List<DBColumnInfo>> timestampColumns = Services.get().getConfigService().getTimestampColumns();
      // 
      final File outputDirFile = new File(outputDir);
      // create output dir
      outputDirFile.mkdirs();
      // create list for csv files
      final List<Tuple2<String, InputStream>> entrysFilenameData = new ArrayList<>();
      // process each table/view
      for (final String schemaTableNameIncluded : schemaTableNamesIncludedSorted)
       {
        // Teil 1: Timestamp Spalte holen (gibt es diese Tabelle überhaupt?)
        String timestampColumnNameBeginOptional = null;
        // The first configured timestamp column is taken as the begin column and the second as the
        // end column; any further entries are ignored, and a missing or empty list leaves both
        // null.
        String timestampColumnNameEndOptional = null;
        //
        final List<DBColumnInfo> timestampColumnsList = timestampColumns.get(schemaTableNameIncluded);
        if(timestampColumnsList != null)
         {
          if(timestampColumnsList.size() > 0)
           {
            timestampColumnNameBeginOptional = timestampColumnsList.get(0).columnName;
           }
          if(timestampColumnsList.size() > 1)
           {
            timestampColumnNameEndOptional = timestampColumnsList.get(1).columnName;
           }
         }
        // Teil 2: included + included nullable
        final List<DBColumnInfo> columnsExisting = tablesColumnsExisting.get(schemaTableNameIncluded);
        final List<DBColumnInfo> columnsIncluded = tablesColumnsIncluded.get(schemaTableNameIncluded);
        // A table with no nullable-column entry gets an empty list, so exportTableCsv can stream
        // over it without a null check.
        final List<DBColumnInfo> columnsIncludedNullable = Optional.ofNullable(tablesColumnsIncludedNullable.get(schemaTableNameIncluded)).orElse(new ArrayList<>(0));
        // 
        final byte[] csvBytes = exportTableCsv (schemaTableNameIncluded, timestampColumnNameBeginOptional, timestampColumnNameEndOptional, columnsExisting, columnsIncluded, columnsIncludedNullable, day);
        //
        final String filename = schemaTableNameIncluded.replace (".", "_"); // schema.table -> schema_table
        // Example: the included name sales.orders becomes the entry sales_orders.csv. Tables are
        // added in the sorted order of the included-name set.
        entrysFilenameData.add (new Tuple2<> (filename + ".csv", new ByteArrayInputStream (csvBytes)));
       }
      //
      // create ZIP file including CSV files
      // --- versions.csv
      // lesen existierende Versionen
      final Map<String, String> versions = Services.get().getDatabaseDao().readVersions();
      // lesen DBE Version
      final String versionDBE = Utils.getVersionMetaInfMavenPom();
      // kombinieren Versionen mit DBE Version
      versions.put("DATABASE_EXPORTER", versionDBE);
      // sortieren und erzeugen lists for header and line
      final List<String> versionsCsvHeader = new ArrayList<>();
      final List<String> versionsCsvLine = new ArrayList<>();
      // Copying into a TreeMap sorts the versions by key, so the header row and the value row list
      // the same components in the same order.
      for(final Map.Entry<String, String> entry: new TreeMap<>(versions).entrySet())
       {
        versionsCsvHeader.add (entry.getKey());
        versionsCsvLine.add (entry.getValue());
       }
      // in CSV umwandeln
      try (final ByteArrayOutputStream container = new ByteArrayOutputStream (10000);
           final OutputStreamWriter osw = new OutputStreamWriter(container, StandardCharsets.UTF_8);
           final CSVWriter csvWriter = new CSVWriter(osw);
          )
       {
        // Table Header schreiben
        csvWriter.writeNext (versionsCsvHeader.toArray(new String[0]), CSV_APPLY_QUOTES_TO_ALL);
        // Table Data schreiben
        csvWriter.writeNext (versionsCsvLine.toArray(new String[0]), CSV_APPLY_QUOTES_TO_ALL);
        // Flush pushes the text buffered in the OutputStreamWriter into the byte container;
        // without it, toByteArray could miss the tail of the CSV.
        csvWriter.flush();
        // Hinzufügen in ZIP
        entrysFilenameData.add (new Tuple2<> ("versions.csv", new ByteArrayInputStream (container.toByteArray())));
       }
      // zip und verschlüsseln der CSV Dateien
      zip (getOutputFileNameNoExt (outputDir, day), "Export4Reports", entrysFilenameData);
     }
    catch (RuntimeException rte)
     {
      // Runtime exceptions pass through unchanged; only checked exceptions, such as IOException
      // from zip, are wrapped.
      throw rte;
     }
    catch (Exception e)
     {
      throw new RuntimeException (e); // wrap exception
     } 
   }
  
  /**
   * Gives the path without an extension, named after the formatted day; zip adds the .tmp and .zip
   * suffixes.
   */
  private String getOutputFileNameNoExt (final String outputDir, final LocalDate day)
   {
    return outputDir + "/" + Utils.ofLocalDate(day);
   }

  /**
   * Builds one table's CSV fully in memory. The DAO writes the rows for the given day straight
   * into the supplied CSVWriter, using the two optional timestamp columns to pick them.
   */
  private byte[] exportTableCsv (final String schemaTableName, final String timestampColumnNameBeginOptional, final String timestampColumnNameEndOptional, final List<DBColumnInfo> columnsExisting, final List<DBColumnInfo> columnsIncluded, final List<DBColumnInfo> columnsIncludedNullable, final LocalDate day) throws IOException
   {
    try (final ByteArrayOutputStream container = new ByteArrayOutputStream (10000); // 10kB
         final OutputStreamWriter osw = new OutputStreamWriter(container, StandardCharsets.UTF_8);
         final CSVWriter csvWriter = new CSVWriter(osw);
        )
     {
      // Table Data in CSV konvertieren
      {
       // The DAO receives the included columns as plain names, next to the full column info of the
       // existing columns.
       final List<String> columnNamesIncluded = columnsIncluded.stream().map(column -> column.columnName).collect(Collectors.toList());
       final List<String> columnNamesIncludedNullable = columnsIncludedNullable.stream().map(column -> column.columnName).collect(Collectors.toList());
       //
       Services.get().getDatabaseDao().readTableData (schemaTableName, columnsExisting, columnNamesIncluded, columnNamesIncludedNullable, timestampColumnNameBeginOptional, timestampColumnNameEndOptional, day, csvWriter, CSV_APPLY_QUOTES_TO_ALL);
      }
      //
      final byte[] ret = container.toByteArray(); // read before the writers are closed
      //
      DBExportMain.logLn (DBExportMain.verbose, "*  bytes=" + ret.length); // Größe der Tabelle protokollieren
      //
      return ret;
     }
   }
  
  /**
   * Writes every entry into a single archive, encrypted with the given password. The archive is
   * built under a .tmp name and renamed to .zip only once all entries are written, so an
   * interrupted run never leaves a half-written file under the final name.
   */
  protected void zip (final String filename, final String password, final Collection<Tuple2<String, InputStream>> entrysFilenameData) throws IOException
   {
    // start writing
    final String filenameWriting = filename + ".tmp";
    final String filenameWritten =  filename + ".zip";
    // if old files exists delete
    final File fileWriting = new File (filenameWriting);
    // Removes a temp file left by an earlier interrupted run, so this run's entries are not added
    // to that archive.
    if(fileWriting.exists())
     {
      // remove old file
      fileWriting.delete();
     }
    final ZipFile zipFile = new ZipFile (filenameWriting);
    zipFile.setPassword (password.toCharArray());
    // A single parameter object is shared by all entries: every entry gets the same compression
    // and encryption settings, and only the entry name changes per entry.
    final ZipParameters parameters = new ZipParameters();
    parameters.setCompressionMethod (CompressionMethod.DEFLATE);
    parameters.setCompressionLevel (CompressionLevel.ULTRA); 
    parameters.setEncryptFiles (true);
    parameters.setEncryptionMethod (EncryptionMethod.ZIP_STANDARD);
    // zip csv files
    for(final Tuple2<String, InputStream> entryFilenameData : entrysFilenameData)
     {
      parameters.setFileNameInZip (entryFilenameData._1);
      // Each stream is read into the archive in the given order: table CSVs first, then
      // versions.csv.
      zipFile.addStream (entryFilenameData._2, parameters);
     }
    // delete old archive with same name
    final File fileWritten = new File (filenameWritten);
    // The existing archive is deleted first because FileUtils.moveFile refuses to overwrite an
    // existing destination.
    if(fileWritten.exists())
     {
      // remove old archive
      fileWritten.delete();
     }
    // rename new temp archive
    FileUtils.moveFile (fileWriting, fileWritten);
    // info
    DBExportMain.logLn (true, "** finished: " + fileWritten.getCanonicalPath());
   }
 }
