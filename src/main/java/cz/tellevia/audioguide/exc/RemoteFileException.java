/*
 * Exception built only from a message id, optionally with a cause, so getMessageId never returns
 * null for it.
 */
package cz.tellevia.audioguide.exc;

public class RemoteFileException extends AbstractMessageResourceException {

	private static final long serialVersionUID = 1L;

	public RemoteFileException(final int messageId) {
		super(messageId);
	}

	public RemoteFileException(final int messageId, final Exception e) {
		super(messageId, e);
	}
}
