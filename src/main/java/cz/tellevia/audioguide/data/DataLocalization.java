package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data of a guide in one language: the Tour and, where the guide has them, the Trips.
 */
public class DataLocalization implements Parcelable {
	private String id;
	private String languageName;
	private Poi tour;
	private Poi trips;

	public static final Parcelable.Creator<DataLocalization> CREATOR = new Parcelable.Creator<DataLocalization>() {
		public DataLocalization createFromParcel(Parcel in) {
			return new DataLocalization(in);
		}

		public DataLocalization[] newArray(int size) {
			return new DataLocalization[size];
		}
	};

	public DataLocalization() {
	}

	public DataLocalization(Parcel in) {
		id = in.readString();
		languageName = in.readString();
		tour = in.readParcelable(Poi.class.getClassLoader());
		trips = in.readParcelable(Poi.class.getClassLoader());
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(languageName);
		dest.writeParcelable(tour, flags);
		dest.writeParcelable(trips, flags);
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

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public Poi getTour() {
		return tour;
	}

	public void setTour(Poi tour) {
		this.tour = tour;
	}

	public Poi getTrips() {
		return trips;
	}

	public void setTrips(Poi trips) {
		this.trips = trips;
	}
}
