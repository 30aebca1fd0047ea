package oracle.rat.tfa.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;

/**
 * Finds positions in a file whose lines carry timestamps in ascending order.
 */
public class RandomFileReader {

	private FileEntity fileEntity;
	private long foundAt;

	public RandomFileReader(FileEntity fileEntity) {
		this.fileEntity = fileEntity;
	}

	/**
	 * Offset of the first line timestamped at or after date, or -1 when there is none.
	 */
	public long binarySearch(Date date) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(fileEntity.getFileName(), "r")) {
			long lo = 0;
			long hi = raf.length();
			while (lo < hi) {
				long mid = (lo + hi) / 2;
				Date found = firstDateFrom(raf, mid);
				if (found != null && found.before(date)) {
					lo = foundAt + 1;
				} else {
					hi = mid;
				}
			}
			Date found = firstDateFrom(raf, lo);
			return found != null && !found.before(date) ? foundAt : -1;
		}
	}

	/**
	 * The timestamp of the first dated line starting at or after pos; foundAt is its offset.
	 */
	private Date firstDateFrom(RandomAccessFile raf, long pos) throws IOException {
		raf.seek(pos == 0 ? 0 : pos - 1);
		if (pos > 0) {
			raf.readLine();
		}
		while (true) {
			foundAt = raf.getFilePointer();
			String line = raf.readLine();
			if (line == null) {
				return null;
			}
			DateSearchResult res = MatchDates.getInstance().searchForDate(line, fileEntity);
			if (res != null) {
				return res.getDateFound();
			}
		}
	}
}
