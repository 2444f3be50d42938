/*
 * Checked exception that carries either a numeric message id or a plain detail message. The int
 * constructors set messageId, while the String and Throwable constructors leave it null. A null
 * from getMessageId therefore marks an exception built from text or a cause alone.
 */
package cz.tellevia.audioguide.exc;

public class AbstractMessageResourceException extends Exception {

	protected final Integer messageId;

	public AbstractMessageResourceException(final int messageId) {
		super();
		this.messageId = messageId;
	}

	public AbstractMessageResourceException(final int messageId, final Exception ex) {
		super(ex);
		this.messageId = messageId;
	}

	public AbstractMessageResourceException(final String detailMessage) {
		super(detailMessage);
		messageId = null;
	}

	public AbstractMessageResourceException(final Throwable throwable) {
		super(throwable);
		messageId = null;
	}

	public AbstractMessageResourceException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
		messageId = null;

	}

	public Integer getMessageId() {
		return messageId;
	}
}
