/*
 * Checked exception whose four constructors each pass their message and cause straight to
 * Exception, adding no state of their own.
 */
package cz.tellevia.audioguide.exc;

public class NoCachedirException extends Exception {

	public NoCachedirException() {
		super();
	}

	public NoCachedirException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoCachedirException(final String detailMessage) {
		super(detailMessage);
	}

	public NoCachedirException(final Throwable throwable) {
		super(throwable);
	}
}
