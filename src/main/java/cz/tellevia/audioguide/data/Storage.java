/*
 * Holds a storage directory's absolute path together with a display title. It reports the free
 * space there, either as raw bytes or as a size string formatted for the given context.
 */
package cz.tellevia.audioguide.data;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

public class Storage {

	private String path;
	private String title;

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getCapacity(Context context) {
		return Formatter.formatFileSize(context, getStorageFreeSpace());
	}

	public long getStorageFreeSpace() {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();

		// Gets the number of available (unallocated) blocks
		long availableBlocks = stat.getAvailableBlocks();

		// Free space is available blocks times block size, multiplied as longs so large volumes do
		// not overflow int.
		return availableBlocks * blockSize;
	}

	public Storage(File dir, String title) {
		path = dir.getAbsolutePath();
		this.title = title;
	}
}
