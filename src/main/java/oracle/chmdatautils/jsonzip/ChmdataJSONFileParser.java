/*
 * Copies the hourly data files for a time range from a log directory into a zip directory. When
 * chmdatautils.isVersionBelow1910() is true, the work is passed to ChmdataWriter.parseJSONLog.
 * Otherwise the metadata JSON named after the full version is copied first and must be present.
 * Then, for each hour from the start hour to the end hour, that hour's plain log is copied and
 * gzipped through ChmdataWriter.createZipFile, and the hour file named by ChmdataTimestampParser
 * is copied unchanged. The parser is rebuilt for every hour because each hour's file names come
 * from it.
 */
package oracle.chmdatautils.jsonzip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdataTimestampParser;
import oracle.chmdatautils.common.Chmdatautils;

public class ChmdataJSONFileParser {


    /**
     * startTime and endTime are expected in TIMESTAMP_FORMAT. In the newer path only their
     * date-and-hour prefix decides which hours are visited, and an hour whose files are absent is
     * skipped without error.
     */
    public void chmDataZip(String logDir, String zipDir, String startTime, String endTime, Chmdatautils chmdatautils)
            throws ChmdataException {
        long totalTime = 0L;
        ChmdataWriter writer;
        long iterationTime1 = 0L;
        long iterationTime2 = 0L;
        long startTime0, endTime0 = 0L;
        long timeDiff, noofHoursForDuration, iterationCount;
        String OutputFileName = null;
        String timeStamp;
        long starttime = 0L;
        SimpleDateFormat timestampFormat = null;
        long endTime1, endTime2 = 0L;
        ChmdataTimestampParser tsParser = null;
        Date date1and2 = null;
        String metaFileName = null;
        String logFileName = null;
        Date endHour = null;
        Date startHour = null;

        timeStamp = startTime;
        date1and2 = null;
        starttime = System.currentTimeMillis();
        totalTime = 0L;
        writer = new ChmdataWriter();
        // release 19 and earlier (localdump.hdr) are parsed by the writer directly

        if (chmdatautils.isVersionBelow1910()) {
            // parseJSONLog logs its own I/O and parse failures instead of throwing them, so only
            // its ChmdataException reaches this method's caller.
            writer.parseJSONLog(logDir, zipDir, startTime, endTime, chmdatautils);
        } else {
            try {
                timestampFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
                tsParser = new ChmdataTimestampParser(startTime);
                startHour = tsParser.getDate(startTime.substring(0, 13));
                endHour = tsParser.getDate(endTime.substring(0, 13));
                // timeDiff is in hours
                timeDiff = (endHour.getTime() - startHour.getTime()) / HOUR_IN_MILLISECONDS;
                OutputFileName = tsParser.setZipFormatFileName(tsParser);
                // Drops the last three characters of the hour file name. createZipFile later
                // appends .gz to this shorter name, so a name ending in .gz becomes its
                // uncompressed counterpart here.
                logFileName = OutputFileName.substring(0, OutputFileName.length() - 3);
                metaFileName = "chmosmeta_" + chmdatautils.getFullVersion() + ".json";
                // The meta file must exist and copy successfully before any hour is handled. The
                // exception thrown here is caught below and rethrown with the chmdataZip() prefix.
                if (!new File(logDir + FILE_SEP + metaFileName).exists()
                        || (ChmdataHelper.copyFiles(logDir, zipDir, metaFileName) != RET_SUCC)) {
                    ChmdataHelper.log(Level.FINEST, "meta File does not Exist " + metaFileName);
                    throw new ChmdataException("File" + metaFileName + "does not exist");
                }
                ChmdataHelper.log(Level.FINEST, "meta file copy completed..." + metaFileName);
                // The bound is inclusive, so timeDiff + 1 hours are processed. If the end hour
                // precedes the start hour, timeDiff is negative and no hour is processed.
                for (iterationCount = 0; iterationCount <= timeDiff; iterationCount++) {

                    if (new File(logDir + FILE_SEP + logFileName).exists()) {
                        // Only a successful copy is compressed. createZipFile works on the copy in
                        // zipDir and deletes that uncompressed copy afterwards.
                        if (ChmdataHelper.copyFiles(logDir, zipDir, logFileName) == RET_SUCC) {
                            writer.createZipFile(zipDir, logFileName);
                            ChmdataHelper.log(Level.FINEST,
                                    "zipping log file completed " + logFileName);
                        }

                    }

                    if (new File(logDir + FILE_SEP + OutputFileName).exists()) {
                        if (ChmdataHelper.copyFiles(logDir, zipDir, OutputFileName) == RET_SUCC) {
                            ChmdataHelper.log(Level.FINEST, "copy completed " + OutputFileName);
                        }

                    }

                    // Advances the cursor one hour, then rebuilds the parser so the next pass
                    // derives its names from the new hour.
                    timeStamp = timestampFormat.format(tsParser.nextHour(timeStamp));
                    tsParser = new ChmdataTimestampParser(timeStamp);
                    OutputFileName = tsParser.setZipFormatFileName(tsParser);
                    logFileName = OutputFileName.substring(0, OutputFileName.length() - 3);

                }
            } // end try
            catch (Exception e) {
                // Every exception, including the ChmdataException from the meta file check or from
                // createZipFile, is logged and rethrown as a new ChmdataException that carries
                // only its message.
                ChmdataHelper.log(Level.FINEST, "parseLog failed for the interval  startTime:"
                        + startTime + " endTime:" + endTime);
                ChmdataHelper.log(Level.FINEST, e.getMessage());
                throw new ChmdataException("chmdataZip() " + e.getMessage());
            }
        }
        totalTime = System.currentTimeMillis() - starttime;
        if (chmdatautils.getDebugFlag()) {
            ChmdataHelper.log(Level.FINEST, "chmDataZip(): totalTime taken in msec:" + totalTime);
        }

    }

    public static final int RET_SUCC = 0;
    public static final int RET_FAIL = -1;
    /**
     * Both are computed in int arithmetic, giving 86,400,000 and 3,600,000. Each fits in int
     * before being widened to long.
     */
    public static final long DAY_IN_MILLISECONDS = 1 * 24 * 60 * 60 * 1000;
    public static final long HOUR_IN_MILLISECONDS = 1 * 60 * 60 * 1000;

    public static final String FILE_SEP = System.getProperty("file.separator");
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss";
    public static final String TIMESTAMP_DAY_FORMAT = "yyyy-MM-dd";


}
