package cz.tellevia.audioguide.data;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler once it has read what it was asked for; it ends the parse, and the caller
 * then reads the handler's data.
 */
public class MySAXTerminationException extends SAXException {

	/**
	 * Because this subclasses SAXException, a caller must catch it before SAXException to tell an
	 * early stop from a parse error.
	 */
	private static final long serialVersionUID = 1L;

}
