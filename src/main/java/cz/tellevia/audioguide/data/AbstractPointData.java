/*
 * Holds the shared fields of a guide point: texts, media file names, images, integer coordinates
 * and a hit rectangle given by two corners. It moves all of them through an Android Parcel.
 * writeToParcel and readFromParcel must keep exactly the same field order, since a Parcel is read
 * back strictly in sequence. The rectangle helpers derive a center and a scaled copy from the
 * corners.
 */
package cz.tellevia.audioguide.data;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Being abstract, it leaves describeContents and any CREATOR to its subclasses.
 */
public abstract class AbstractPointData implements Parcelable {

	protected String id; // identifikátor místa
	protected String title; // název místa
	protected String audioFile; // název zvukového souboru
	protected String videoFile; // název video souboru
	protected ArrayList<PointMedia> images; // obrázky místa
	protected String info; // doplňující informace k místu
	protected String text; // textový popis místa
	protected String thumbImg; // náhledový obrázek
	protected int lat; // latitude, defaultne 0
	protected int lon; // longitude, defaultne 0
	
	protected boolean navigable;
	/**
	 * The corners x1,y1 and x2,y2 bound the point's hit rectangle.
	 */
	protected float x1;
	protected float y1;
	protected float x2;
	protected float y2;

	public AbstractPointData() {
		super();
		images = new ArrayList<PointMedia>();
	}
	
	public AbstractPointData(Parcel in) {
		// Runs the default constructor first so readTypedList has an empty image list to fill.
		this();
		readFromParcel(in);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}
	
	public void setX1(float value){
		this.x1 = value;
	}
	
	public void setY1(float value){
		this.y1 = value;
	}
	
	public void setX2(float value){
		this.x2 = value;
	}
	
	public void setY2(float value){
		this.y2 = value;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	public String getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;
	}

	public String getThumbImg() {
		return thumbImg;
	}

	public void setThumbImg(String thumbImg) {
		this.thumbImg = thumbImg;
	}

	public ArrayList<PointMedia> getImages() {
		return images;
	}

	public void setImages(ArrayList<PointMedia> images) {
		this.images = images;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
	
	// Only points with known coordinates can be navigated to
	public boolean isNavigable() {
		// Example: a point flagged navigable with lat 0 still reports false.
		return navigable && lat != 0 && lon != 0;
	}

	public void setNavigable(boolean navigable) {
		this.navigable = navigable;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(thumbImg);
		dest.writeString(audioFile);
		dest.writeString(videoFile);
		dest.writeTypedList(images);
		dest.writeString(text);
		dest.writeString(info);
		// The boolean travels as an int, 1 or 0, and is read back as any non-zero value.
		dest.writeInt(navigable ? 1 : 0);
		dest.writeInt(lat);
		dest.writeInt(lon);
		dest.writeFloat(x1);
		dest.writeFloat(y1);
		dest.writeFloat(x2);
		dest.writeFloat(y2);
	}

	/**
	 * Must mirror writeToParcel field by field; any change to one order needs the same change in
	 * the other.
	 */
	protected void readFromParcel(Parcel in) {
		id = in.readString();
		title = in.readString();
		thumbImg = in.readString();
		audioFile = in.readString();
		videoFile = in.readString();
		in.readTypedList(images, PointMedia.CREATOR);
		text = in.readString();
		info = in.readString();
		navigable = in.readInt() != 0;
		lat = in.readInt();
		lon = in.readInt();
		x1 = in.readFloat();
		y1 = in.readFloat();
		x2 = in.readFloat();
		y2 = in.readFloat();
	}
	
	public PointF getHitRectCenter(){
		
		// Midpoint of the corners, e.g. (10,20) and (30,60) give (20,40).
		return new PointF(x1 + ((x2-x1)/2f), y1 + ((y2-y1)/2f));
	}
	
	public RectF getHitRect(int scale){
		// Divides every corner by scale as floats, e.g. scale 2 turns (10,20,30,40) into
		// (5,10,15,20).
		return new RectF(x1/scale,y1/scale,x2/scale,y2/scale);
	}
}
