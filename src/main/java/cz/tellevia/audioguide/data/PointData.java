/*
 * Carries one guide point with its type, button image and sub-points, and lets it pass between
 * Android components as a Parcelable; the fields shared with other points are written and read by
 * AbstractPointData.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PointData extends AbstractPointData implements Parcelable {
	private String pointType;
	private String btnImg;
	private ArrayList<SubPoint> subPoints;

	public static final Parcelable.Creator<PointData> CREATOR = new Parcelable.Creator<PointData>() {
        public PointData createFromParcel(Parcel in) {
            return new PointData(in);
        }

        public PointData[] newArray(int size) {
            return new PointData[size];
        }
    };

    public PointData() {
		this.subPoints = new ArrayList<SubPoint>();
    }

    /**
     * subPoints must exist before readFromParcel, because readTypedList fills the given list
     * rather than returning a new one.
     */
    public PointData(Parcel in) {
    	this.subPoints = new ArrayList<SubPoint>();
        readFromParcel(in);
    }

    /**
     * The write order here, superclass fields first, must match readFromParcel exactly, or fields
     * are read into the wrong slots.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeString(pointType);
    	dest.writeString(btnImg);
    	dest.writeTypedList(subPoints);
    }

    @Override
    protected void readFromParcel(Parcel in) {
    	super.readFromParcel(in);
    	pointType = in.readString();
    	btnImg = in.readString();
    	in.readTypedList(subPoints, SubPoint.CREATOR);
    }

	public int describeContents() {
		return 0;
	}

    public String getPointType() {
		return pointType;
	}

	public void setPointType(String pointType) {
		this.pointType = pointType;
	}

	public String getBtnImg() {
		return btnImg;
	}

	public void setBtnImg(String btnImg) {
		this.btnImg = btnImg;
	}

	public ArrayList<SubPoint> getSubPoints() {
		return subPoints;
	}

	public void setSubPoints(ArrayList<SubPoint> subPoints) {
		this.subPoints = subPoints;
	}

	/**
	 * Returns the point id, so anything that prints the object shows its id.
	 */
	@Override
	public String toString() {
		return this.id;
	}
}
