/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package cz.tellevia.audioguide.exc;

public class DownloadInterruptedException extends Exception {

	private static final long serialVersionUID = 1L;

}
