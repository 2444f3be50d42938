package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Special sub point - more detailed point on some source point. Never navigable.
 *
 */
public class SubPoint extends AbstractPointData {

	public static final Parcelable.Creator<SubPoint> CREATOR = new Parcelable.Creator<SubPoint>() {
		@Override
		public SubPoint createFromParcel(final Parcel in) {
			return new SubPoint(in);
		}

		@Override
		public SubPoint[] newArray(final int size) {
			return new SubPoint[size];
		}
	};

	// parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	public SubPoint() {
		super();
	}

	public SubPoint(final Parcel in) {
		super(in);
	}

	/**
	 * Overrides any navigable state kept by the base class, so a sub point is never navigable,
	 * whatever was parcelled or set.
	 */
	@Override
	public boolean isNavigable() {
		return false;
	}

}
