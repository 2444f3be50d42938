/*
 * Top-level parcelable record: an id with lists of action and data localizations. They are written
 * to and read from a Parcel in that fixed order.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Data implements Parcelable {
	private String id;	
	private ArrayList<ActionLocalization> actionLocalizations;
	private ArrayList<DataLocalization> dataLocalizations;

	public String getId(){
		return id;
	}
	
	public void setId(String value){
		this.id = value;
	}
	
	public ArrayList<ActionLocalization> getActionLocalizations(){
		return this.actionLocalizations;
	}
	
	public void setActionLocalizations(ArrayList<ActionLocalization> value){
		this.actionLocalizations = value;
	}
	
	public ArrayList<DataLocalization> getDataLocalizations(){
		return this.dataLocalizations;
	}
	
	public void setDataLocalizations(ArrayList<DataLocalization> value){
		this.dataLocalizations = value;
	}
	

	public int describeContents() {
        return 0;
    }

    /**
     * Leaves both lists null until they are set.
     */
    public Data() {
    	super();
    }

    public Data(Parcel in) {
    	// Both lists are created before reading because readTypedList fills existing lists.
    	actionLocalizations = new ArrayList<ActionLocalization>();
    	dataLocalizations = new ArrayList<DataLocalization>();
    	
        readFromParcel(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
    	
    	dest.writeString(id);
    	dest.writeTypedList(actionLocalizations);
	    dest.writeTypedList(dataLocalizations);
    }

    /**
     * Reads id, then action localizations, then data localizations, matching writeToParcel;
     * swapping two lines here would misread the Parcel.
     */
    private void readFromParcel(Parcel in) {
    	id = in.readString();
    	in.readTypedList(actionLocalizations, ActionLocalization.CREATOR);
    	in.readTypedList(dataLocalizations, DataLocalization.CREATOR);
    }
    
    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        public Data[] newArray(int size) {

            return new Data[size];
        }
    };
}
