package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * File walks and selections for inventory and collection.
 */
public class FileList {

	private static final long MAX_LIST_MINUTES = 4320L;

	public static Collection<File> listFiles(File dir, FilenameFilter filter, boolean recursive) {
		return FileUtils.listFiles(dir, FileFilterUtils.asFileFilter(filter), recursive ? TrueFileFilter.INSTANCE : null);
	}

	/**
	 * Number of lines in the file, or -1 when it is not text and so cannot be sampled.
	 */
	public static int countLines(String path) throws IOException {
		if (!FileHelper.isAsciiText(path)) {
			return -1;
		}
		int lines = 0;
		int last = '\n';
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(path)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					if (buf[i] == '\n') {
						lines++;
					}
				}
				last = buf[n - 1];
			}
		}
		return last == '\n' ? lines : lines + 1;
	}

	public static long countFilesInDirectory(String dir) {
		long count = 0;
		File[] entries = new File(dir).listFiles();
		if (entries == null) {
			return 0;
		}
		for (File f : entries) {
			if (f.isDirectory()) {
				count += countFilesInDirectory(f.getPath());
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the paths of the files below dir changed in the last minutes (at most three days),
	 * one a line, to a temporary list that the caller deletes.
	 */
	public static File createFileList(String dir, long minutes) throws IOException {
		long since = System.currentTimeMillis() - Math.min(minutes, MAX_LIST_MINUTES) * 60 * 1000;
		new File(Properties.tmpDir).mkdirs();
		File list = File.createTempFile("inventory", ".filelist", new File(Properties.tmpDir));
		try (BufferedWriter out = new BufferedWriter(new FileWriter(list))) {
			Iterator<File> files = FileUtils.iterateFiles(new File(dir), FileFilterUtils.ageFileFilter(since, false), TrueFileFilter.INSTANCE);
			while (files.hasNext()) {
				out.write(files.next().getAbsolutePath());
				out.newLine();
			}
		}
		return list;
	}

	/**
	 * A file is worth processing when it is not yet inventoried or has changed on disk since.
	 */
	public static boolean isFileWorthProcessing(File file, FileEntity entity) {
		if (entity == null || entity.getLastModified() == null) {
			return true;
		}
		return file.lastModified() != entity.getLastModified().getTime() || file.length() != entity.getFileSize();
	}

	/**
	 * With a filter document that lists components, only files of those components pass.
	 */
	public static boolean checkInDocumentFilter(Document filters, FileEntity entity) {
		if (filters == null) {
			return true;
		}
		NodeList comps = filters.getElementsByTagName("component");
		if (comps.getLength() == 0) {
			return true;
		}
		String fileComp = String.valueOf(entity.getComponent()).toLowerCase();
		for (int i = 0; i < comps.getLength(); i++) {
			String comp = comps.item(i).getTextContent().trim().toLowerCase().replace("database", "rdbms");
			if (comp.equals(fileComp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * As user, reads the paths listed in &lt;name&gt;.lst and writes those user cannot read to
	 * &lt;name&gt;.out.
	 */
	public static void executeReadAccessScript(File listFile, String user) {
		String base = listFile.getAbsolutePath().replaceFirst("\\.lst$", "");
		String script = "while IFS= read -r f; do [ -r \"$f\" ] || echo \"$f\"; done < \"$0.lst\" > \"$0.out\"";
		try {
			new ProcessBuilder("su", user, "-s", "/bin/sh", "-c", script, base).start().waitFor();
		} catch (IOException | InterruptedException e) {
			TFACLogger.collectionlogger.error("Read access check failed for " + listFile + " : " + e.getMessage());
		}
	}

	/**
	 * Puts on the queue every stored file of the requested components whose time range meets
	 * [start, end]. A null list of values for a component takes all its files; otherwise the
	 * file's database or instance must be listed. Files under a private directory go only to its
	 * owner.
	 */
	public static void getFilesForDates(LinkedBlockingQueue<FileEntity> out, Date start, Date end,
			Map<String, List<String>> components, boolean collectAllDirs, String user, boolean manual,
			File tmp, boolean noCores, List<ComponentEntity> compEntities, Document filters) {
		TFADirectoryDA dirDA = new TFADirectoryDA();
		EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities();
		try {
			for (FileEntity fe : cursor) {
				String comp = String.valueOf(fe.getComponent()).toLowerCase();
				if (!components.containsKey(comp) || (noCores && fe.getIsCore()) || !fe.doesFileContainDates(start, end)) {
					continue;
				}
				List<String> values = components.get(comp);
				if (values != null && !values.contains(String.valueOf(fe.getDatabase()).toLowerCase())
						&& !values.contains(String.valueOf(fe.getInstance()).toLowerCase())) {
					continue;
				}
				TFADirectory dir = fe.getBaseDirectory() == null ? null : dirDA.pIdx.get(fe.getBaseDirectory());
				if (dir != null && "private".equals(dir.getPermission()) && user != null && !user.equals(dir.getOwner())) {
					continue;
				}
				if (checkInDocumentFilter(filters, fe)) {
					out.put(fe);
				}
			}
		} catch (InterruptedException e) {
			TFACLogger.collectionlogger.info("Interrupted while getting files to collect");
		} finally {
			cursor.close();
		}
	}
}
