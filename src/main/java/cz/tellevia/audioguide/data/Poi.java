/*
 * Parcelable bean for one Tour or Trips entry. The Parcel constructor reads id, type, file size
 * and stores in the order writeToParcel writes them. The file size goes through writeValue and
 * readValue, so a null size survives the round trip.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The Tour or the Trips of one localization: its data file id, type, the size of its data file and
 * its stores.
 */
public class Poi implements Parcelable {
	private String id;
	private String type;
	/**
	 * Boxed so it can stay null; a plain writeLong could not carry that.
	 */
	private Long fileSize;
	/**
	 * Starts empty, so a new Poi never returns null from getStores, and the Parcel constructor has
	 * a list for readTypedList to fill.
	 */
	private ArrayList<Store> stores = new ArrayList<Store>();

	public static final Parcelable.Creator<Poi> CREATOR = new Parcelable.Creator<Poi>() {
		public Poi createFromParcel(Parcel in) {
			return new Poi(in);
		}

		public Poi[] newArray(int size) {
			return new Poi[size];
		}
	};

	public Poi() {
	}

	public Poi(Parcel in) {
		id = in.readString();
		type = in.readString();
		fileSize = (Long) in.readValue(Long.class.getClassLoader());
		// Fills the existing stores list in place rather than creating a new one.
		in.readTypedList(stores, Store.CREATOR);
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeValue(fileSize);
		dest.writeTypedList(stores);
	}

	public int describeContents() {
		return 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Returns the live list, so a caller that adds stores changes this Poi.
	 */
	public ArrayList<Store> getStores() {
		return stores;
	}
}
