/*
 * Loads one image stored inside a blob file and decodes it into a Bitmap that fits the requested
 * size and the free memory. The blob starts with a long that gives where its index ends, and the
 * index is scanned for an entry whose name matches case-insensitively, which gives the entry's
 * start offset and size. If no entry matches, or its size is zero, null is returned. Otherwise the
 * entry is read twice through an Rc4InputStream in DECRYPT_MODE: once for the image bounds only,
 * then to decode it with a power-of-two sample size, which is kept in scale.
 */
package cz.tellevia.audioguide.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import cz.tellevia.audioguide.brno.AudioguideApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class OfflineMapLoader {

	/**
	 * Each index entry takes 116 bytes: a name area of FileNameSize (100) bytes, then a long start
	 * offset and a long size (100 + 8 + 8).
	 */
	private final static int IndexSize = 116;
	private final static int FileNameSize = 100;
	/**
	 * Sample size of the last bitmap decoded in full; it is 1 until one is, and a failed load
	 * leaves the old value.
	 */
	private int scale = 1;
	
	public OfflineMapLoader() {
	}
	
	public int getScale() {
		return scale;
	}
	
	public Bitmap GetBitmapFromBlob(String blobFilePath, String fileName, int destWidth, int destHeight, Bitmap.Config rgbType) throws IOException {
		Bitmap bitmap = null;
		try {
			File blobFile = new File(blobFilePath);
			RandomAccessFile raf = new RandomAccessFile(blobFile, "r");
			Long fileStartPos = null;
			long fileSize = 0;
			try {
				long headerSize = raf.readLong();
			
				while (raf.getFilePointer() < headerSize) {
					long indexStartPos = raf.getFilePointer();
					String tmpFileName = raf.readUTF();
					if (tmpFileName.equalsIgnoreCase(fileName)) {
						raf.seek(FileNameSize + indexStartPos);
						fileStartPos = Long.valueOf(raf.readLong());
						fileSize = raf.readLong();
						break;
					} else {
						raf.seek(IndexSize + indexStartPos);
					}
				}
			} finally {
				raf.close();
			}
			
			if (fileStartPos != null && fileSize > 0) {
				InputStream is = new Rc4InputStream(blobFile, AudioguideApp.Mode.DECRYPT_MODE, fileSize);
				BitmapFactory.Options options = new BitmapFactory.Options();
				try {
					is.skip(fileStartPos);
				
					is.mark((int)fileSize);
				
					options.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} finally {
					is.close();
				}
				
				int width = options.outWidth;
				int height = options.outHeight;
				int inSampleSize = 1;
				if (destWidth > 0 && destHeight > 0) {
					// Halves both sides until the image fits the target, e.g. 2000x1500 into
					// 800x600 gives 1000x750 (sample 2), then 500x375 (sample 4).
					while(destWidth < width || destHeight < height){
						width /= 2;
						height /= 2;
						inSampleSize *= 2;
					}
				}
				
				if ((Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize()) < 0) {
					System.gc();
				}
				
				long currentHeapSize = Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
				
				if (currentHeapSize > 0) {
					// Halving continues while the bitmap would use more than half of the free heap
					// (maxMemory minus native heap in use), at 2 bytes per pixel for RGB_565 and 4
					// otherwise; e.g. with 16,000,000 bytes free, a 500x375 bitmap at 4 bytes
					// needs 750,000 and passes at once, and if it still needs too much after
					// shrinking to 10 pixels, null is returned.
					long bitmapSizeInBytes = width * height * 4;
					if (rgbType == Bitmap.Config.RGB_565) {
						bitmapSizeInBytes = width * height * 2;
					}
					
					// pokud neni alespon 50% free pameti pro nacteni bitmapy, tak zmensit
					// budeme prubezne dvojnasobne zvetsovat
					while ((currentHeapSize - bitmapSizeInBytes) < (currentHeapSize / 2.0f) && width > 10 && height > 10) {
						width /= 2;
						height /= 2;
						inSampleSize *= 2;
						bitmapSizeInBytes = width * height * ((rgbType == Bitmap.Config.RGB_565) ? 2 : 4);
					}
					
					// 50% free heap pro alokaci bitmapy
					if (currentHeapSize - bitmapSizeInBytes > (currentHeapSize / 2.0f)) {
						is = new Rc4InputStream(blobFile, AudioguideApp.Mode.DECRYPT_MODE, fileSize);
						try {
							is.skip(fileStartPos);
						
							is.mark((int)fileSize);
						
							BitmapFactory.Options options1 = new BitmapFactory.Options();
			 				options1.inJustDecodeBounds = false;
			 				options1.inSampleSize = inSampleSize;
			 				options1.inPreferredConfig = rgbType;
		 				
							bitmap = BitmapFactory.decodeStream(is, null, options1);
						
							this.scale = options1.inSampleSize;
						} finally {
							is.close();
						}
					} else {
						bitmap = null;
					}
				} else {
					bitmap = null;
				}
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();
		}
		
		return bitmap;
	}
}
