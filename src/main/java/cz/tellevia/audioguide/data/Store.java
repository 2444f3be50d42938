/*
 * Parcelable bean for one store: its order, texts, offline map name, map bounds and PointData
 * list. The Parcel constructor reads the fields in the same order writeToParcel writes them, so
 * the two must change together. The points go through writeTypedList and createTypedArrayList,
 * which builds a new list on each read. A list left null by the default constructor is written as
 * null and read back as null.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A group of points (a store) of the Tour or the Trips, with the offline map that shows them and
 * the map's bounds in microdegrees.
 */
public class Store implements Parcelable {
	private int order;
	private String title;
	private String description;
	private String type;
	private String offlineMap;
	/**
	 * Bounds are ints in microdegrees: 49.195° is stored as 49195000.
	 */
	private int latMin;
	private int lonMin;
	private int latMax;
	private int lonMax;
	/**
	 * Null until setPoints is called or a Parcel supplies the list; unlike Poi's stores, it is not
	 * created up front.
	 */
	private ArrayList<PointData> points;

	public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		public Store createFromParcel(Parcel in) {
			return new Store(in);
		}

		public Store[] newArray(int size) {
			return new Store[size];
		}
	};

	public Store() {
	}

	/**
	 * Order must match writeToParcel: order, title, description, type, offlineMap, the four
	 * bounds, then points.
	 */
	public Store(Parcel in) {
		order = in.readInt();
		title = in.readString();
		description = in.readString();
		type = in.readString();
		offlineMap = in.readString();
		latMin = in.readInt();
		lonMin = in.readInt();
		latMax = in.readInt();
		lonMax = in.readInt();
		// createTypedArrayList returns a new list, or null when a null list was written.
		points = in.createTypedArrayList(PointData.CREATOR);
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(order);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(offlineMap);
		dest.writeInt(latMin);
		dest.writeInt(lonMin);
		dest.writeInt(latMax);
		dest.writeInt(lonMax);
		dest.writeTypedList(points);
	}

	public int describeContents() {
		return 0;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOfflineMap() {
		return offlineMap;
	}

	public void setOfflineMap(String offlineMap) {
		this.offlineMap = offlineMap;
	}

	public int getLatMin() {
		return latMin;
	}

	public void setLatMin(int latMin) {
		this.latMin = latMin;
	}

	public int getLonMin() {
		return lonMin;
	}

	public void setLonMin(int lonMin) {
		this.lonMin = lonMin;
	}

	public int getLatMax() {
		return latMax;
	}

	public void setLatMax(int latMax) {
		this.latMax = latMax;
	}

	public int getLonMax() {
		return lonMax;
	}

	public void setLonMax(int lonMax) {
		this.lonMax = lonMax;
	}

	/**
	 * Returns the live list, or null when none was set.
	 */
	public ArrayList<PointData> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<PointData> points) {
		this.points = points;
	}
}
