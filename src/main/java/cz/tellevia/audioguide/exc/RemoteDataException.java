/*
 * Unchecked exception, so methods can throw it without declaring it. Its four constructors pass
 * message and cause straight to RuntimeException and add no state.
 */
package cz.tellevia.audioguide.exc;

public class RemoteDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RemoteDataException() {
		super();
	}

	public RemoteDataException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RemoteDataException(final String detailMessage) {
		super(detailMessage);
	}

	public RemoteDataException(final Throwable throwable) {
		super(throwable);
	}
}
