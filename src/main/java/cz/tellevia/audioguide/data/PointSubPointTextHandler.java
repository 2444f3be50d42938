/*
 * Extracts one text from a guide XML during a SAX parse: the Text of a point when subPointId is
 * null, or otherwise the Text of the named sub-point of that point. The same chain of flags as in
 * PointHandler narrows the search to the matching DataLocalization, action tag, Store order,
 * Points and Point. Characters gather into pointText or subPointText, and the Text end tag copies
 * the trimmed result into text, which getData returns; it stays empty when nothing matches.
 * Nothing here stops the parse early, so the whole document is read.
 */
package cz.tellevia.audioguide.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointSubPointTextHandler extends DefaultHandler {
	private boolean inPoints;
	private boolean inPoint;
	private boolean inPointText;
	private boolean inSubPoint;
	/**
	 * True inside any SubPoint of the matched point, requested or not, so sub-point Text is never
	 * taken as point Text.
	 */
	private boolean inGeneralSubPoint;
	private boolean inSubPointText;
	private boolean inLocalization;
	private boolean inActionType;
	private boolean inStore;

	private String localizationId = null;
	private String actionTypeTag = null;
	private int storeOrder = 0;
	private String pointId = null;
	private String subPointId = null;
	/**
	 * Result of the parse; reset to empty at each matching Text start and set from the trimmed
	 * buffer at its end.
	 */
	private String text = "";
	
	private String pointText = "";
	private String subPointText = "";
	
	public PointSubPointTextHandler(String localizationId, String actionTypeTag, int storeOrder, String pointId, String subPointId)
	{
		this.localizationId = localizationId;
		this.actionTypeTag = actionTypeTag;
		this.storeOrder = storeOrder;
		this.pointId = pointId;
		this.subPointId = subPointId;
	}
	
	public String getData() {
		return this.text;
	}

	@Override
	public void startDocument() throws SAXException { 
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("DataLocalization")) {
			String xLocId = atts.getValue("id");
			if (xLocId.equals(this.localizationId)) {
				this.inLocalization = true;
			} else {
				this.inLocalization = false;
			}
		}
		
		if (localName.equals(this.actionTypeTag) && this.inLocalization) {
			this.inActionType = true;
		}
		
		if (localName.equals("Store")  && this.inActionType) {
			int xOrder = Integer.parseInt(atts.getValue("order"));
			if (xOrder == this.storeOrder) {
				this.inStore = true;
			} else {
				this.inStore = false;
			}
		}
		
		if (localName.equals("Points") && this.inStore) {
			this.inPoints = true;
		}
		if (localName.equals("Point") && this.inPoints) {
			String xPointDataId = atts.getValue("id");
			if (xPointDataId.equals(this.pointId)) {
				this.inPoint = true;
			}
		}
		
		if (localName.equals("Text") && this.inPoint && this.subPointId == null && !this.inGeneralSubPoint) {
			this.inPointText = true;
			this.text = "";
		}
		
		if (localName.equals("SubPoint") && this.inPoint) {
			this.inGeneralSubPoint = true;
			// With no subPointId the SubPoint is only tracked as general; with one, the id
			// attribute must match for its Text to count.
			if (this.subPointId != null) {
				String xSubPointId = atts.getValue("id");
				if (xSubPointId.equals(this.subPointId)) {
					this.inSubPoint = true;
				}
			}
		}
		
		if (localName.equals("Text") && this.inSubPoint && this.subPointId != null) {
			this.inSubPointText = true;
			this.text = "";
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("DataLocalization")) {
			this.inLocalization = false;
		}
		
		if (localName.equals(this.actionTypeTag)) {
			this.inActionType = false;
		}
		
		if (localName.equals("Store")) {
			this.inStore = false;
		}
		// Unlike the start tag, this clears the flag at any Points end, whether its store matched
		// or not.
		if (localName.equals("Points")) {
			this.inPoints = false;
		}
		if (localName.equals("Point") && this.inPoint) {
			this.inPoint = false;
		}
		if (localName.equals("SubPoint")) {
			if (this.inGeneralSubPoint) {
				this.inGeneralSubPoint = false;
			}
			
			if (this.inSubPoint) {
				this.inSubPoint = false;
			}
		}
		
		if (localName.equals("Text") && this.inPoint && !this.inSubPoint && subPointId == null) {
			this.inPointText = false;
			this.text = this.pointText.trim();
		}
		
		if (localName.equals("Text") && this.inSubPoint && this.subPointId != null) {
			this.inSubPointText = false;
			this.text = this.subPointText.trim();
		}
	}

	public void characters(char[] ch, int start, int length) {
		String chars = new String(ch, start, length);
		
		if (this.inPointText && subPointId == null && chars.length() > 0) {
			this.pointText += chars;
		}
		
		if (this.inSubPointText && this.subPointId != null && chars.length() > 0) {
			this.subPointText += chars;
		}
	}
}
