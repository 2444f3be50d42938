/*
 * The constructor runs the key schedule over a 256-entry state. Every byte encrypted afterwards
 * advances i, j and the state, so one instance must see the bytes of a single stream in order.
 * Decrypting needs a fresh instance with the same key.
 */
package cz.tellevia.audioguide.data;

/**
 * RC4 stream cipher. Encryption and decryption are the same operation: each byte is XORed with the
 * next byte of the key stream.
 */
public class Rc4Cipher {

	private final int[] state = new int[256];
	private int i;
	private int j;

	public Rc4Cipher(final byte[] key) {
		for (int k = 0; k < 256; k++) {
			state[k] = k;
		}
		int l = 0;
		for (int k = 0; k < 256; k++) {
			// Masking with 0xff turns a negative key byte into 0 to 255. The key repeats through k
			// % key.length, so an empty key throws ArithmeticException.
			l = (l + state[k] + (key[k % key.length] & 0xff)) & 0xff;
			swap(k, l);
		}
	}

	private void swap(final int a, final int b) {
		final int tmp = state[a];
		state[a] = state[b];
		state[b] = tmp;
	}

	private int nextKeyByte() {
		i = (i + 1) & 0xff;
		j = (j + state[i]) & 0xff;
		swap(i, j);
		return state[(state[i] + state[j]) & 0xff];
	}

	public int encrypt(final int b) {
		// The mask keeps the result between 0 and 255 when b is a sign-extended negative byte; for
		// example, byte -1 becomes int -1 before the XOR.
		return (b ^ nextKeyByte()) & 0xff;
	}

	public int decrypt(final int b) {
		return encrypt(b);
	}

	public void encrypt(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
		// in and out may be the same array at the same offset, since each byte is read before its
		// slot is written.
		for (int k = 0; k < len; k++) {
			out[outOff + k] = (byte) encrypt(in[inOff + k]);
		}
	}

	public void decrypt(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
		encrypt(in, inOff, out, outOff, len);
	}
}
