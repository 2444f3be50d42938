/*
 * Asks the server for the latest version number and file size of one XML file and returns them as
 * a pair. It posts the id as form data, reads the first response line and splits it at a semicolon
 * into the version and the size. Read and parse failures are logged, sent to ACRA as silent
 * reports, and rethrown as RemoteFileException.
 */
package cz.tellevia.audioguide.files;

import android.util.Log;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.exc.RemoteDataException;
import cz.tellevia.audioguide.exc.RemoteFileException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class XmlDownloader {

	private final static String LOG_TAG = XmlDownloader.class.getSimpleName();
	
	
	/**
	 * Immutable pair of the values parsed from the server's answer.
	 */
	public static class XmlVersionAndSizeBox {
		
		private final int version;
		private final long size;
		
		public XmlVersionAndSizeBox(int latestVersionNumber, long latestVersionFileSize) {
			this.version = latestVersionNumber;
			this.size = latestVersionFileSize;
		}

		public int getVersion() {
			return version;
		}

		public long getSize() {
			return size;
		}
		
	}

	public static XmlVersionAndSizeBox getXmlVersionAndSize(String guideId) throws RemoteFileException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(AudioguideApp.FILES_URL + "getxmlversion.aspx");
		XmlVersionAndSizeBox box = null;
		// Basic authorization is added only when a server user is configured.
		if (AudioguideApp.SERVER_USER != null) httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(AudioguideApp.SERVER_USER, AudioguideApp.SERVER_PASSWORD), "UTF-8", false));
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("reqXml", guideId));
		BufferedReader reader = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			String line;
			line = reader.readLine();
			// Only the first line is read; an empty body counts as an I/O failure.
			if (line == null) throw new IOException("Empty answer");
			// E.g. "12; 34567" splits into version 12 and size 34567, each part trimmed before
			// parsing; any other number of parts is rejected.
			String[] data = line.trim().split(";");
			if(data.length!=2) throw new RemoteDataException();
			int latestVersionNumber = Integer.parseInt(data[0].trim());
			long  latestVersionFileSize = Long.parseLong(data[1].trim());
			box = new XmlVersionAndSizeBox(latestVersionNumber, latestVersionFileSize);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error getting XML version and size", e);
			RemoteFileException ex = new RemoteFileException(R.string.remoteDataException);
			ACRA.getErrorReporter().handleSilentException(ex);
			throw ex;
		} catch (IOException | NumberFormatException e) {
			Log.e(LOG_TAG, "Error getting XML version and size", e);
			RemoteFileException ex = new RemoteFileException(R.string.remoteDataException);
			ACRA.getErrorReporter().handleSilentException(ex);
			throw ex;
		} finally {
			// The reader is closed even after a failure, and any error from closing is only
			// logged.
			try {if(reader != null) reader.close();} catch (IOException e) {Log.e(LOG_TAG, "Error closing stream.", e);}
		}
		return box;
	}
	
}
