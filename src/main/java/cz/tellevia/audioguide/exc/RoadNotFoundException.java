/*
 * Exception that may carry a message id, a text message or only a cause. The text and cause
 * constructors leave the message id null, while the int constructor treats its argument as the
 * message id.
 */
package cz.tellevia.audioguide.exc;

public class RoadNotFoundException extends AbstractMessageResourceException {

	private static final long serialVersionUID = 1L;

	public RoadNotFoundException(final String message) {
		super(message);
	}

	public RoadNotFoundException(final int detailMessage) {
		super(detailMessage);
	}

	public RoadNotFoundException(final Throwable throwable) {
		super(throwable);
	}
}
