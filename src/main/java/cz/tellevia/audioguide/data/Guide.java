/*
 * Holds one guide's fields and carries them between Android components as a Parcelable. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so a field added to
 * one must be added to the other at the same place. The copy constructor also carries the last
 * data version and size, which the six-argument constructor leaves at zero. Equality and the hash
 * code use only the id.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One city guide: its name, position (decimal degrees), city, description and the version of its
 * XML data on disk. Two guides are equal when their ids are.
 */
public class Guide implements Parcelable {
	private String name;
	private float lat;
	private float lon;
	private String id;
	private String city;
	private String description;
	/**
	 * Not set by the six-argument constructor, so it stays 0 until setLastDataVersion is called or
	 * a copy or Parcel supplies it.
	 */
	private int lastDataVersion;
	private long lastDataSize;

	/**
	 * Android looks up this field by the name CREATOR to rebuild a Guide from a Parcel.
	 */
	public static final Parcelable.Creator<Guide> CREATOR = new Parcelable.Creator<Guide>() {
		public Guide createFromParcel(Parcel in) {
			return new Guide(in);
		}

		public Guide[] newArray(int size) {
			return new Guide[size];
		}
	};

	public Guide(String name, float lat, float lon, String id, String city, String description) {
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.id = id;
		this.city = city;
		this.description = description;
	}

	/**
	 * Chains to the six-argument constructor, then copies the two data fields that constructor
	 * does not take.
	 */
	public Guide(Guide guide) {
		this(guide.name, guide.lat, guide.lon, guide.id, guide.city, guide.description);
		lastDataVersion = guide.lastDataVersion;
		lastDataSize = guide.lastDataSize;
	}

	/**
	 * Same order as writeToParcel: name, lat, lon, id, city, description, version, size.
	 */
	public Guide(Parcel in) {
		name = in.readString();
		lat = in.readFloat();
		lon = in.readFloat();
		id = in.readString();
		city = in.readString();
		description = in.readString();
		lastDataVersion = in.readInt();
		lastDataSize = in.readLong();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeFloat(lat);
		dest.writeFloat(lon);
		dest.writeString(id);
		dest.writeString(city);
		dest.writeString(description);
		dest.writeInt(lastDataVersion);
		dest.writeLong(lastDataSize);
	}

	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public String getId() {
		return id;
	}

	public String getCity() {
		return city;
	}

	public String getDescription() {
		return description;
	}

	public int getLastDataVersion() {
		return lastDataVersion;
	}

	public void setLastDataVersion(int lastDataVersion) {
		this.lastDataVersion = lastDataVersion;
	}

	public void setLastDataSize(long lastDataSize) {
		this.lastDataSize = lastDataSize;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which keeps this consistent with equals, where two null ids are
		// equal.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false; a subclass of Guide is also
		// compared by id alone.
		if (!(obj instanceof Guide)) {
			return false;
		}
		String otherId = ((Guide) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}
}
