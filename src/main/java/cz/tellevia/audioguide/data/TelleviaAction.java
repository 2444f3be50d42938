/*
 * Parcelable action with an id, a title and an icon string. They are written to and read from a
 * Parcel as three strings in that order.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TelleviaAction implements Parcelable {

	private String id;	
	private String title;
	private String iconString;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}
	
	public String getIconString(){
		return iconString;
	}
	
	public void setIconString(String value) {
		this.iconString = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}
	
	public int describeContents() {
        return 0;
    }

    public TelleviaAction() {
    	super();
    }

    public TelleviaAction(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(id);
    	dest.writeString(title);
    	dest.writeString(iconString);
    }

    /**
     * Must read id, title and iconString in exactly the order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
    	id = in.readString();
    	title = in.readString();
    	iconString = in.readString();
    }
    
    /**
     * Used by readTypedList in ActionLocalization to rebuild each action of its list.
     */
    public static final Parcelable.Creator<TelleviaAction> CREATOR = new Parcelable.Creator<TelleviaAction>() {
        public TelleviaAction createFromParcel(Parcel in) {
            return new TelleviaAction(in);
        }

        public TelleviaAction[] newArray(int size) {

            return new TelleviaAction[size];
        }
    };
}
