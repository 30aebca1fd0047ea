package oracle.rat.tfa;
import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

// Collection class that collects the diagnostic logs and adds them to zip files

public class DiagCollection implements Runnable
{
    /**
     * Collection patterns. A null or empty list means no name filtering.
     */
    private List<String> pattern =  null;
    /**
     * Current zip stream. splitZip may switch it to a new zip, so it is read afresh for every
     * entry.
     */
    private ZipOutputStream out = null;

    DiagcollectLog diaglogs = null;

    /**
     * Running totals over every directory this instance zips; nothing here resets them.
     */
    long totalTimeTrimmingFiles = 0, trimSavings = 0;
    int numTrimmedFiles = 0;

    /**
     * Passed to isExcessive and createTrimmedFile; defaults to a manual collection.
     */
    private boolean  isManualCollection = true;

    /**
     * Adds <zipName>.txt under its bare file name. A missing or unreadable info file is only
     * logged. A ThreadInterruptedException is logged and rethrown, so an interrupt still reaches
     * the caller.
     */
    private void addZipInfoFileToZip(String zipName) throws Exception {
        FileInputStream fis = null;

        try {
            File zipInfoFile = new File(zipName + ".txt");
            fis = new FileInputStream(zipInfoFile);
            out.putNextEntry(new ZipEntry(zipInfoFile.getName()));
            IOUtils.copy(fis, out);
            out.closeEntry();
        } catch (FileNotFoundException e) {
            TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in addInfoFileToZip");
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("DiagCollection : IOException in addInfoFileToZip");
        } catch (ThreadInterruptedException e) {
            TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
            throw e;
        } finally {
            try {
                if (null != fis) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds all files in a directory (incl. sub directories) to the zip output stream.
     * Files that do not match the collection pattern are skipped, files above the
     * maximum collection size are reduced to their last lines and excessive files
     * may be trimmed to the requested time range.
     * 
     * @param source the source directory
     * @param user to check if user has permissions to read files
     */
    private void addAllFilesInDirectoryToZip(File source, String user, File zipLogDir, String logDir, String maskFile, Date from, Date to, boolean trimEnable, File trimmingDir)
    {
        List<FileEntity> files; // Holds all files in the source directory and all subdirectories
        String fileInZip; // The path of the file whose content is written to the Zip
        FileEntity updatedFileEntity = null;

        // A missing source directory adds nothing.
        if (!source.exists())
        {
            return;
        }

        FileInputStream fis = null;
        List<FileEntity> updateFileEntity = new ArrayList<FileEntity>();
        // Integer division truncates. A limit of 209,715,200 bytes gives 200, and any limit under
        // 1,048,576 bytes gives 0.
        int MAXFileCollectionSizeMB = (int)(Global.getMaxFileCollectionSize()/(1024*1024));

        // Verify that the referenced directory has sufficient permissions for the specified user.
        // We only check the LogType directories as these are the directories that contain the log files.
        // This ensures that any directories within those directories where user does not have permissions
        // would not be collected
        if (user.equalsIgnoreCase("root"))
        {
            files = listAllFiles(source, null);
        }
        else
        {
            files = checkReadAccess(source, zipLogDir, user, null);
        }
        
        boolean isTrimmed = false;
        String trimmedFileName = null;
        byte[] byteArr = new byte[8192];

        for (FileEntity entity : files)
        {
            // Non-null only when this file was cut to its last lines. It then refers to the
            // temporary copy that is deleted after zipping.
            FileEntity fileEntity = null;

            // Get the file name to be used in the package
            String zipEntryName = getFileName(entity.getFileName(), logDir);
            // getFileName marks a file as excluded with null or DONOTCOLLECT, compared in any
            // case.
            if (zipEntryName == null || zipEntryName.equalsIgnoreCase("DONOTCOLLECT"))
                continue;

            try
            {
                boolean filePattern = false;

                if ((pattern != null) && (pattern.size() > 0))
                {
                    filePattern = isFileMatchingPattern(entity);
                }

                // && binds tighter than ||, so this reads as (pattern set and no match) or file
                // gone. A missing file is skipped even with no pattern, and a null or empty
                // pattern lets every existing file through.
                if ((pattern != null) && (pattern.size() > 0) && !filePattern || !entity.fileExists())
                    continue;

                if (entity.getFileSize() > Global.getMaxFileCollectionSize())
                {
                    // Oversized files are replaced by a copy of their last 1000 lines, written
                    // under zipLogDir. If no copy comes back (null), the full file is zipped.
                    fileEntity = entity.getLastLines(1000, zipLogDir.getAbsolutePath(), MAXFileCollectionSizeMB);
                    if (fileEntity != null)
                    {
                        // Truncated to whole MiB, so a 1,572,864-byte file is logged as 1 MB.
                        int fileSizeMB = (int)(entity.getFileSize()/(1024*1024));
                        diaglogs.writeLog("MaxFileCollectionSize - Skipped File : " 
                                            + entity.getShortName() 
                                            + ", Size : " 
                                            + fileSizeMB 
                                            + " MB", false);
                    }
                }
                // Pick the file whose content goes into the Zip
                fileInZip = entity.getFileName();
                // isTrimmed and trimmedFileName are declared outside the loop. Resetting them for
                // each file keeps one file's trimmed copy from being zipped or deleted in place of
                // the next file.
                isTrimmed = false;
                trimmedFileName = null;

                if (fileEntity != null)
                {
                    fileInZip = fileEntity.getFileName();
                }

                boolean filterEnabled = isAcfsConsolidationFile(entity);

                boolean isNeedTrimming = false;

                // Time-range trimming is only considered for files that are neither ACFS
                // consolidation files nor already reduced to their last lines.
                if ((!filterEnabled)&&(fileEntity == null))
                {
                    isNeedTrimming = entity.isExcessive(from, to, isManualCollection);
                }

                if (isNeedTrimming && Global.isTrimmingOn() && trimEnable)
                {
                   long startTimeMs = System.currentTimeMillis();
                   TFACLogger.collectionlogger.debug("File Is Excessive: " + entity.getFileName() + " size: " + entity.getFileSize());
                   numTrimmedFiles++;

                   updatedFileEntity  = entity.createTrimmedFile(from,to, trimmingDir,isManualCollection);

                   if (updatedFileEntity != null)
                   {
                       trimmedFileName = updatedFileEntity.getFileName();

                       File trimmedFile = new File (trimmedFileName);
                       // The trimmed copy becomes the entry content only if it exists on disk;
                       // otherwise the original file is used.
                       if (trimmedFile.exists()) {
                          isTrimmed = true;
                          fileInZip = trimmedFileName;
                          TFACLogger.collectionlogger.debug("ISTRIMMED: " + isTrimmed + " FILEINZIP: " + fileInZip);
                       }
                   }
                   // Elapsed time is added whether or not a trimmed file came out.
                   totalTimeTrimmingFiles  += Utilities.elapsedTimeMs(startTimeMs);
                }
                
                if (isTrimmed)
                {
                   String logMessage = "Trimming file : " + zipEntryName + " with original file size : " 
                                       + numberFormat(entity.getFileSize(), 0);

                   diaglogs.writeLog(logMessage, false);
                }

                // Need to check zip limit here. splitZip method will switch to new zip if necesary
                splitZip();

                // Before adding the file, we check if  need to mask any content in it.
                // Open input stream according to if we mask data or not
                if (Global.maskingOn)
                {
                    // Masking is on, need tfa masking file.
                    String maskedFileName = maskStringsInFile(fileInZip, maskFile);
                    // The masked copy is made from fileInZip, which may already be a trimmed or
                    // last-lines copy, so masking applies after the size reduction.
                    fis = new FileInputStream(maskedFileName);
                }
                else 
                {
                    // nothing specified, so add plain file to zip
                    fis = new FileInputStream(fileInZip);
                }

                // The entry is named from the original path, even when its content comes from a
                // trimmed, last-lines or masked copy.
                ZipEntry zipEntry = new ZipEntry(zipEntryName);

                long fileLastModified = entity.getLastModified().getTime();
                // The timestamp also comes from the original file, not from any copy written
                // during collection.
                zipEntry.setTime(fileLastModified);

                // Add the file to the zip package and write
                out.putNextEntry(zipEntry);
                // byteArr is allocated once per call and reused for every file.
                IOUtils.copyLarge(fis, out, byteArr);

                if (trimmedFileName != null) 
                {
                   File trimmedFile = new File(trimmedFileName);
                   File oriFile     = new File(entity.getFileName());

                   // Savings are measured before the trimmed copy is deleted, as original length
                   // minus trimmed length. For example, 50,000,000 - 2,000,000 = 48,000,000 bytes.
                   trimSavings += (oriFile.length() - trimmedFile.length());
                   trimmedFile.delete();

                   trimmedFileName = null;
                }

                if (fileEntity != null)
                {
                   // The last-lines copy is temporary and is removed once its content is in the
                   // zip.
                   File zipedfile = new File(fileEntity.getFileName());
                   zipedfile.delete();
                   fileEntity  = null;
                }

                // Close all open entries in the zip
                out.closeEntry();
            }
            catch (FileNotFoundException e)
            {
                // A failure skips only this file and the loop goes on.
                // ZipOutputStream.putNextEntry closes any entry still open before starting the
                // next one.
                TFACLogger.collectionlogger.error("FileNotFoundException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            catch (ZipException e)
            {
                TFACLogger.collectionlogger.error("ZipException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            catch (IOException e)
            {
                TFACLogger.collectionlogger.error("IOException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            finally
            {
                // Close FileInputStream, so it can be deleted later.
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        } 
    }

    /**
     * Adds all files in the specified directory to the zip package.
     * Subdirectories listed as exceptions of the directory and files rejected by the
     *     document filter are not added to the package.
     * @param aDir source directory
     */
    private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile aDir, String user, File zipLogDir, String logDir, String maskFile, Document filterMap, boolean isCoreFileIgnored)
    {
        File source = new File(aDir.getDirectory());
        
        if (!source.exists())
        {
            return;
        }
        
        FileInputStream fis = null;
        List<FileEntity> files; 
        
        // Verify that the referenced directory has sufficient permissions for the specified user.
        // If the directory does not have read permissions, all files in, or any subdirectories
        // in that directory are not added to the files list
        if (user.equalsIgnoreCase("root"))
        {
            files = listAllFiles(source, aDir.getExceptions());
        }
        else
        {
            files = checkReadAccess(source, zipLogDir, user, aDir.getExceptions());
        }
        
        for (FileEntity entity : files)
        {
            try
            {
                TFACLogger.collectionlogger.debug("Processing NoExclusions File : " + entity.getFileName());
                
                // Files the document filter rejects are skipped first. This path applies no size
                // limit, last-lines cut or time-range trimming.
                if (!FileList.checkInDocumentFilter(filterMap, entity))
                {
                    continue;
                }
                
                // Core files are left out only when isCoreFileIgnored is set.
                if (entity.getIsCore() && isCoreFileIgnored)
                {
                    TFACLogger.collectionlogger.info("Not Collecting NoExclusions Core File : " + entity.getShortName());
                }
                else
                {
                    TFACLogger.collectionlogger.debug("Collecting NoExclusions File : " + entity.getShortName());


                    // Need to check zip limit here. splitZip method will switch to new zip if necesary.
                    splitZip();

                    // Before adding the file, we check if  need to mask any content in it.
                    // Open input stream according to if we mask data or not
                    String packFileEntryName = getFileName(entity.getFileName(), logDir);
                    // The zip limit check above has already run, even when the name check skips
                    // the file here.
                    if (packFileEntryName == null || packFileEntryName.equalsIgnoreCase("DONOTCOLLECT"))
                        continue;
                    
                    if (Global.maskingOn)
                    {
                        String maskedFile = maskStringsInFile(entity.getFileName(), maskFile);
                        fis = new FileInputStream(maskedFile);
                    }
                    else
                    {
                        // nothing specified, so add plain file to zip
                        fis = new FileInputStream(entity.getFileName());
                    }

                    ZipEntry zipEntry = new ZipEntry(packFileEntryName);
                    // Keep the original modification time of the file in the zip entry
                    long fileLastModified = entity.getLastModified().getTime();
                    zipEntry.setTime(fileLastModified);

                    // Add the file to the zip package and write
                    out.putNextEntry(zipEntry);
                    IOUtils.copy(fis, out);
                    // Close all open entries in the zip
                    out.closeEntry();
                }
            }
            catch (FileNotFoundException e)
            {
                TFACLogger.collectionlogger.error("FileNotFoundException : " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
                e.printStackTrace();
                
            }
            catch (ZipException e)
            {
                TFACLogger.collectionlogger.error("ZipException : " + e.getMessage()
                                                       + " during zip of " + entity.getFileName() 
                                                       + " in CollectAll");
                
            }
            catch (IOException e)
            {
                TFACLogger.collectionlogger.error("IOException : " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
                e.printStackTrace();
            }
            finally
            {
                // Close FileInputStream, so it can be deleted later.
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                        TFACLogger.collectionlogger.error("Exception while closing FileInputStream : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Recursively lists readable, non-empty regular files under directory, skipping subdirectories
     * whose absolute path is in exceptions. A plain file yields a one-element list. A missing
     * directory or a failed listFiles yields an empty list.
     */
    private List<FileEntity> listAllFiles(File directory,
                                          Vector<String> exceptions)
    {
        List<FileEntity> files = new ArrayList<FileEntity>();
        try
        {
            if (!directory.exists())
            {
                return files;
            }
        
            if (directory.isDirectory())
            {
                File[] temp = null;
                
                temp = directory.listFiles();
    
                if (temp != null)
                {
                    if (temp.length > 0)
                    {
                        for (File f : temp)
                        {
                            if (f != null)
                            {
                                try
                                {
                                    // Zero-length regular files are never collected; directories
                                    // pass whatever their length() reports.
                                    if ((f.length() != 0) || (f.isDirectory()))
                                    {
                                        if (f.canRead())
                                        {
                                            if (f.isDirectory())
                                            {
                                                // Exceptions match exact absolute paths only; a
                                                // skipped directory drops its whole subtree.
                                                if(exceptions != null && exceptions.contains(f.getAbsolutePath()))
                                                {
                                                    TFACLogger.collectionlogger.debug("Ignoring Exception in CollectAll Dir: " + f);
                                                }
                                                else
                                                {
                                                    files.addAll(listAllFiles(f, exceptions));
                                                }
                                            }
                                            else
                                            {
                                                files.add(new FileEntity(f));
                                            }
                                        }
                                    }
                                }
                                catch (NullPointerException e)
                                {
                                    TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + f);
                                }
                                catch (SecurityException e)
                                {
                                    TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + f);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                files.add(new FileEntity(directory));
            }
        }
        catch (SecurityException e)
        {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory "+ directory + " " + e.getMessage());
        }
        
        return files;
    }

    
    /**
     * Returns a list of all files, including all files in any sub directories.
     * The paths of the files to be checked for read access are written to the list file.
     * @param base
     * @param listFile
     * @param bw
     * @return list of file entities
     */
    private List<FileEntity> listAllFiles(File base, File listFile, BufferedWriter bw, Vector<String> exceptions)
    {
        List<FileEntity> files = new ArrayList<FileEntity>();
        try
        {
            
            if (!base.exists())
            {
                return files;
            }
            
            if (base.isDirectory())
            {
                File[] temp = null;
                
                temp = base.listFiles();
    
                if (temp != null)
                {
                    if (temp.length > 0)
                    {
                        for (File f : temp)
                        {
                            if (f != null)
                            {
                                try
                                {
                                    // Unlike the other listAllFiles overload, a directory is only
                                    // descended when its length() is non-zero. Unreadable entries
                                    // of any kind are dropped before the exclusion check.
                                    if (f.length() != 0 && f.canRead())
                                    {
                                            if (f.isDirectory())
                                            {
                                                if(exceptions == null || !exceptions.contains(f.getAbsolutePath()))
                                                {
                                                    files.addAll(listAllFiles(f, listFile, bw, exceptions));
                                                }
                                            }
                                            else
                                            {
                                                // Only files under a mapping marked "private", or
                                                // under no mapping at all, are written out for the
                                                // read-access script. Files of any other mapped
                                                // directory stay in the list without a check.
                                                DirectoryMappingType currentDir = DirectoryMappings.getInstance().lookForDirectory(f.getAbsolutePath());
                                                if (currentDir != null)
                                                {
                                                    if (currentDir.permission.equals("private"))
                                                    {
                                                        if (listFile != null && listFile.exists() && bw != null)
                                                        {
                                                            bw.write(f.getAbsolutePath() + "\n");
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    if (listFile != null && listFile.exists() && bw != null)
                                                    {
                                                        bw.write(f.getAbsolutePath() + "\n");
                                                    }
                                                }
                                                
                                                
                                                // Find the file in our file index. If we don't find it, then it must be new
                                                // and we can't do better than adding a brand new FileEntity.
                                                FileEntity one = null;
                                                try {
                                                    // We eat the exception here, as we can handle it. As a result, any errors
                                                    // in the lookup will be treated as if the file is not in the data base.
                                                    one = new FileEntityDA().pIdx.get(f.getAbsolutePath());
                                                } catch (Exception e) {
                                                }
                                                
                                                if (one == null) {
                                                    // We can't find entity in table, create a new entity.
                                                    files.add(new FileEntity(f));
                                                } else {
                                                    // We found the entity in the table, return it.
                                                    files.add(one);
                                                }
                                            }
                                    }
                                }
                                catch (FileNotFoundException e)
                                {
                                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file/directory " + f);
                                }
                                catch (IOException e)
                                {
                                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file/directory " + f);
                                }
                                catch (NullPointerException e)
                                {
                                    TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + f);
                                }
                                catch (SecurityException e)
                                {
                                    TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + f);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Write the file itself to the list of files to be checked for read access
                try
                {
                    // A base that is a plain file is always written out for the check, with no
                    // mapping lookup.
                    if (listFile != null && listFile.exists() && bw != null)
                    {
                        bw.write(base.getAbsolutePath() + "\n");
                    }
                    
                    // Find the file in our file index. If we don't find it, then it must be new
                    // and we can't do better than adding a brand new FileEntity.
                    FileEntity one = null;
                    try {
                        // We eat the exception here, as we can handle it. As a result, any errors
                        // in the lookup will be treated as if the file is not in the data base.
                        one = new FileEntityDA().pIdx.get(base.getAbsolutePath());
                    } catch (Exception e) {                            
                    }
                    
                    if (one == null) {
                        // We can't find entity in table, create a new entity.
                        files.add(new FileEntity(base));
                    } else {
                        // We found the entity in the table, return it.
                        files.add(one);
                    }
                }
                catch (FileNotFoundException e)
                {
                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file " + base);
                }
                catch (IOException e)
                {
                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file " + base);
                }
            }
        }
        catch (SecurityException e)
        {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory "+ base + " " + e.getMessage());
        }
        
        return files;
    }
    
    private List<FileEntity> checkReadAccess(File base, File dest, String user, Vector<String> exceptions)
    {
        List<FileEntity> files = new ArrayList<FileEntity>();
        BufferedWriter bw = null;
        BufferedReader br = null;
        Calendar cal = Calendar.getInstance();
        // Made unique per millisecond as dest/checkFileListAccessCollectdir<millis>. The script
        // reads the .lst file and reports the paths to drop in the .out file of the same name.
        String tmpLogName = dest.getAbsolutePath() +  File.separator + "checkFileListAccess" + "Collectdir" + cal.getTimeInMillis();
        
        try
        {
            File listFile = new File(tmpLogName + ".lst");
            if (!listFile.exists())
                listFile.createNewFile();
            // Create new write buffer
            bw = new BufferedWriter(new FileWriter(listFile, true));
            
            // Get list of all files in directory and subdirectories if any
            files = listAllFiles(base, listFile, bw, exceptions);
            
            // Close write buffer
            if (bw != null)
            {
                // The writer must be closed before the script runs, so every listed path is
                // flushed to the .lst file the script reads.
                bw.close();
            }
            
            // Execute the script to help collect the files user has read access to
            FileList.executeReadAccessScript(listFile, user);
            
            // Open the generated file containing list of files to be removed from list
            // and remove those file entries in the files list
            File fileList = new File(tmpLogName + ".out");
            
            // With no .out file nothing is removed, and every listed file stays.
            if (fileList != null && fileList.exists())
            {
                br = new BufferedReader(new FileReader(fileList));
                String line;
                while ((line = br.readLine()) != null)
                {
                    TFACLogger.collectionlogger.debug("Entry to be removed: " + line);
                    // Each reported line is trimmed before the entity is built for comparison.
                    FileEntity entity = new FileEntity(new File(line.trim()));
                    if (entity != null) {
                        // removing file entities from list
                        Boolean removed = files.remove(entity);
                        TFACLogger.collectionlogger.debug("FileEntity removed: " + entity.getFileName() + " " + removed);
                    }
                }
                br.close();
            }
            
            // Delete the list files generated earlier
            listFile.delete();
            fileList.delete();
        }
        catch (FileNotFoundException e)
        {
            TFACLogger.collectionlogger.error("FileNotFoundException in chechReadAccess: " + e.getMessage());
        }
        catch (IOException e)
        {
            TFACLogger.collectionlogger.error("IOException in checkReadAccess: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (null != br) br.close();
                if (bw != null) bw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return files;
    }
    
    /**
     * Adds the given log file under its bare name. A missing file is logged and skipped; a failure
     * while writing is only logged.
     */
    private void addTFADummyFileToZip(String tfaLogFile)
    {
        File tfaLog = new File (tfaLogFile);
        if (!tfaLog.exists()) {
            TFACLogger.collectionlogger.error("TFA.txt not found in addTFADummyFileToZip() : " + tfaLogFile);
            return;
        }
        try (FileInputStream fis = new FileInputStream(tfaLog))
        {
            out.putNextEntry(new ZipEntry(tfaLog.getName()));
            IOUtils.copy(fis, out);
            out.closeEntry();
        }
        catch (Exception e1) {
            TFACLogger.collectionlogger.error("Exception in addTFADummyFileToZip() while adding TFA.txt to zip");
        }
    }
    
    /**
     * Adds the regular files lying directly in tmpDir to the zip. Subdirectories are not
     * descended.
     */
    private void addExtraFilesToZip(String tmpDir, String logDir) {
        FileInputStream fis = null;
        File extraDir = null;

        if (tmpDir == null || tmpDir.length() <= 0) {
            TFACLogger.collectionlogger.error("TempDir was null/empty in addExtraFilesToZip().");
            return;
        }

        File tmpDir1 = new File(tmpDir);
        if (!tmpDir1.exists() || !tmpDir1.isDirectory() || !tmpDir1.canRead()) {
            TFACLogger.collectionlogger.error("Insufficient permissions in addExtraFilesToZip() when trying to access "
                    + tmpDir);
            return;
        }

        String extraDirName = tmpDir + File.separator + "extras";
        File extraFilesDir = new File(extraDirName);
        // mkdir returns false when extras already exists, so a leftover extras directory ends the
        // method before any file is added.
        if (!extraFilesDir.mkdir()) {
            TFACLogger.collectionlogger.error("Could not create \"extras\" directory : " + extraDirName);
            return;
        }

        for (File tempFile : tmpDir1.listFiles()) {
            try {
                fis = null;

                // Directories are skipped, including the extras directory just created.
                if (tempFile.exists() && !tempFile.isDirectory()) {

                    TFACLogger.collectionlogger.debug("Adding " + tempFile + " to zip file");
                    // Need to check zip limit here. splitZip method will switch to new zip if necesary.
                    // Before adding the file, we check if we need to mask any content in it.
                    // Open input stream according to if we mask data or not

                    splitZip();
                    extraDir = null;

                    // Only the bare file name is mapped here, not the full path as in the other
                    // add methods.
                    String tempFileName = getFileName(tempFile.getName(), logDir);
                    if (tempFileName == null || tempFileName.equalsIgnoreCase("DONOTCOLLECT"))
                        continue;
                    ZipEntry zipEntry = new ZipEntry(tempFileName);
                    long fileLastModified = tempFile.lastModified();
                    zipEntry.setTime(fileLastModified);
                    out.putNextEntry(zipEntry);

                    if (Global.maskingOn) {
                        String maskedFileName = maskStringsInFile(tempFile.getAbsolutePath(), extraDirName);
                        fis = new FileInputStream(maskedFileName);
                    } else {
                        // nothing specified, so add plain file to zip
                        fis = new FileInputStream(tempFile.getAbsolutePath());
                    }

                    // Add the file to the zip package and write
                    if (fis != null) {
                        IOUtils.copy(fis, out);
                        fis.close();
                    }
                    // Close all open entries in the zip
                    out.closeEntry();
                }
            } catch (FileNotFoundException e) {
                TFACLogger.collectionlogger.debug("FileNotFoundException in adding extra files to zip " + tempFile.getName());
            } catch (IOException e) {
                TFACLogger.collectionlogger.debug("IOException in adding extra files to zip " + tempFile.getName());
            } finally {
                if (null != fis)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

    }

}
