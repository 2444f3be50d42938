package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cz.tellevia.audioguide.data.FilesLoader;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * Loads bitmaps from a guide's blob file on a single background thread. The most recently
 * requested image is served first (LIFO), results are kept as SoftReferences, and the
 * imageQueue.imageRefs monitor guards the map, the waiting set and the stack.
 */
public class ImageManager {

	// Map with images used by the image manager
	private final HashMap<String, SoftReference<Bitmap>> imageMap = new HashMap<String, SoftReference<Bitmap>>();
	// set of references to the image views which must be displayed
	private final Set<ImageView> waitingImages = new HashSet<ImageView>();
	// Queue with references to the images that should be loaded
	private final ImageQueue imageQueue = new ImageQueue();

	// File name of the blob with the images
	private String blobFileName;
	// width and height to which the image should be downscaled
	private int imgWidth;
	private int imgHeight;
	// Reference to resource image representing preloader
	private final int preloaderImage;
	// Thread instance reference
	private Thread imageLoaderThread;

	public ImageManager(int preloaderImage) {
		this.preloaderImage = preloaderImage;
	}

	/*
	 * Sets the name of the blob file
	 */
	public void setBlobFileName(String value) {
		blobFileName = value;
	}

	/*
	 * Sets width of images
	 */
	public void setImgWidth(int value) {
		imgWidth = value;
	}

	/*
	 * Sets height of images
	 */
	public void setImgHeight(int value) {
		imgHeight = value;
	}

	public void displayImage(String fileName, String folderPath,
			ImageView imageView) {

		// A cached bitmap is used only when it has not been collected and the view is not still
		// waiting for a pending display, so it cannot be overwritten by an older load.
		synchronized (imageQueue.imageRefs) {
			// check if the image is already loaded and display it
			if (imageMap.containsKey(fileName) && imageMap.get(fileName).get() != null
					&& !waitingImages.contains(imageView)) {

				// the image is already loaded
				Bitmap bmp = imageMap.get(fileName).get();

				// display the cached bitmap
				imageView.setImageBitmap(bmp);

			} else {
				// queue the image for loading
				queueImage(fileName, folderPath, imageView);

				// set the preloader image
				imageView.setImageResource(preloaderImage);
			}
		}
	}

	private void queueImage(String fileName, String folderPath,
			ImageView imageView) {

		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		imageQueue.clean(imageView);

		// create reference on the image
		ImageRef p = new ImageRef(fileName,
				folderPath, imageView);

		// add image reference into the stack
		synchronized (imageQueue.imageRefs) {
			// The notifyAll ends the loader's 250 ms wait early once new work arrives.
			imageQueue.imageRefs.push(p);
			imageQueue.imageRefs.notifyAll();
		}

		// start new thread if not started yet or has already been stopped
		if (imageLoaderThread == null
				|| imageLoaderThread.getState() == Thread.State.TERMINATED) {

			// start new thread
			imageLoaderThread = new Thread(new ImageQueueManager(),
					"ImageManager-thread");
			imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			imageLoaderThread.start();
		}
	}

	/**
	 * Task for the queue
	 */
	private class ImageRef {
		public ImageView imageView;
		public String fileName;
		String folderPath;

		public ImageRef(String fileName, String folderPath, ImageView i) {
			imageView = i;
			this.fileName = fileName;
			this.folderPath = folderPath;
		}
	}

	private Bitmap getBitmap(String fileName, String folderPath) {

		Bitmap bitmap;
		// fill the bitmap from the file
		try {

			// Decoded as RGB_565, which uses 2 bytes per pixel, half the memory of ARGB_8888.
			bitmap = FilesLoader.GetBitmapFromBlob(folderPath + "/"
					+ blobFileName, fileName, imgWidth, imgHeight,
					Bitmap.Config.RGB_565);

			if (bitmap == null) {
				// A null result is treated as lack of memory: after a gc, the decode is retried at
				// half size, for example 480x800 becomes 240x400.
				System.gc(); // release memory
				bitmap = FilesLoader.GetBitmapFromBlob(folderPath + "/"
						+ blobFileName, fileName, imgWidth / 2,
						imgHeight / 2, Bitmap.Config.RGB_565);
			}

		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Stops thread
	 */
	public void stopThread() {
		// The thread is created lazily, and given up when the queue is empty, so there may be none.
		Thread thread = imageLoaderThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Stops loading and empties the cache of images
	 */
	public void clearImageMap() {
		stopThread();
		synchronized (imageQueue.imageRefs) {
			imageMap.clear();
			waitingImages.clear();
		}
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		@Override
		public void run() {
			// A failed load falls back to the preloader image.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(preloaderImage);

			synchronized (imageQueue.imageRefs) {
				waitingImages.remove(imageView);
			}
		}
	}

	// Stores list of images to load (LIFO)
	private class ImageQueue {
		private final Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		// Removes old references for specified ImageView
		public void clean(ImageView view) {
			// Must be called holding the imageRefs lock (displayImage holds it around queueImage),
			// so that a concurrent pop cannot make the iterator throw
			// ConcurrentModificationException.
			for (Iterator<ImageRef> i = imageRefs.iterator(); i
					.hasNext();) {
				if (i.next().imageView == view)
					i.remove();
			}
		}
	}

	// Thread loading the images
	private class ImageQueueManager extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					ImageRef imageToLoad;
					synchronized (imageQueue.imageRefs) {
						// load images while there are any left in the queue; with none, the
						// thread is given up under the lock, so the next queued image starts a
						// new one
						if (imageQueue.imageRefs.size() == 0) {
							imageLoaderThread = null;
							break;
						}
						// create reference on image to load
						imageToLoad = imageQueue.imageRefs.pop();
					}
					// decoded without the lock, so displayImage does not wait for it
					Bitmap bmp = getBitmap(imageToLoad.fileName,
							imageToLoad.folderPath);

					synchronized (imageQueue.imageRefs) {
						// put the image into the cache of images
						imageMap.put(imageToLoad.fileName,
								new SoftReference<Bitmap>(bmp));
						waitingImages.add(imageToLoad.imageView);

						BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
								bmp, imageToLoad.imageView);

						// Assumes every ImageView was created with an Activity as its context; any
						// other context fails this cast.
						Activity a = (Activity) imageToLoad.imageView
								.getContext();
						a.runOnUiThread(bmpDisplayer);

						// check interruption
						if (Thread.interrupted())
							break;
						// wait briefly after each image, releasing the queue
						// for other threads
						imageQueue.imageRefs.wait(250);
					}
				}
			} catch (InterruptedException e) {
			} // allow thread to exit
		}
	}

}
