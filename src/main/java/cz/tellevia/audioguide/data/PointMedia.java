/*
 * Holds the file name of one image attached to a point or sub-point and passes it through a
 * Parcel; the Parcel constructor reads back the single string that writeToParcel writes, so the
 * two must change together.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PointMedia implements Parcelable {
	private String fileName;
	
	public static final Parcelable.Creator<PointMedia> CREATOR = new Parcelable.Creator<PointMedia>() {
        public PointMedia createFromParcel(Parcel in) {
            return new PointMedia(in);
        }

        public PointMedia[] newArray(int size) {
            return new PointMedia[size];
        }
    };
    
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public PointMedia() {}
	
	public PointMedia(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(fileName);
    }

    private void readFromParcel(Parcel in) {
    	fileName = in.readString(); 
    }
}
