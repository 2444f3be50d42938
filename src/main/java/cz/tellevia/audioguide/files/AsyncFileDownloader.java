/*
 * Downloads one server-side file over an HTTP POST into a local file, on an AsyncTask worker
 * thread, and can resume a partial download from a given byte offset. connect() opens the request
 * and both streams, doInBackground copies bytes until end of stream or cancellation, and close()
 * releases them. totalByte is written by the worker and read, with alreadyDownloaded, by
 * getLoadedBytePercent from other threads under totalByteLock. When the transfer ends, the
 * optional listener is told on the worker thread, and getFailReasonException then shows whether it
 * worked.
 */
package cz.tellevia.audioguide.files;

import android.os.AsyncTask;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.exc.DownloadInterruptedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AsyncFileDownloader extends AsyncTask<Void, Void, AsyncFileDownloader.DownloadState > {

	private final String urlStr;
	private final String serverSideFileName;
	private final File dataFilePath;
	private DefaultHttpClient httpClient;
	private BufferedInputStream bis;
	private FileOutputStream fos;
	/**
	 * Starts as the resume offset given by the caller and grows by each chunk written, so it is
	 * always the full file size so far, not just the bytes of this request.
	 */
	private long alreadyDownloaded=0L;
	
	private final byte[] buff = new byte[1024];
	
	private Exception failReasonException;
	
	private AudioguideApp.AsyncCallback listener = null;
	
	// the total is unknown (0) until the server answers
	private long totalByte=0L;
	/**
	 * Guards totalByte, which the worker sets in connect() while a progress poller may be reading
	 * it at the same time.
	 */
	private final Object totalByteLock = new Object();
	
	public static enum DownloadState {IN_PROGRESS, FAILED, SUCCESS}

	
	public AsyncFileDownloader(String serverSideFileName, File dataFile, String urlStr, long alreadyDownloaded) {
		this.urlStr = urlStr;
		this.serverSideFileName=serverSideFileName;
		dataFilePath = dataFile;
		this.alreadyDownloaded=alreadyDownloaded;
	}

	public AsyncFileDownloader(String serverSideFileName, File dataFile, String urlStr, long alreadyDownloaded, AudioguideApp.AsyncCallback listener) {
		this(serverSideFileName, dataFile, urlStr, alreadyDownloaded);
		this.listener = listener;
	}

	@Override
	protected DownloadState doInBackground(Void... params) {
		// A task cancelled before it starts returns without opening a connection, so close() is
		// never reached and the listener is not called.
		if(isCancelled()) {return DownloadState.FAILED;}
		try {
			connect();

			int len;
			while ((len = bis.read(buff)) != -1) {
				// Cancellation is checked after each read, so the bytes of that last read are not
				// written.
				if(isCancelled()) break;
			      fos.write(buff, 0, len);
			      alreadyDownloaded+=len;
			}
		} catch (Exception e) {
			// The listener is called before the finally block runs close(), so its callback sees
			// the error but the streams may still be open.
			failReasonException = e;
			notifyFinished();
			return DownloadState.FAILED;
		} finally {
			// Errors from closing are ignored, so a flush failure at this point does not change
			// the result.
			try { close(); } catch (Exception e) {}
		}
		synchronized (totalByteLock) {
			// A cancelled task, or a known total that differs from the bytes held, gets a
			// DownloadInterruptedException. With an unknown total (0) the length is not checked at
			// all.
			if(isCancelled() || totalByte > 0 && totalByte != alreadyDownloaded) {
				failReasonException = new DownloadInterruptedException();
			}
		}
		notifyFinished();
		// The returned state depends only on cancellation; a short download that was not cancelled
		// returns SUCCESS and shows the mismatch only through getFailReasonException.
		return isCancelled()?DownloadState.FAILED:DownloadState.SUCCESS;
	}

	private void notifyFinished() {
		if(listener!=null) listener.finished();
	}

	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected void onPostExecute(DownloadState result) {
	}
	
	
	private void connect() throws IOException {
		httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(urlStr);
		// A Basic authorization header is added only when a server user is configured.
		if (AudioguideApp.SERVER_USER != null) httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(AudioguideApp.SERVER_USER, AudioguideApp.SERVER_PASSWORD), "UTF-8", false));

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("reqFile", serverSideFileName));
		// The server is asked to send only the bytes after this offset, which is what makes
		// resuming work.
		nameValuePairs.add(new BasicNameValuePair("downloadFrom", String.valueOf(alreadyDownloaded)));

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse httpResponse = httpClient.execute(httpPost);
		HttpEntity responseEntity = httpResponse.getEntity();

		if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) throw new IOException("Download failed: \"" + httpResponse.getStatusLine()+"\"");
		synchronized (totalByteLock) {
			// The total is the offset plus the response length; e.g. 500 bytes held plus a
			// 1500-byte response gives 2000. A negative, unknown length leaves it at 0.
			totalByte = responseEntity.getContentLength() < 0 ? 0 : responseEntity.getContentLength()+alreadyDownloaded;
		}
		
		InputStream is = responseEntity.getContent();
		 
		bis = new BufferedInputStream(is);
		// A non-zero offset opens the file in append mode so the new bytes follow the partial
		// data; otherwise any old content is overwritten.
		if(alreadyDownloaded ==0L) fos = new FileOutputStream(dataFilePath);
		else fos = new FileOutputStream(dataFilePath, true);
	}

	private void close() throws IOException {
		if(fos != null) {
			fos.flush();
			fos.close();
		}
		httpClient.getConnectionManager().shutdown();
		if(bis != null) bis.close();
	}

	public float getLoadedBytePercent() {
		synchronized (totalByteLock) {
			// Returns 0 while the total is unknown; with 1000 of 2000 bytes held it gives
			// 100*1000/2000 = 50.
			return totalByte<=0?0:(float)(100*alreadyDownloaded)/totalByte;
		}
	}
	
	public Exception getFailReasonException() {
		return failReasonException;
	}

	public void setListener(AudioguideApp.AsyncCallback downloaderListener) {
		listener = downloaderListener;
	}
	
}
