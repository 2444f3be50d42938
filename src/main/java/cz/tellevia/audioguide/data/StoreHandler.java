/*
 * SAX handler that extracts one store from a catalogue document, tracking its position with
 * boolean flags. It matches a DataLocalization by id, then the configured action-type element,
 * then a Store by its order attribute, and copies that store's attributes into the Store created
 * at document start. When asked, it also copies the store's points and their text. Parsing is cut
 * short by throwing MySAXTerminationException, either at the end of the matched store or at its
 * Points element when points are not wanted. After that, getData returns the filled Store.
 */
package cz.tellevia.audioguide.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoreHandler extends DefaultHandler {

	private String localizationId = null;
	private String actionTypeTag = null;
	private int storeOrder = 0;
	/**
	 * Maximum length kept for each point's text; zero or a negative value keeps the whole trimmed
	 * text.
	 */
	private int charsToRead = -1;
	private boolean readPoints = false, readTexts = false;

	private Store store;

	public Store getData() {
		return store;
	}

	private ArrayList<PointData> points = null;
	private PointData point = null;

	/**
	 * Accumulates the character chunks of the current Text element, since SAX may deliver one text
	 * node across several characters calls.
	 */
	private String text = "";

	private boolean inLocalization = false, inActionType = false, inStore = false, inPoints = false, inPoint = false, inSubPoint = false, inText = false;

	public StoreHandler(final String localizationId, final String actionTypeTag, final int storeOrder, final boolean readPoints,
		final boolean readTexts, final int charsToRead) {
		this.localizationId = localizationId;
		this.actionTypeTag = actionTypeTag;
		this.storeOrder = storeOrder;
		this.readPoints = readPoints;
		this.readTexts = readTexts;
		this.charsToRead = charsToRead;
	}

	@Override
	public void startDocument() throws SAXException {
		store = new Store();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue">*/
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
		if (localName.equals("DataLocalization")) {
			final String xLocId = atts.getValue("id");
			// The id attribute is required here: a missing one makes getValue return null, and
			// this equals call throws.
			if (xLocId.equals(localizationId)) {
				inLocalization = true;
			} else {
				inLocalization = false;
			}
		}
		// inActionType is set only inside the matched localization, but any closing tag with this
		// name clears it.
		if (localName.equals(actionTypeTag) && inLocalization) {
			inActionType = true;
		}
		if (localName.equals("Store") && inActionType) {
			final String orderS = atts.getValue("order");
			// order must be present and numeric, or parseInt throws NumberFormatException and the
			// parse fails.
			final int xOrder = Integer.parseInt(orderS);
			if (xOrder == storeOrder) {
				inStore = true;
				store.setOrder(xOrder);
				store.setTitle(atts.getValue("title"));
				store.setDescription(atts.getValue("description"));
				store.setType(atts.getValue("type"));
				store.setOfflineMap(atts.getValue("offlineMap"));

				final String xLatMin = atts.getValue("latMin"), xLonMin = atts.getValue("longMin"), xLatMax = atts.getValue("latMax"), xLonMax = atts
					.getValue("longMax");
				// The bounding box is applied only when all four attributes are present; a partial
				// set leaves all four unset.
				if (xLatMin != null && xLonMin != null && xLatMax != null && xLonMax != null) {
					store.setLatMin(Integer.parseInt(xLatMin));
					store.setLonMin(Integer.parseInt(xLonMin));
					store.setLatMax(Integer.parseInt(xLatMax));
					store.setLonMax(Integer.parseInt(xLonMax));
				}
			} else {
				inStore = false;
			}
		}
		if (localName.equals("Points") && inStore) {
			if (readPoints) {
				if (inStore) {
					inPoints = true;
					points = new ArrayList<PointData>();
				}
			} else {
				if (inStore) {
					// With readPoints false, parsing stops at the matched store's Points element,
					// so the store's attributes are filled but no points are built.
					throw new MySAXTerminationException();
				}
			}
		}

		if (localName.equals("Point") && inPoints) {
			inPoint = true;
			point = new PointData();
			point.setId(atts.getValue("id"));
			point.setTitle(atts.getValue("title"));
			point.setPointType(atts.getValue("type"));
			// lat and lon are required integers, while the x1 to y2 floats below are applied only
			// as a complete set of four.
			point.setLat(Integer.parseInt(atts.getValue("lat")));
			point.setLon(Integer.parseInt(atts.getValue("lon")));
			// A point is navigable unless navigate is "false" in any letter case, so a missing
			// attribute makes it navigable.
			point.setNavigable(!"false".equalsIgnoreCase(atts.getValue("navigate")));

			final String stringX1 = atts.getValue("x1");
			final String stringY1 = atts.getValue("y1");
			final String stringX2 = atts.getValue("x2");
			final String stringY2 = atts.getValue("y2");
			if (stringX1 != null && stringY1 != null && stringX2 != null && stringY2 != null) {
				point.setX1(Float.parseFloat(stringX1));
				point.setY1(Float.parseFloat(stringY1));
				point.setX2(Float.parseFloat(stringX2));
				point.setY2(Float.parseFloat(stringY2));
			}

			point.setBtnImg(atts.getValue("btnImg"));
			point.setAudioFile(atts.getValue("audioFile"));
			point.setVideoFile(atts.getValue("videoFile"));
			point.setThumbImg(atts.getValue("thumbImg"));
		}
		// Text inside a SubPoint is ignored, so only the point's own Text is collected.
		if (localName.equals("Text") && inPoint && !inSubPoint && readTexts) {
			inText = true;
			text = "";
		}
		if (localName.equals("SubPoint")) {
			inSubPoint = true;
		}
	}

	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		if (localName.equals("DataLocalization")) {
			inLocalization = false;
		}
		if (localName.equals(actionTypeTag)) {
			inActionType = false;
		}
		if (localName.equals("Store") && inStore) {
			inStore = false;
			// Closing the matched store ends the parse at once; its points were already attached
			// when Points closed.
			throw new MySAXTerminationException();
		}
		if (localName.equals("Points") && inStore) {
			inPoints = false;
			store.setPoints(points);
		}
		if (localName.equals("Point") && inPoints) {
			inPoint = false;
			// Each point is added on its closing tag, after its Text has been stored.
			points.add(point);
		}
		if (localName.equals("Text") && inPoint && !inSubPoint && readTexts) {
			inText = false;
			text = text.trim();
			int localCharsToRead = charsToRead;
			// With charsToRead 50, a 30-character trimmed text is kept whole because the limit
			// drops to 30, while a 100-character text is cut to its first 50 characters.
			if (charsToRead > 0) {
				if (charsToRead > text.length()) {
					localCharsToRead = text.length();
				}
				point.setText(text.substring(0, localCharsToRead));
			} else {
				point.setText(text);
			}
		}
		if (localName.equals("SubPoint")) {
			inSubPoint = false;
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		String chars = new String(ch, start, length);
		if (inText && inPoint && !inSubPoint && chars.length() > 0) {
			text += chars;
		}
	}
}
