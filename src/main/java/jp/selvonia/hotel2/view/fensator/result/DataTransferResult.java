/*
 * Parcelable result holding an id string and a key string. writeToParcel and the Parcel
 * constructor, which CREATOR calls, must agree on the order id then key.
 */
package jp.selvonia.hotel2.view.fensator.result;

import android.os.Parcel;
import android.os.Parcelable;

import fensator.webview.entity.Result;

public class DataTransferResult implements Result {

    private String id;
    private String key;

    public DataTransferResult() {
        // NOP
    }

    public DataTransferResult(String id, String key) {
        this.id = id;
        this.key = key;
    }

    /**
     * Reads id before key, matching writeToParcel; reversing either side swaps the two values
     * after a round trip.
     */
    public DataTransferResult(Parcel in) {
        id = in.readString();
        key = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
    }

    public static final Parcelable.Creator<DataTransferResult> CREATOR = new Parcelable.Creator<DataTransferResult>() {
        public DataTransferResult createFromParcel(Parcel in) {
            return new DataTransferResult(in);
        }

        public DataTransferResult[] newArray(int size) {
            return new DataTransferResult[size];
        }
    };
}
