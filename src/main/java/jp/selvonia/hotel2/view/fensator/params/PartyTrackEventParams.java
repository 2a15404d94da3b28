/*
 * Parcelable parameter holder with a single int id. writeToParcel writes it and the Parcel
 * constructor, which CREATOR calls, reads it back.
 */
package jp.selvonia.hotel2.view.fensator.params;

import android.os.Parcel;
import android.os.Parcelable;

import fensator.webview.entity.Params;

public class PartyTrackEventParams implements Params {

    private int id;

    public PartyTrackEventParams() {
        // NOP
    }

    public PartyTrackEventParams(int id) {
        this.id = id;
    }

    /**
     * Reads the one int that writeToParcel writes; an instance made with the no-argument
     * constructor carries id 0.
     */
    public PartyTrackEventParams(Parcel in) {
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<PartyTrackEventParams> CREATOR = new Parcelable.Creator<PartyTrackEventParams>() {
        public PartyTrackEventParams createFromParcel(Parcel in) {
            return new PartyTrackEventParams(in);
        }

        public PartyTrackEventParams[] newArray(int size) {
            return new PartyTrackEventParams[size];
        }
    };
}
