/*
 * Asks the editor server for a remote file's size with a form POST that carries the file name,
 * adding a Basic authentication header when a server user is set. The response body is read line
 * by line, trimmed and parsed as a long. Any encoding, I/O or number-format failure is logged,
 * reported silently through ACRA and rethrown as a RemoteFileException. An opened reader is closed
 * in every case.
 */
package cz.tellevia.audioguide.data;

import android.util.Log;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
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

public class BlobSizeDownloader {
	private static final String LOG_TAG = BlobSizeDownloader.class
			.getSimpleName();

	// Asks the server for the size of the requested remote file
	public static Long getFileSize(String reqFileName)
			throws RemoteFileException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				AudioguideApp.EDITOR_URL + "getfilesize.aspx");
		// The header is added only when AudioguideApp.SERVER_USER is non-null.
		if (AudioguideApp.SERVER_USER != null) httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(AudioguideApp.SERVER_USER, AudioguideApp.SERVER_PASSWORD), "UTF-8", false));
		BufferedReader reader = null;
		try {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("reqFile", reqFileName));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent()));
			final StringBuffer fileSize = new StringBuffer("");
			final String NL = System.getProperty("line.separator");
			String line;
			while ((line = reader.readLine()) != null) {

				// Each line gets a separator appended; the trim below removes the trailing one, so
				// a body of "12345" followed by a newline parses to 12345.
				fileSize.append(line + NL);

			}
			String sizeString = fileSize.toString().trim();
			// An empty body or one spread over several lines makes this throw
			// NumberFormatException.
			return Long.parseLong(sizeString);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error getting file size", e);
			RemoteFileException ex = new RemoteFileException(R.string.remoteDataException, e);
			ACRA.getErrorReporter().handleSilentException(e);
			throw ex;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error getting file size", e);
			RemoteFileException ex =  new RemoteFileException(R.string.remoteDataException);
			ACRA.getErrorReporter().handleSilentException(e);
			throw ex;
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "Error getting file size", e);
			RemoteFileException ex = new RemoteFileException(R.string.remoteDataException);
			ACRA.getErrorReporter().handleSilentException(e);
			throw ex;
		} finally {
			// reader stays null if the request failed before the response was read, so there is
			// nothing to close then.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error closing stream.", e);
				}
		}

	}
}
