/*
 * Finds one point in a guide XML and builds a PointData for it during a SAX parse. Nested flags
 * narrow the search step by step: the DataLocalization with the given id, inside it the element
 * named by actionTypeTag, the Store with the given order, its Points, and the Point with the given
 * id. Within that point, start tags create objects from attributes, characters collects text, and
 * end tags trim it and attach text, info, images and sub-points. When the matched Point closes,
 * the parse is stopped by throwing MySAXTerminationException, and getData returns the result, or
 * null if no point matched.
 */
package cz.tellevia.audioguide.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointHandler extends DefaultHandler  {
	// stavy parseru
	private boolean inPoints;
	private boolean inPoint;
	private boolean inPointText;
	private boolean inInfo;
	private boolean inSubPoint;
	private boolean inSubPointText;
	private boolean inSubPointInfoText;
	private boolean inImages;
	private boolean inSubPointImages;
	private boolean inLocalization;
	private boolean inActionType;
	private boolean inStore;
	
	// parametry parseru
	private String localizationId = null;
	private String actionTypeTag = null;
	private int storeOrder = 0;
	private String pointId = null;
	/**
	 * Maximum length of each sub-point text; zero or less keeps the whole text.
	 */
	private int charsToRead = -1;
	
	// data
	private PointData point = null;
	private ArrayList<PointMedia> images = null;
	private PointMedia image = null;
	private String pointText = null;
	private String infoText = "";
	
	private ArrayList<SubPoint> subPoints = null;
	private SubPoint subPoint = null;
	private String subPointText = "";
	private String subPointInfoText = "";
	private ArrayList<PointMedia> subPointImages = null;
	private PointMedia subPointImage = null;
	
	public PointHandler(String localizationId, String actionTypeTag, int storeOrder, String pointId, int charsToRead)
	{
		this.localizationId = localizationId;
		this.actionTypeTag = actionTypeTag;
		this.storeOrder = storeOrder;
		this.pointId = pointId;
		this.charsToRead = charsToRead;
	}
	
	/**
	 * Only filled once the Point start tag has matched; read it after the parse, including after
	 * the termination exception.
	 */
	public PointData getData() 
	{
		return point; 
	}
	
	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("DataLocalization")) {
			String xLocId = atts.getValue("id");
			// Each DataLocalization start decides the flag again, so only the one with the
			// matching id lets the search go deeper.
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
			// A Store under the right action tag must carry a numeric order attribute; a store
			// whose order does not match clears inStore, so its Points are skipped.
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
				
				this.point = new PointData();
				this.point.setId(xPointDataId);
				this.point.setTitle(atts.getValue("title"));
				this.point.setPointType(atts.getValue("type"));
				// lat and lon are parsed as whole numbers, the values PointOverlay passes to
				// GeoPoint.
				this.point.setLat(Integer.parseInt(atts.getValue("lat")));
				this.point.setLon(Integer.parseInt(atts.getValue("lon")));
				// Navigable unless the attribute says false in any letter case; a missing
				// attribute gives null, which does not equal "false", so the point stays
				// navigable.
				this.point.setNavigable(!"false".equalsIgnoreCase(atts.getValue("navigate")));
				
				String stringX1 = atts.getValue("x1");
				String stringY1 = atts.getValue("y1");
				String stringX2 = atts.getValue("x2");
				String stringY2 = atts.getValue("y2");
				// The four bounds are set only when all of them are present; otherwise the point
				// keeps its defaults.
				if (stringX1 != null && stringY1 != null && stringX2 != null && stringY2 != null) {
						this.point.setX1(Float.parseFloat(stringX1));
						this.point.setY1(Float.parseFloat(stringY1));
						this.point.setX2(Float.parseFloat(stringX2));
						this.point.setY2(Float.parseFloat(stringY2));
				}
				
				this.point.setBtnImg(atts.getValue("btnImg"));
				this.point.setAudioFile(atts.getValue("audioFile"));
				this.point.setVideoFile(atts.getValue("videoFile"));
				this.point.setThumbImg(atts.getValue("thumbImg"));
					
				// A fresh sub-point list for the matched point; it is attached to the point only
				// at the Point end tag.
				this.subPoints = new ArrayList<SubPoint>();
			}
		}
		
		// Point-level Text, Info and Images count only outside a SubPoint, since sub-points use
		// the same tag names.
		if (localName.equals("Text") && this.inPoint && !this.inSubPoint) {
			this.inPointText = true;
			this.pointText = "";
		}
		
		if (localName.equals("Info") && this.inPoint && !this.inSubPoint) {
			this.inInfo = true;
			this.infoText = "";
		}
		
		if (localName.equals("Images") && this.inPoint && !this.inSubPoint) {
			this.inImages = true;
			this.images = new ArrayList<PointMedia>();
		}
		if (localName.equals("Image") && this.inImages && !this.inSubPoint) {
			this.image = new PointMedia();
			this.image.setFileName(atts.getValue("file"));
		}
		// Sub-point fields come from attributes; its text, info and images are filled by nested
		// tags, and the sub-point joins the list at its end tag.
		if (localName.equals("SubPoint") && this.inPoint) {
			this.inSubPoint = true;
			
			this.subPoint = new SubPoint();
			this.subPoint.setId(atts.getValue("id"));
			this.subPoint.setTitle(atts.getValue("title"));
			this.subPoint.setAudioFile(atts.getValue("audioFile"));
			this.subPoint.setVideoFile(atts.getValue("videoFile"));
			this.subPoint.setThumbImg(atts.getValue("thumbImg"));
			this.subPoint.setNavigable(!"false".equalsIgnoreCase(atts.getValue("navigate")));
		}
		
		if (localName.equals("Text") && this.inSubPoint) {
			this.inSubPointText = true;
			this.subPointText = "";
		}
		
		if (localName.equals("Info") && this.inSubPoint) {
			this.inSubPointInfoText = true;
			this.subPointInfoText = "";
		}
		
		if (localName.equals("Images") && this.inSubPoint) {
			this.inSubPointImages = true;
			this.subPointImages = new ArrayList<PointMedia>();
		}
		if (localName.equals("Image") && this.inSubPointImages) {
			this.subPointImage = new PointMedia();
			this.subPointImage.setFileName(atts.getValue("file"));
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
		if (localName.equals("Points") && this.inStore) {
			this.inPoints = false;
		}
		// Throwing here ends the SAX parse once the wanted point is complete, so the rest of the
		// document is not read.
		if (localName.equals("Point") && this.inPoint) {
			this.inPoint = false;
			this.point.setSubPoints(this.subPoints);
			throw new MySAXTerminationException();
		}
		
		if (localName.equals("Text") && this.inPoint && !this.inSubPoint) {
			this.inPointText = false;
			// Only a single space is stored as the point's text, and only when the collected text
			// is not blank; an empty or whitespace-only text leaves the point's text unset.
			if (this.pointText.trim().length() > 0) {
				this.point.setText(" ");
			}
		}
		if (localName.equals("Info") && this.inPoint && !this.inSubPoint) {
			this.inInfo = false;
			this.point.setInfo(this.infoText.trim());
		}
		if (localName.equals("Images") && this.inPoint && !this.inSubPoint) {
			this.inImages = false;
			this.point.setImages(this.images);
		}
		if (localName.equals("Image") && this.inImages && !this.inSubPoint) {
			this.images.add(this.image);
		}
		
		if (localName.equals("SubPoint") && this.inPoint) {
			this.inSubPoint = false;
			this.subPoints.add(this.subPoint);
		}
		
		if (localName.equals("Text") && this.inSubPoint) {
			this.inSubPointText = false;
			this.subPointText = this.subPointText.trim();
			
			// The trimmed text is cut to charsToRead characters, e.g. a limit of 50 keeps all of a
			// 30-character text and the first 50 of a 120-character one.
			if (this.charsToRead > 0) {
				int charsCount = this.charsToRead;
				if (charsCount > this.subPointText.length()) {
					charsCount = this.subPointText.length();
				}
				// vytahnout jen uvedene znaky
				this.subPoint.setText(this.subPointText.substring(0, charsCount));
			} else {
				this.subPoint.setText(this.subPointText);
			}
		}
		if (localName.equals("Info") && this.inSubPoint) {
			this.inSubPointInfoText = false;
			this.subPoint.setInfo(this.subPointInfoText.trim());
		}
		if (localName.equals("Images") && this.inSubPoint) {
			this.inSubPointImages = false;
			this.subPoint.setImages(this.subPointImages);
		}
		if (localName.equals("Image") && this.inSubPointImages) {
			this.subPointImages.add(this.subPointImage);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		String chars = new String(ch, start, length);
		// Chunks are appended as they come, so the spaces between them stay; each text is trimmed
		// as a whole at its end tag.
		if (this.inPointText && this.inPoint && !this.inSubPoint && chars.length() > 0) {
			this.pointText += chars;
		}
		if (this.inInfo && this.inPoint && !this.inSubPoint && chars.length() > 0) {
			this.infoText += chars;
		}
		if (this.inSubPointText && this.inSubPoint && chars.length() > 0) {
			this.subPointText += chars;
		}
		if (this.inSubPointInfoText && this.inSubPoint && chars.length() > 0) {
			this.subPointInfoText += chars;
		}
	}
}
