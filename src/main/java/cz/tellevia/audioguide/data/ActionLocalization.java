/*
 * Pairs an id with a list of actions and flattens both into a Parcel, id first and then the typed
 * list. CREATOR rebuilds an instance by reading them back in the same order.
 */
package cz.tellevia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActionLocalization implements Parcelable{
	

	private String id;	
	public List<TelleviaAction> telleviaActions;
	
	public String getId(){
		return id;
	}
	
	public void setId(String value){
		this.id = value;
	}
	
	public List<TelleviaAction> getTelleviaActions(){
		return this.telleviaActions;
	}
	
	public void setTelleviaActions(List<TelleviaAction> value){
		this.telleviaActions = value;
	}
	
	public int describeContents() {
        return 0;
    }

    /**
     * Leaves telleviaActions null until it is set.
     */
    public ActionLocalization() {
    	super();
    }

    public ActionLocalization(Parcel in) {
    	// The list is created before reading because readTypedList fills an existing list.
    	telleviaActions = new ArrayList<TelleviaAction>();
        readFromParcel(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
    	
    	dest.writeString(id);
    	dest.writeTypedList(telleviaActions);
	    
    }

    /**
     * Reads in the same order writeToParcel writes: id, then the actions.
     */
    private void readFromParcel(Parcel in) {
    	id = in.readString();
    	in.readTypedList(telleviaActions, TelleviaAction.CREATOR);
    }
    
    public static final Parcelable.Creator<ActionLocalization> CREATOR = new Parcelable.Creator<ActionLocalization>() {
        public ActionLocalization createFromParcel(Parcel in) {
            return new ActionLocalization(in);
        }

        public ActionLocalization[] newArray(int size) {

            return new ActionLocalization[size];
        }
    };
}
