/*
 * Parcelable result holding a screen width and height as strings. writeToParcel and the Parcel
 * constructor, which CREATOR calls, must agree on the order width then height.
 */
package jp.selvonia.hotel2.view.fensator.result;

import android.os.Parcel;
import android.os.Parcelable;

import fensator.webview.entity.Result;

public class ScreenSizeResult implements Result {

    /**
     * Both sizes are kept as text, so callers parse them if they need numbers.
     */
    private String width;
    private String height;

    public ScreenSizeResult() {
        // NOP
    }

    public ScreenSizeResult(String width, String height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads width before height, matching writeToParcel; reversing either side swaps the two
     * values.
     */
    public ScreenSizeResult(Parcel in) {
        width = in.readString();
        height = in.readString();
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(width);
        dest.writeString(height);
    }

    public static final Parcelable.Creator<ScreenSizeResult> CREATOR = new Parcelable.Creator<ScreenSizeResult>() {
        public ScreenSizeResult createFromParcel(Parcel in) {
            return new ScreenSizeResult(in);
        }

        public ScreenSizeResult[] newArray(int size) {
            return new ScreenSizeResult[size];
        }
    };
}
