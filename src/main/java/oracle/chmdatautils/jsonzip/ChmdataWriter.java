/*
 * Rebuilds hourly gzip files from raw JSON log files, whose records are lines that begin with a
 * 33-character prefix holding a TIMESTAMP_FORMAT timestamp at characters 14 to 32, and also
 * compresses single files. parseJSONLog first compares the first valid timestamps of neighboring
 * files to find where a requested range starts. It then streams that file and the following ones
 * in 4000-character chunks, each with a look-ahead of up to 1000 characters. readJsonLog runs the
 * same streaming over all files with no range. Each of these two methods keeps its reader, gzip
 * stream, output name and next-hour boundary on a ChmdataWriter it creates, and openWriteHandle
 * must set those fields before writeToFile is called. An hour change is detected from the first
 * record after a line break; it closes the current gzip file and opens one for the new hour.
 */
package oracle.chmdatautils.jsonzip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdataTimestampParser;
import oracle.chmdatautils.common.Chmdatautils;

// using these values used to copy the information into respective output file
public class ChmdataWriter {
    /**
     * File separator
     */
    public static String FILE_SEP = File.separator;

    /**
     * Time stamp format
     */
    public static String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss";

    /**
     * Day format
     */
    public static String TIMESTAMP_DAY_FORMAT = "yyyy-MM-dd";

    /**
     * Hour format
     */
    public static String TIMESTAMP_HOUR_FORMAT = "yyyy-MM-dd HH";

    /**
     * max bytes to read using buffered reader
     */
    public static int MAX_BYTES_TO_READ = 5000;

    /**
     * reserved max bytes
     */
    public static int RESERVE_BYTES = 1000;

    /**
     * number of leading chars of a record that hold its timestamp
     */
    public static int TIMESTAMP_BYTES = 33;

    /**
     * Index of reserved max bytes
     */
    public static int LAST_INDEX = MAX_BYTES_TO_READ - RESERVE_BYTES;

    /**
     * actual number of bytes to read using bufferedReader
     */
    public static int ACTUAl_BYTES_TO_READ = MAX_BYTES_TO_READ - RESERVE_BYTES;

    /**
     * Buffered reader handle
     */
    BufferedReader readHandle = null;

    /**
     * Gzip handle
     */
    GZIPOutputStream writeHandle = null;

    /**
     * Start of the hour after the one whose gzip file writeHandle holds open, set by
     * openWriteHandle. A boundary record at or after it triggers a rollover. It stays null until
     * the first open, and while it is null the write checks skip writing.
     */
    Date nextHourinDate;

    /**
     * Full path of the gzip file last opened by openWriteHandle.
     */
    String OutputFileName;

    /**
     * Constructor
     */
    public ChmdataWriter() {
        this.readHandle = null;
        this.writeHandle = null;
        this.OutputFileName = null;
        this.nextHourinDate = null;
    }

    /**
     * Rebuilds hourly gzip files in outputDirectory from the raw JSON logs for
     * startTimestamp..endTimestamp, both in TIMESTAMP_FORMAT. Files are walked from the last
     * listed index toward 0, and each is expected to begin later than the one before it. I/O and
     * parse failures are logged and not rethrown, except that failures to create or write an
     * output file are thrown as ChmdataException.
     */
    public void parseJSONLog(String logDirectoryInit, String outputDirectory,
            String startTimestamp, String endTimestamp, Chmdatautils chmdatautils)
            throws ChmdataException {
        int fileIndex = 0;
        // True until the first record's timestamp has been parsed from a chunk. It is not reset
        // when the next file is opened.
        boolean readFirstLine = true;
        // Cleared when the current file is exhausted, which ends the chunk loop for that file. It
        // is set back to true before the next file is read.
        boolean boolReadNextMaxBytes = true;
        Date boundaryTimeStamp = null;
        // Set once lastTimestamp passes endTimestamp, which stops reading further files.
        boolean done = false;
        boolean found = false;
        boolean writeStarted = false;
        boolean rollover = false;
        BufferedReader CurrentFileReadHandle = null;
        BufferedReader nextFileReadHandle = null;
        // The main read fills 4000 chars and the reserve read fills indexes 4000 to 4999.
        char chunk[] = new char[TIMESTAMP_BYTES];
        char maxChunk[] = new char[MAX_BYTES_TO_READ];
        char reserveChunk[] = new char[RESERVE_BYTES];
        Date CurrentFileTimestamp = null;
        Date nextFileTimestamp = null;
        Date lastTimestamp = null;
        File CurrentFile = null;
        File nextFile = null;
        int read = 0;
        // Stays -1 until the first phase picks a file. It becomes 0 if no file matches.
        int startFileIndex = -1;
        int WriteLength = 0;
        int nearEnd = 0;
        int bytesread;
        long starttime, endtime, totalTime = 0L;
        Date endDate = null;
        Date startDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        // Each call works on its own ChmdataWriter, so the reader, gzip stream and hour boundary
        // held in its fields are not shared with this instance or with other calls.
        ChmdataWriter writer = new ChmdataWriter();
        starttime = System.currentTimeMillis();

        try {
            // A value not matching TIMESTAMP_FORMAT throws ParseException. That exception is
            // caught at the end of the method and logged, and the call ends without output.
            startDate = dateFormat.parse(startTimestamp);
            endDate = dateFormat.parse(endTimestamp);
            // list all files
            File[] allFiles = ChmdataHelper.listFilesFromDir(logDirectoryInit);
            // The host name used in output file names comes from the file at index 0. An empty
            // listing makes this access throw ArrayIndexOutOfBoundsException, which none of the
            // catch clauses here handle.
            chmdatautils.sethostName(ChmdataHelper.getHostNameFromLog(allFiles[0]));
            // First phase: find the file in which startTimestamp falls. The file at fileIndex - 1
            // is the one visited on the next pass.
            for (fileIndex = allFiles.length - 1; fileIndex >= 0; fileIndex--) {
                CurrentFile = allFiles[fileIndex];
                if (fileIndex >= 1) {
                    if (nextFile == null)
                        nextFile = allFiles[fileIndex - 1];
                    else {
                        // reuse the timestamp and reader of the previously read next file
                        CurrentFile = nextFile;
                        CurrentFileTimestamp = nextFileTimestamp;
                        if (CurrentFileReadHandle != null) {
                            CurrentFileReadHandle.close();
                            CurrentFileReadHandle = null;
                        }
                        // The previous pass already parsed this file's first timestamp as its next
                        // file, so that timestamp is carried over. CurrentFileReadHandle is left
                        // non-null here, so the prefix scan below is skipped for this file.
                        CurrentFileReadHandle = nextFileReadHandle;
                        nextFileReadHandle.close();
                        nextFileReadHandle = null;
                    }

                } else
                    nextFile = null;

                if (CurrentFileReadHandle == null) {
                    CurrentFileReadHandle =
                            new BufferedReader(new FileReader(allFiles[fileIndex]));
                    // Reads a line's 33-character prefix, which is used only when all 33
                    // characters arrive without a line break. In that case characters 14 to 32,
                    // which are 19 characters, the length of a TIMESTAMP_FORMAT value, are parsed.
                    // Otherwise readLine discards input up to the next line break and the scan
                    // repeats, so the result is the first parsable timestamp, or none at end of
                    // file.
                    while ((bytesread = CurrentFileReadHandle.read(chunk, 0,
                            TIMESTAMP_BYTES)) != -1) {
                        if ((bytesread >= TIMESTAMP_BYTES)
                                && (!new String(chunk).contains("\n"))) {
                            String tempstr = new String(chunk);
                            if (tempstr != null) {
                                try {
                                    CurrentFileTimestamp =
                                            dateFormat.parse((tempstr).substring(14, 33));
                                    break;
                                } catch (ParseException pex) {
                                    ChmdataHelper.log(Level.FINEST, tempstr + " invalid json format");
                                    CurrentFileReadHandle.readLine();
                                }
                            }
                        } else {
                            // skip the line which is invalid
                            CurrentFileReadHandle.readLine();
                        }
                    }
                }

                // Opens allFiles[fileIndex - 1] directly, with nextFile only signaling that a
                // later file exists. The same prefix scan then gives that file's first timestamp.
                if (nextFile != null) {
                    nextFileReadHandle =
                            new BufferedReader(new FileReader(allFiles[fileIndex - 1]));
                    while ((bytesread = nextFileReadHandle.read(chunk, 0, TIMESTAMP_BYTES)) != -1) {
                        if ((bytesread >= TIMESTAMP_BYTES)
                                && !(new String(chunk).contains("\n"))) {
                            String tempstr = new String(chunk);
                            if (tempstr != null) {
                                try {
                                    nextFileTimestamp =
                                            dateFormat.parse((tempstr).substring(14, 33));
                                    break;
                                } catch (ParseException pex) {
                                    ChmdataHelper.log(Level.FINEST, tempstr + " invalid json format");
                                    nextFileReadHandle.readLine();
                                }
                            }
                        } else {
                            nextFileReadHandle.readLine();
                        }
                    }
                }
                // This file has no parsable record, so the search moves on to the next file.
                if (CurrentFileTimestamp == null)
                    continue;
                // startTimestamp precedes this file's first record. If endTimestamp precedes it
                // too, the range ends before any data here and the method returns without writing,
                // which also skips the elapsed-time log at the end.
                if (startDate.compareTo(CurrentFileTimestamp) < 0) {
                    if (endDate.compareTo(CurrentFileTimestamp) < 0) {
                        ChmdataHelper.log(Level.FINEST,
                                "The Data for this duration of Time is not available startTime:"
                                        + startTimestamp + "endTime:" + endTimestamp);
                        CurrentFile = null;
                        nextFile = null;
                        return;
                    }

                    else {
                        // Otherwise the range overlaps this file, so reading starts here.
                        found = true;
                        startFileIndex = fileIndex;
                        if (CurrentFileReadHandle != null) {
                            CurrentFileReadHandle.close();
                            CurrentFileReadHandle = null;
                        }
                        if (nextFileReadHandle != null) {
                            nextFileReadHandle.close();
                            nextFileReadHandle = null;
                        }
                        break;
                    }
                } else if (startDate.compareTo(CurrentFileTimestamp) >= 0
                        && nextFileTimestamp != null
                        && startDate.compareTo(nextFileTimestamp) < 0) {
                    // startTimestamp lies between this file's first record and the next file's
                    // first record, so this file holds the start. For example, files beginning at
                    // 10.00.00 and 11.00.00 with a start of 10.30.00 select the first of them.
                    found = true;
                    startFileIndex = fileIndex;
                    CurrentFileReadHandle.close();
                    nextFileReadHandle.close();
                    CurrentFileReadHandle = null;
                    nextFileReadHandle = null;
                    break;
                }

            }
            // reset the local variables
            CurrentFile = null;
            nextFile = null;
            if (CurrentFileReadHandle != null) {
                CurrentFileReadHandle.close();
                CurrentFileReadHandle = null;
            }
            if (nextFileReadHandle != null) {
                nextFileReadHandle.close();
                nextFileReadHandle = null;
            }
            CurrentFileTimestamp = null;
            nextFileTimestamp = null;
            // With no match, reading starts from the file at index 0, the last one the scan
            // visits.
            if (!found)
                startFileIndex = 0;

            // Second phase: stream records from startFileIndex toward index 0, writing those
            // within the range into hourly gzip files.
            try {
                while (!done) {
                    if (startFileIndex < 0) {
                        break;
                    }
                    writer.readHandle = new BufferedReader(new FileReader(allFiles[startFileIndex]));
                    while (boolReadNextMaxBytes) {
                        // Fills at most the first 4000 characters and may return fewer. The last
                        // 1000 positions are left for the look-ahead read.
                        bytesread = writer.readHandle.read(maxChunk, 0, ACTUAl_BYTES_TO_READ);
                        if (bytesread == -1) {
                            boolReadNextMaxBytes = false;
                            continue;
                        }
                        // The first chunk supplies lastTimestamp from its first record, read from
                        // characters 14 to 32 of the buffer. On a parse failure, readLine discards
                        // input up to the next line break and a new chunk is read.
                        if (readFirstLine) {
                            try {
                                lastTimestamp = dateFormat
                                        .parse((new String(maxChunk))
                                                .substring(14, 33));
                                readFirstLine = false;
                            } catch (ParseException pex) {
                                // skip the line which is invalid
                                writer.readHandle.readLine();
                                continue;
                            }
                        }

                        // offset of the first line break in the chunk
                        if ((new String(maxChunk, 0, bytesread)).contains("\n")) {
                            // Text before the first break is the tail of the current record, and
                            // nearEnd is where the next record starts. For example, a break at
                            // index 120 gives WriteLength 120 and nearEnd 121. The search spans
                            // only the chars filled by this read.
                            WriteLength = (new String(maxChunk, 0, bytesread)).indexOf("\n");
                            nearEnd = WriteLength + 1;
                            // The look-ahead lands at index 4000, so text after the break extends
                            // to LAST_INDEX + read. nearEnd is at most 4000, which keeps the
                            // 33-character copy below inside the 5000-character buffer. End of
                            // file here makes this chunk the file's last.
                            if ((read = writer.readHandle.read(reserveChunk, 0,
                                    RESERVE_BYTES)) != -1) {
                                // append the reserve bytes after the main chunk
                                System.arraycopy(reserveChunk, 0, maxChunk, LAST_INDEX,
                                        read);
                                // timestamp prefix of the line after the break
                                System.arraycopy(maxChunk, nearEnd, chunk, 0, TIMESTAMP_BYTES);
                                try {
                                    boundaryTimeStamp =
                                            dateFormat.parse((new String(chunk))
                                                    .substring(14, 33));
                                } catch (ParseException pex) {
                                    // skip the line which is invalid
                                    writer.readHandle.readLine();
                                    continue;
                                }
                                // A boundary record outside the range leaves WriteLength at the
                                // break index. At most the text before the break is then written
                                // for this chunk.
                                if (boundaryTimeStamp.compareTo(startDate) >= 0
                                        && boundaryTimeStamp.compareTo(endDate) <= 0) {
                                    // nextHourinDate is null until a file is open, so no rollover
                                    // can be flagged before the first open.
                                    if (writer.nextHourinDate != null
                                            && boundaryTimeStamp
                                                    .compareTo(writer.nextHourinDate) >= 0) {
                                        // next line belongs to the next hour
                                        rollover = true;
                                    } else {
                                        // For the first record in range, the gzip file for its
                                        // hour is opened and the buffer is written from nearEnd to
                                        // the end of the filled part, skipping the text before the
                                        // break. For example, a break at 120 with a 1000-character
                                        // look-ahead writes 4000 + 1000 - 121 = 4879 characters.
                                        // The continue skips the checks below for this chunk.
                                        if (!writeStarted) {
                                            lastTimestamp = boundaryTimeStamp;
                                            writer.openWriteHandle(outputDirectory,
                                                    lastTimestamp, writer, chmdatautils,
                                                    0);
                                            ChmdataWriter.this.writeToFile(outputDirectory,
                                                    maxChunk, nearEnd,
                                                    LAST_INDEX + read - nearEnd, writer);
                                            writeStarted = true;
                                            continue;
                                        }
                                        // Within the same hour the whole filled buffer is
                                        // written.
                                        WriteLength = LAST_INDEX + read;
                                    }
                                }
                            } else {
                                // Nothing follows this chunk in the file, so it is the file's last
                                // read and is written with bytesread characters.
                                boolReadNextMaxBytes = false;
                                WriteLength = bytesread;
                            }
                        } else {
                            // no line break in the chunk
                            WriteLength = bytesread;
                            // Without a break the chunk lies inside one record, so all of it is
                            // written.
                            readFirstLine = false;
                        }

                        // Text up to WriteLength is written only while lastTimestamp is within the
                        // range and before nextHourinDate. When no gzip file is open, one is
                        // opened for lastTimestamp's hour first.
                        if ((lastTimestamp.compareTo(startDate) >= 0)
                                && (lastTimestamp.compareTo(endDate) <= 0)) {
                            if (writer.writeHandle == null) {
                                writer.openWriteHandle(outputDirectory, lastTimestamp, writer,
                                        chmdatautils, 0);
                                if (!writeStarted)
                                    writeStarted = true;
                            }
                            // In a rollover chunk WriteLength is still the break index, so only
                            // the tail of the last old-hour record goes to the old file here.
                            if (writer.nextHourinDate != null
                                    && lastTimestamp.compareTo(writer.nextHourinDate) < 0)
                                writeToFile(outputDirectory, maxChunk, 0, WriteLength, writer);
                        }
                        // perform hour roll-over, if needed
                        if (rollover) {

                            // finish writes the gzip trailer before close. The new file is then
                            // opened for the boundary record's hour and receives the buffer from
                            // nearEnd onward. With a break at 120 and a 1000-character look-ahead,
                            // the old file receives at most characters 0 to 119 and the new file
                            // receives 4879 characters from index 121.
                            if (writer.writeHandle != null) {
                                writer.writeHandle.finish();
                                writer.writeHandle.close();
                            }
                            writer.writeHandle = null;
                            writer.openWriteHandle(outputDirectory, boundaryTimeStamp, writer,
                                    chmdatautils, 0);
                            lastTimestamp = boundaryTimeStamp;
                            boundaryTimeStamp = null;
                            ChmdataWriter.this.writeToFile(outputDirectory, maxChunk, nearEnd,
                                    LAST_INDEX + read - nearEnd, writer);
                            rollover = false;
                            // no need to read the 1st line
                            readFirstLine = false;
                        }
                        // While lastTimestamp has not passed endTimestamp, reading continues and
                        // the boundary record's timestamp becomes the new lastTimestamp.
                        if (lastTimestamp.compareTo(endDate) <= 0) {
                            if (boundaryTimeStamp != null)
                                lastTimestamp = boundaryTimeStamp;

                            continue;
                        } else {
                            // close and return out
                            if (writer.writeHandle != null) {
                                writer.writeHandle.finish();
                                writer.writeHandle.close();
                                writer.writeHandle = null;
                            }
                            // done ends both the chunk loop and the loop over files.
                            done = true;
                            break;
                        }

                    }
                    // Runs after a file is exhausted or after done is set. startFileIndex moves
                    // one step toward 0, and the outer loop stops once it falls below 0 or done is
                    // true.
                    if (writer.readHandle != null) {
                        writer.readHandle.close();
                        writer.readHandle = null;

                        // move to the previous file
                        startFileIndex--;
                        boolReadNextMaxBytes = true;
                    }
                }
            } finally {
                // Runs on every exit from the second phase, including exceptions, so the gzip
                // trailer is written and both streams are closed.
                if (writer.readHandle != null) {
                    writer.readHandle.close();
                    writer.readHandle = null;
                }
                if (writer.writeHandle != null) {
                    writer.writeHandle.finish();
                    writer.writeHandle.close();
                    writer.writeHandle = null;
                }
            }
        } catch (IOException | ParseException | NumberFormatException ioe) {
            ChmdataHelper.log(Level.FINEST, ioe.getMessage());
            ChmdataHelper.log(Level.FINEST, "parseLog failed for the interval"
                    + "  startTime:" + startTimestamp + "endTime:" + endTimestamp);
        } finally {
            try {
                // Releases the first-phase readers if an exception left them open.
                if (CurrentFileReadHandle != null)
                    CurrentFileReadHandle.close();
                if (nextFileReadHandle != null)
                    nextFileReadHandle.close();
            } catch (IOException ioe) {
                ChmdataHelper.log(Level.FINEST, ioe.getMessage());
            }
        }
        totalTime = System.currentTimeMillis() - starttime;
        if (chmdatautils.getDebugFlag()) {
            ChmdataHelper.log(Level.FINEST, "parseJSONLog(): totalTime taken in msec " + totalTime);
        }
    }

    /**
     * Opens outputDirectory/chmosdata_<host>_<yyyy-MM-dd-HH>00.log.gz for timestampIn's hour and
     * overwrites any existing file of that name. For example, a record at 05.42.10 gives a name
     * ending "-0500.log.gz" and a nextHourinDate of 06:00:00. Parse or I/O errors are logged and
     * thrown as ChmdataException; any field not yet assigned keeps its earlier value.
     */
    static void openWriteHandle(String outputDirectory, Date timestampIn, ChmdataWriter writer,
            Chmdatautils chmdatautils, int WriteLength) throws ChmdataException {
        String extension = ".log" + ".gz";
        String prefix = "chmosdata" + "_";
        String hostName = chmdatautils.getHostName();
        DateFormat simpleDateFormat =
                new SimpleDateFormat(ChmdataWriter.TIMESTAMP_FORMAT);
        DateFormat hourFormat =
                new SimpleDateFormat(ChmdataWriter.TIMESTAMP_HOUR_FORMAT);
        SimpleDateFormat hourParser =
                new SimpleDateFormat(ChmdataWriter.TIMESTAMP_HOUR_FORMAT);
        // Directory and timestamp can not be null
        if ((outputDirectory == null) || (timestampIn == null)) {
            ChmdataHelper.log(Level.FINEST, "Directory or timestamp can not null");
            throw new ChmdataException("configBeforeWrite():");
        }
        try {
            // A null writer is accepted and leaves nothing opened.
            if (writer != null) {
                // hourFormat yields yyyy-MM-dd HH. Replacing the space with a hyphen and appending
                // 00 gives the hour part of the name.
                writer.OutputFileName = outputDirectory + FILE_SEP + prefix + hostName + "_"
                        + hourFormat.format(timestampIn).replace(" ", "-") + "00"
                        + extension;
                writer.writeHandle =
                        new GZIPOutputStream(new FileOutputStream(writer.OutputFileName));
                // Formatting the next hour with the hour pattern and parsing it back drops minutes
                // and seconds, so the boundary is the start of the following hour.
                writer.nextHourinDate =
                        hourParser.parse(hourFormat.format(ChmdataTimestampParser
                                .nextHour(simpleDateFormat.format(timestampIn))));
            }
        } catch (ParseException | IOException ex) {
            ChmdataHelper.log(Level.FINEST, ex.getMessage());
            throw new ChmdataException("openWriteHandle(): " + ex.getMessage());
        }

    }

    /**
     * Write to gzip file.
     *
     * @param outputDirectory Location of the output directory
     * @param data Chunk holding chmOSData records
     * @param offset Start offset in the chunk
     * @param noofBytes Number of bytes to write
     * @param writer Writer instance.
     * @throws ChmdataException when there is an issue writing to a file
     */
    void writeToFile(String outputDirectory, char[] data, int offset, int noofBytes,
            ChmdataWriter writer) throws ChmdataException {
        // offset and noofBytes index the encoded bytes. These match char positions only when the
        // platform charset encodes each char in one byte. Write errors are logged and thrown.
        try {
            // The whole buffer is encoded on every call, including characters beyond those filled
            // by the latest read. Only the offset and noofBytes range is written.
            writer.writeHandle
                    .write(new String(data).getBytes(), offset, noofBytes);
        } catch (IOException ex) {
            ChmdataHelper.log(Level.FINEST, ex.getMessage());
            throw new ChmdataException("writeToFile(): " + ex.getMessage());
        }
    }

    /**
     * Compresses zipDir/OutputFileName into the same path with .gz appended, then deletes the
     * uncompressed file. On an I/O failure, the partial .gz file is deleted, the source is left in
     * place, and a ChmdataException with the failure's message is thrown.
     */
    void createZipFile(String zipDir, String OutputFileName) throws ChmdataException {
        byte[] buffer = new byte[1024];
        String gzipFile = zipDir + ChmdataWriter.FILE_SEP + OutputFileName;
        String newFile = zipDir + ChmdataWriter.FILE_SEP + OutputFileName + ".gz";

        File destFile = new File(newFile);
        File srcFile = new File(gzipFile);

        try {
            // The inner try closes the input before finish writes the gzip trailer, and the outer
            // try then closes the gzip stream. The source is deleted only after the output is
            // complete.
            try (GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(newFile))) {
                try (FileInputStream in = new FileInputStream(gzipFile)) {
                    int len;
                    // read returns -1 at end of file, which ends the copy.
                    while ((len = in.read(buffer)) > 0) {
                        gzos.write(buffer, 0, len);
                    }
                }
                gzos.finish();
            }
            srcFile.delete();

            ChmdataHelper.log(Level.FINEST, "completed..." + OutputFileName + ".gz");
        } catch (IOException ex) {
            ChmdataHelper.log(Level.FINEST, ex.getMessage());
            destFile.delete();
            throw new ChmdataException("createZipFile() " + ex.getMessage(), new IOException());
        }

    }

    /**
     * Runs parseJSONLog's chunk streaming over every listed file, from the last index to 0, with
     * no time range. Each hour's records go to gzip files inside logDirectoryInit itself. There is
     * no starting-file search, no end check and no skip of text before the first break, so the
     * first chunk is written from index 0 and reading ends only when all files are exhausted. I/O
     * and number-format errors are logged and swallowed, while ChmdataException passes to the
     * caller.
     */
    public void readJsonLog(String logDirectoryInit, Chmdatautils chmdatautils)
            throws ChmdataException {
        boolean readFirstLine = true;
        boolean boolReadNextMaxBytes = true;
        boolean rollover = false;
        Date boundaryTimeStamp = null;
        boolean done = false;
        char chunk[] = new char[TIMESTAMP_BYTES];
        char maxChunk[] = new char[MAX_BYTES_TO_READ];
        char reserveChunk[] = new char[RESERVE_BYTES];
        Date lastTimestamp = null;
        int read = 0;
        int bytesread;
        int startFileIndex = -1;
        int WriteLength = 0;
        int nearEnd = 0;
        long starttime, endTime, totalTime = 0L;
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        ChmdataWriter writer = new ChmdataWriter();
        starttime = System.currentTimeMillis();

        try {

            // list all files
            File[] allFiles = ChmdataHelper.listFilesFromDir(logDirectoryInit);

            chmdatautils.sethostName(ChmdataHelper.getHostNameFromLog(allFiles[0]));

            // Starts with the file at the last index, the same starting point as parseJSONLog's
            // walk.
            startFileIndex = allFiles.length - 1;

            try {
                while (!done) {
                    if (startFileIndex < 0) {
                        break;
                    }
                    writer.readHandle = new BufferedReader(new FileReader(allFiles[startFileIndex]));
                    while (boolReadNextMaxBytes) {
                        bytesread = writer.readHandle.read(maxChunk, 0, ACTUAl_BYTES_TO_READ);
                        if (bytesread == -1) {
                            boolReadNextMaxBytes = false;
                            continue;
                        }
                        if (readFirstLine) {
                            try {
                                lastTimestamp = dateFormat
                                        .parse((new String(maxChunk))
                                                .substring(14, 33));
                                readFirstLine = false;
                            } catch (ParseException pex) {
                                // skip the line which is invalid
                                writer.readHandle.readLine();
                                continue;
                            }
                        }

                        // offset of the first line break in the chunk
                        if ((new String(maxChunk, 0, bytesread)).contains("\n")) {
                            WriteLength = (new String(maxChunk, 0, bytesread)).indexOf("\n");
                            nearEnd = WriteLength + 1;
                            if ((read = writer.readHandle.read(reserveChunk, 0,
                                    RESERVE_BYTES)) != -1) {
                                // append the reserve bytes after the main chunk
                                System.arraycopy(reserveChunk, 0, maxChunk, LAST_INDEX,
                                        read);
                                // timestamp prefix of the line after the break
                                System.arraycopy(maxChunk, nearEnd, chunk, 0, TIMESTAMP_BYTES);
                                try {
                                    boundaryTimeStamp =
                                            dateFormat.parse((new String(chunk))
                                                    .substring(14, 33));
                                } catch (ParseException pex) {
                                    // skip the line which is invalid
                                    writer.readHandle.readLine();
                                    continue;
                                }
                                // boundary check between the writer timestamp and buffered
                                // reader timestamp
                                if (writer.nextHourinDate != null
                                        && boundaryTimeStamp.compareTo(writer.nextHourinDate) >= 0) {
                                    // next line belongs to the next hour
                                    rollover = true;
                                } else {
                                    // Within the same hour the buffer is written through the end
                                    // of the look-ahead.
                                    WriteLength = LAST_INDEX + read;
                                }
                            } else {
                                // End of file was reached in the look-ahead read, so this chunk is
                                // the file's last and is written with bytesread characters.
                                boolReadNextMaxBytes = false;
                                WriteLength = bytesread;
                            }
                        } else {
                            // no line break in the chunk
                            WriteLength = bytesread;
                            readFirstLine = false;
                        }
                        // The first gzip file is opened for the hour of lastTimestamp, which was
                        // taken from the first chunk.
                        if (writer.writeHandle == null) {
                            writer.openWriteHandle(logDirectoryInit, lastTimestamp, writer,
                                    chmdatautils, 0);
                        }
                        if ((writer.nextHourinDate != null)
                                && (lastTimestamp.compareTo(writer.nextHourinDate) < 0))
                            writeToFile(logDirectoryInit, maxChunk, 0, WriteLength, writer);
                        // perform hour roll-over, if needed
                        if (rollover) {
                            // Closes the old hour's gzip file and continues in the new one from
                            // nearEnd, with the same lengths as in parseJSONLog.
                            if (writer.writeHandle != null) {
                                writer.writeHandle.finish();
                                writer.writeHandle.close();
                            }
                            writer.writeHandle = null;
                            writer.openWriteHandle(logDirectoryInit, boundaryTimeStamp, writer,
                                    chmdatautils, 0);

                            lastTimestamp = boundaryTimeStamp;
                            boundaryTimeStamp = null;
                            ChmdataWriter.this.writeToFile(logDirectoryInit, maxChunk, nearEnd,
                                    LAST_INDEX + read - nearEnd, writer);
                            rollover = false;
                            // no need to read the 1st line
                            readFirstLine = false;
                        }
                        // Without a rollover, the boundary record's timestamp becomes
                        // lastTimestamp. After a rollover boundaryTimeStamp is already null and
                        // lastTimestamp was set above.
                        if (boundaryTimeStamp != null)
                            lastTimestamp = boundaryTimeStamp;

                    }
                    // Moves to the next file toward index 0. The loop ends when startFileIndex
                    // falls below 0.
                    if (writer.readHandle != null) {
                        writer.readHandle.close();
                        writer.readHandle = null;

                        // move to the previous file
                        startFileIndex--;

                        boolReadNextMaxBytes = true;
                    }
                }
            } finally {
                if (writer.readHandle != null) {
                    writer.readHandle.close();
                    writer.readHandle = null;
                }
                if (writer.writeHandle != null) {
                    writer.writeHandle.finish();
                    writer.writeHandle.close();
                    writer.writeHandle = null;
                }
            }
        } catch (IOException | NumberFormatException ioe) {
            ChmdataHelper.log(Level.FINEST, ioe.getMessage());
            ChmdataHelper.log(Level.FINEST, "parseLog failed for the interval");
        }
        endTime = System.currentTimeMillis();
        totalTime = endTime - starttime;
        if (chmdatautils.getDebugFlag()) {
            ChmdataHelper.log(Level.FINEST, "readJSONLog(): totalTime taken in msec:" + totalTime);
        }
    }

}
