/*
 * Reads a file as a byte stream that passes every byte through a cipher, decrypting or encrypting
 * according to the given mode. It reports end of stream once a caller-given byte limit is reached.
 * Both read methods share one cipher instance and a running count of bytes handed out, which is
 * checked against that limit.
 */
package cz.tellevia.audioguide.data;

import cz.tellevia.audioguide.brno.AudioguideApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Rc4InputStream extends FileInputStream {

	private static final byte[] KEY = "RC4_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

	private final Rc4Cipher cipher;

	private final AudioguideApp.Mode mode;

	/**
	 * Byte limit after which both read methods return -1, even if the file holds more data.
	 */
	private final long maxSize;

	private long alreadyRead;

	public Rc4InputStream(final File f, final AudioguideApp.Mode mode, final long size) throws IOException {
		super(f);
		this.cipher = new Rc4Cipher(KEY);
		this.mode = mode;
		maxSize = size;
	}

	@Override
	public int read() throws IOException {
		int result;
		// The count is increased before the check, so with maxSize 3 the fourth call returns -1
		// without reading the file.
		alreadyRead++;
		if (alreadyRead > maxSize) {
			result = -1;
		} else {
			result = super.read();
			switch (mode) {
			case DECRYPT_MODE:
				result = cipher.decrypt(result);
				break;
			case ENCRYPT_MODE:
				result = cipher.encrypt(result);
				break;
			default:
				// nothing
				break;
			}
		}
		return result;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int len) throws IOException {
		int result;
		if (alreadyRead >= maxSize) {
			result = -1;
		} else {
			final byte[] inBuff = new byte[buffer.length];
			// The request is clipped to the bytes left under the limit. With maxSize 10, 8 already
			// read and len 5, at most 2 bytes are read.
			result = super.read(inBuff, offset, (int) Math.min(len, maxSize - alreadyRead));
			switch (mode) {
			case DECRYPT_MODE:
				cipher.decrypt(inBuff, offset, buffer, offset, result);
				break;
			case ENCRYPT_MODE:
				cipher.encrypt(inBuff, offset, buffer, offset, result);
				break;
			default:
				// nothing
				break;
			}
			alreadyRead += result;
		}
		return result;
	}
}
