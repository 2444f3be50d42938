/*
 * Maps guide files to paths under the app's external files directory, returns a cached copy or
 * downloads one, and removes older versions. Each public getter funnels into
 * getPossiblyRemoteFile, which chooses between the cached file, an offline failure and a new
 * AsyncFileDownloader, and reports through a DownloadListener. Some downloads go to a temp file
 * and are copied into place only after they finish. Progress-aware listeners are fed by a separate
 * polling thread. Version numbers in file names are read with regexes whose placeholders are
 * filled per guide.
 */
package cz.tellevia.audioguide.files;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.exc.DownloadInterruptedException;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.exc.RemoteFileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourcesStorage {
	
	
	private static final String XML_URL 		= AudioguideApp.FILES_URL + "downloadxml.aspx";
	private static final String IMAGES_URL 		= AudioguideApp.FILES_URL + "downloadImage.aspx";
	private static final String GUIDES_FILES_DIR = "guides";
	
	/**
	 * Placeholders in percent signs are replaced by extendXmlRegex and extendBlobRegex before the
	 * pattern is compiled.
	 */
	private static final String XML_REGEX  = "%guide_id%" + "_vr_(\\d+).xml";
	private static final String BLOB_REGEX = "%guide_id%" + "_%action_type%_vr_([^_]+)_%lang_id%.dda";


	/**
	 * Interval in milliseconds between progress reports.
	 */
	protected static final long PROGRESS_DELAY = 100;
	
	/**
	 * Checks whether the guide image has already been downloaded.
	 * @throws cz.tellevia.audioguide.exc.NoCachedirException 
	 */
	public static boolean existGuideImage(String guideImage, AudioguideApp applicationContext) throws NoCachedirException {
		// Only checks the guides directory; a missing external files directory raises
		// NoCachedirException instead of returning false.
		return getExistingDownloadedFile(guideImage, GUIDES_FILES_DIR, applicationContext) != null;
	}
	
	public static void getMainPhotoFile(String fileName, AudioguideApp applicationContext, DownloadListener listener) {
		// Uses a cached image when present, never resumes, and downloads through a temp file so
		// only complete images reach the target path.
		getPossiblyRemoteFile(fileName, applicationContext, listener, IMAGES_URL, GUIDES_FILES_DIR, false, false, true);
	}
	
	public static void getMainXmlFile(String fileName, final AudioguideApp applicationContext, final DownloadListener listener) {
		// When online the XML is always fetched again; offline the cached copy is used, and with
		// no cache the listener gets an offline failure.
		boolean isUpdate = applicationContext.isNetworkAvailable();
		getPossiblyRemoteFile(fileName, applicationContext, listener, XML_URL, GUIDES_FILES_DIR, isUpdate, false, true);
	}

	public static void preloadAllImages(final Set<String> imageNames, final MultipleDownloadListener listener, final AudioguideApp applicationContext) {
		// The copy holds the names still pending and the map holds failures per name; both are
		// shared by all the per-image listeners.
		final Set<String> clonedImageNames = new HashSet<String>(imageNames);
		final Map<String, Exception> causes = new HashMap<String, Exception>();
		for (String actImageName : imageNames) {
			NameAwareDownloadListener internalListener = new NameAwareDownloadListener(actImageName) {
				// Downloads finish on worker threads and cached images on this one, so each takes the lock
				@Override public void onDownloadFinished(File file) {synchronized (causes) {clonedImageNames.remove(getName()); checkFinish();}}
				@Override public void onDownloadFailed(Exception ex) {synchronized (causes) {causes.put(getName(),ex);clonedImageNames.remove(getName());checkFinish();}}
				@Override public void onAlreadyDownloaded(File file) {synchronized (causes) {clonedImageNames.remove(getName());checkFinish();}}
				// Fires once, when the last pending name is removed; an empty input set means no
				// listener method is ever called.
				protected void checkFinish() {
					if(clonedImageNames.isEmpty()) {
						if(causes.isEmpty()) listener.onAllDownloaded(); 
						else listener.onSomeErrors(causes);
					}
				}
			}; 
			// Cached images are reported synchronously from this call, downloaded ones later from
			// a worker thread.
			getMainPhotoFile(actImageName, applicationContext, internalListener);
		}
	}
	
	public static DownloaderHandler downloadAudioData(Guide guide, final String normalFileName, ProgressAwareDownloadListener listener, final AudioguideApp context) {
		// Audio is always fetched, resumes from any partial file, and is written straight to the
		// target, so a partial file stays there if the download stops.
		return getPossiblyRemoteFile(normalFileName, context, listener, AudioguideApp.FILES_URL + "download.aspx", guide.getId(), true, true, false);
	}

	/**
	 * Resolves fileName under dataTypeDir and either reports it as cached, reports a failure, or
	 * starts an asynchronous download. The returned handler cancels a started download; in all
	 * other cases it does nothing.
	 */
	private static DownloaderHandler getPossiblyRemoteFile(final String fileName, final AudioguideApp applicationContext, final DownloadListener listener, String url, final String dataTypeDir, boolean alwaysDownload, boolean resumeDownload, boolean returnCompleteFilesOnly) {
		final File existingDownloadedFile;
		try {
			existingDownloadedFile = getExistingDownloadedFile(fileName, dataTypeDir, applicationContext);
		} catch (NoCachedirException e) {
			listener.onDownloadFailed(e);
			return new EmptyDownloadHandler();
		}
		// A cached file is used only when a fresh download is not required; otherwise the network
		// is checked next.
		if(existingDownloadedFile != null && !alwaysDownload) {
			listener.onAlreadyDownloaded(existingDownloadedFile);
			return new EmptyDownloadHandler();
		} else if(!applicationContext.isNetworkAvailable()) {
			listener.onDownloadFailed(new NetworkErrorException("Offline"));
			return new EmptyDownloadHandler();
		} else {
			String targetPathDir;
			try {
				targetPathDir = getAppRootDir(applicationContext) + File.separator + dataTypeDir;
			} catch (NoCachedirException e) {
				listener.onDownloadFailed(e);
				return new EmptyDownloadHandler();
			}
			String targetPath = targetPathDir + File.separator + fileName;
			final File[] targetTempFile = new File[1];
			targetTempFile[0] = null;
			// A temp file in the default temp directory; failing to create it is thrown to the
			// caller rather than given to the listener.
			if(returnCompleteFilesOnly) try {targetTempFile[0] = File.createTempFile("audioguidexml", "tmp");} catch (IOException ex) {throw new RuntimeException("Error creating temp file",ex);}
			final File targetFile = new File(targetPath);
			final File targetPathFile = new File(targetPathDir); 
			if(!targetPathFile.exists()) targetPathFile.mkdirs();
			// A plain file already sitting at the directory path is thrown to the caller as an
			// IllegalStateException.
			if(!targetPathFile.isDirectory()) throw new IllegalStateException("File \"" + targetPathFile.getAbsolutePath() + "\" already exists and it is a file");
			// Resuming starts at the existing file's length; e.g. a 4096-byte partial file gives
			// an offset of 4096. With no file or no resume it starts at 0.
			final AsyncFileDownloader downloader = new AsyncFileDownloader(fileName, (returnCompleteFilesOnly?targetTempFile[0]:targetFile), url, (existingDownloadedFile==null || !resumeDownload?0:existingDownloadedFile.length()));
			AudioguideApp.AsyncCallback downloaderListener = new AudioguideApp.AsyncCallback() {
				// Runs on the downloader's worker thread, so every listener callback made here
				// comes from that thread.
				@Override public void finished() {
					if(downloader.getFailReasonException()==null) {
						try {
							if(returnCompleteFilesOnly) makeFilePermanent(listener, targetTempFile[0], targetFile);
							File file = getExistingDownloadedFile(fileName, dataTypeDir, applicationContext);
							listener.onDownloadFinished(file);
						} catch (NoCachedirException e) {
							listener.onDownloadFailed(e);
						} catch (IOException ex) {
							listener.onDownloadFailed(ex);
						}
					} else if (!(downloader.getFailReasonException() instanceof DownloadInterruptedException)) {
						listener.onDownloadFailed(downloader.getFailReasonException());
					}
					// The temp file is removed on success and failure alike once the callback is
					// done.
					if(targetTempFile[0] != null) targetTempFile[0].delete();
				}
			};
			downloader.setListener(downloaderListener);
			downloader.execute();
			if(listener instanceof ProgressAwareDownloadListener) {
				// Periodically reports the download progress until the download ends
				new Thread(new Runnable() {
					@Override public void run() {
						// Holding the Runnable's own monitor is required for calling wait on it.
						synchronized (this) {
							// Polls until the download fails, is cancelled, or its status becomes
							// FINISHED after the result has been posted.
							while(downloader.getFailReasonException() == null && downloader.getStatus() != AsyncTask.Status.FINISHED && !downloader.isCancelled()) {
								try {
									if(Log.isLoggable("resourcesStorage", Log.DEBUG)) Log.d("resourcesStorage",downloader.getStatus().toString()+"; "+downloader.isCancelled()+ ",  "+downloader.getLoadedBytePercent()+ "%");
									this.wait(ResourcesStorage.PROGRESS_DELAY);
								} catch (InterruptedException e) {}
								// Progress is reported after each wait, so a final report may
								// still come after the download thread has finished.
								if(downloader.getFailReasonException() == null) ((ProgressAwareDownloadListener)listener).downloadedPercent(downloader.getLoadedBytePercent());
							}
						}
					}
				}).start();
			}
			return new DownloaderHandler() {
				@Override public void cancelRunningDownload() {
					// Interrupts the worker if needed; the byte loop then stops at its next
					// cancellation check.
					downloader.cancel(true);
				}
			};
		}
	}

	
	/**
	 * Returned when nothing was started, so callers can always call cancelRunningDownload.
	 */
	private static final class EmptyDownloadHandler implements DownloaderHandler {
		@Override public void cancelRunningDownload() {}
	}
	
	public static String getAppRootDir(AudioguideApp app) throws NoCachedirException {
		// Returns null when external storage is not available, which is reported as
		// NoCachedirException.
		File externalCacheDir = app.getExternalFilesDir(null);
		if(externalCacheDir==null) throw new NoCachedirException();
		return externalCacheDir.getAbsolutePath()+File.separator+"TelleviaAudioguide";
	}

	public static DownloaderHandler getGuideXml(Guide guide, AudioguideApp appContext, DownloadListener listener) {
		String guideFileName = AudioguideApp.getGuideFileName(guide);
		return getPossiblyRemoteFile(guideFileName, appContext, listener, XML_URL, guide.getId(), false, true, true);
	}
	
	public interface DownloadListener {
		void onDownloadFinished(File file);
		void onDownloadFailed(Exception ex);
		void onAlreadyDownloaded(File file); 
	}
	
	public interface ProgressAwareDownloadListener extends DownloadListener {
		void downloadedPercent(float downloadedPercent);
	}
	
	public interface DownloaderHandler {
		void cancelRunningDownload();
	}
	
	public interface MultipleDownloadListener {
		void onAllDownloaded();
		void onSomeErrors(Map<String, Exception> errors);
	}

	
	public static File getExistingDownloadedFile(String dataFileName, String dataId, AudioguideApp context) throws NoCachedirException {
		// Returns null rather than throwing when the file is absent.
		String filePath = getAppRootDir(context) + '/' + dataId + '/' + dataFileName;
		File f = new File(filePath);
		if(!f.exists()) f = null;
		return f;
	}

	
	public static void deleteOlderData(Guide guide, final String langId, final String actionType, String actualFileName, AudioguideApp audioguideApp) throws NoCachedirException {
		final String replacedRegex = extendBlobRegex(guide, langId, actionType);
		deleteData(guide, actualFileName, replacedRegex, audioguideApp);
	}
	
	public static void deleteOlderXml(final Guide guide, AudioguideApp audioGuideApp) throws NoCachedirException {
		final String replacedRegex = extendXmlRegex(guide);
		deleteData(guide, AudioguideApp.getGuideFileName(guide), replacedRegex, audioGuideApp);
	}

	private static void deleteData(final Guide guide, final String actualFileName, final String replacedRegex, final AudioguideApp app) throws NoCachedirException {
		final Pattern pattern = Pattern.compile(replacedRegex);
		String guidePathDir = getGuideRootDir(guide, app);
		File[] filesToDelete = new File(guidePathDir).listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String filename) {
				// find() matches anywhere in the name, and the current file is always kept; e.g.
				// for guide g1 with current g1_vr_3.xml, g1_vr_2.xml is deleted.
				return pattern.matcher(filename).find() && !filename.equals(actualFileName);
			}
		});
		// listFiles returns null when the guide directory does not exist, in which case nothing is
		// deleted.
		if(filesToDelete != null) {
			for (File file : filesToDelete) {
				file.delete();
			}
		}
	}
	
	public static String getGuideRootDir(Guide guide, AudioguideApp app) throws NoCachedirException {
		return getAppRootDir(app) + File.separator + guide.getId();
	}

	protected static String extendBlobRegex(Guide guide, String langId, String actionType) {
		// E.g. guide g1, language cs and action AUDIO give g1_audio_vr_([^_]+)_cs.dda; the action
		// type is lower-cased.
		return BLOB_REGEX.replace("%guide_id%", guide.getId()).replace("%action_type%", actionType.toLowerCase()).replace("%lang_id%", langId);
	}
	
	protected static String extendXmlRegex(Guide guide) {
		return XML_REGEX.replace("%guide_id%", guide.getId());
	}

	private static Long getRemoteGuidesXmlSize() {
		Long remoteSize = null;
		try {
			XmlDownloader.XmlVersionAndSizeBox xmlVersionAndSize = XmlDownloader.getXmlVersionAndSize("guides.xml");
			remoteSize = xmlVersionAndSize.getSize();
		} catch (RemoteFileException e) {}
		return remoteSize;
	}

	/**
	 * Returns null when the guide directory is missing or holds no .xml file, 0 when XML files
	 * exist but none match the version pattern, and otherwise the highest version.
	 */
	public static Integer getLastGuideVersion(final Guide actGuide, AudioguideApp app) throws NoCachedirException {
		Integer result = null;
		File guideDir = new File(getGuideRootDir(actGuide, app));
		if(guideDir.exists()) {
			if(!guideDir.isDirectory()) throw new IllegalStateException("Guide root \"" + guideDir + "\" is not directory!");
			String[] guidesXmls = guideDir.list(new FilenameFilter() {
				@Override public boolean accept(File dir, String filename) {return filename.endsWith(".xml");}
			});
			if(guidesXmls!=null && guidesXmls.length > 0) {
				result = 0;
				for (String actXml : guidesXmls) {
					Pattern pattern = Pattern.compile(extendXmlRegex(actGuide));
					Matcher matcher = pattern.matcher(actXml);
					if(matcher.matches()) {
						// Versions are compared as numbers, so g1_vr_10.xml wins over g1_vr_2.xml.
						Integer version = Integer.valueOf(matcher.group(1));
						if(result.compareTo(version) < 0) result=version;
					}
				}
			}
		}
		return result;
	}

	public static String getGuideMainPhotoName(Guide actGuide) {
		return actGuide.getId() + ".jpg";
	}

	/**
	 * Copies byte by byte through buffered streams and deletes the temp file only after a full
	 * copy; an error while closing the output is passed to the caller.
	 */
	private static void makeFilePermanent(DownloadListener listener, File targetTempFile, File targetFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new BufferedInputStream(new FileInputStream(targetTempFile));
			os = new BufferedOutputStream(new FileOutputStream(targetFile));
			int i;
			while ((i = is.read())!=-1) {
				os.write(i);
			}
			targetTempFile.delete();
		} finally {
			if(is!=null) try { is.close(); } catch (IOException e) {}
			if(os!=null) os.close();
		}
	}

	
	/**
	 * Lets each listener in preloadAllImages know which image it stands for.
	 */
	private static abstract class NameAwareDownloadListener implements DownloadListener {
		private final String name;
		public NameAwareDownloadListener(String name) { this.name = name; }
		public String getName() { return name; }
	}

}
