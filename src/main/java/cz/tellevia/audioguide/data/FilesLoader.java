package cz.tellevia.audioguide.data;

import android.content.res.Resources;
import android.graphics.Bitmap;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Takes files out of a guide's blob (.dda) file: images as bitmaps, other media as temporary files.
 */
public class FilesLoader {

	/**
	 * Each index record takes 116 bytes from its start: a name field of FileNameSize bytes, then
	 * the entry's offset and size as two longs (100 + 8 + 8 = 116).
	 */
	private final static int IndexSize = 116;
	private final static int FileNameSize = 100;

	/**
	 * Thrown when the target folder has less free space than the file needs.
	 */
	public static class NotEnoughSpaceException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static Bitmap GetBitmapFromBlob(String blobFilePath, String fileName, int destWidth, int destHeight, Bitmap.Config rgbType) throws IOException {
		return new OfflineMapLoader().GetBitmapFromBlob(blobFilePath, fileName, destWidth, destHeight, rgbType);
	}

	/**
	 * Decrypts the named entry of the opened blob file of the guide into a new temporary file in
	 * targetDir; the caller deletes the file.
	 */
	public static File createTempFileFromBlob(AudioguideApp app, String fileName, String suffix, Resources resources, File targetDir, Guide guide)
			throws IOException, NotEnoughSpaceException, NoCachedirException {
		File blobFile = new File(ResourcesStorage.getGuideRootDir(guide, app), app.getBlobFileName());
		// position[0] is the entry's offset and position[1] its size in bytes.
		long[] position = findEntry(blobFile, fileName);
		if (position == null) {
			throw new IOException("File \"" + fileName + "\" is not in " + blobFile);
		}
		// Free space is checked before the temp file is created, so a short folder leaves no file
		// behind.
		if (new Storage(targetDir, null).getStorageFreeSpace() < position[1]) {
			throw new NotEnoughSpaceException();
		}
		File tempFile = File.createTempFile("audioguide", suffix, targetDir);
		InputStream is = new Rc4InputStream(blobFile, AudioguideApp.Mode.DECRYPT_MODE, position[1]);
		OutputStream os = new FileOutputStream(tempFile);
		try {
			is.skip(position[0]);
			byte[] buffer = new byte[8192];
			long remaining = position[1];
			while (remaining > 0) {
				// Reads at most what is left of the entry, so the copy stops at the entry's end
				// and not at the blob's end.
				int read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read < 0) {
					throw new IOException("Blob file " + blobFile + " ends inside \"" + fileName + "\"");
				}
				os.write(buffer, 0, read);
				remaining -= read;
			}
		} finally {
			is.close();
			os.close();
		}
		return tempFile;
	}

	/**
	 * Returns the offset and the size of the entry, found by its name ignoring case, or null.
	 */
	private static long[] findEntry(File blobFile, String fileName) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(blobFile, "r");
		try {
			// The blob starts with a long giving the byte position where the index ends; records
			// follow this long up to that position.
			long headerSize = raf.readLong();
			while (raf.getFilePointer() < headerSize) {
				long indexStartPos = raf.getFilePointer();
				// readUTF reads a two-byte length and then the name, so length and name must end
				// before FileNameSize for the longs to be found.
				if (raf.readUTF().equalsIgnoreCase(fileName)) {
					// The longs always sit right after the name field, whatever the length of the
					// name.
					raf.seek(FileNameSize + indexStartPos);
					return new long[] { raf.readLong(), raf.readLong() };
				}
				raf.seek(IndexSize + indexStartPos);
			}
			return null;
		} finally {
			raf.close();
		}
	}
}
