/*
 * Parcelable result holding a single idfa string. writeToParcel writes it and the Parcel
 * constructor, which CREATOR calls, reads it back.
 */
package jp.selvonia.hotel2.view.fensator.result;

import android.os.Parcel;
import android.os.Parcelable;

import fensator.webview.entity.Result;

public class IdfaFinderResult implements Result {

    private String idfa;

    public IdfaFinderResult() {
        // NOP
    }

    public IdfaFinderResult(String idfa) {
        this.idfa = idfa;
    }

    /**
     * Reads the one string that writeToParcel writes; it is null for an instance made with the
     * no-argument constructor.
     */
    public IdfaFinderResult(Parcel in) {
        idfa = in.readString();
    }

    public String getIdfa() {
        return idfa;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idfa);
    }

    public static final Parcelable.Creator<IdfaFinderResult> CREATOR = new Parcelable.Creator<IdfaFinderResult>() {
        public IdfaFinderResult createFromParcel(Parcel in) {
            return new IdfaFinderResult(in);
        }

        public IdfaFinderResult[] newArray(int size) {
            return new IdfaFinderResult[size];
        }
    };
}
