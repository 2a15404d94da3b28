/*
 * Parcelable parameter holder for a music-play request, with an audio id, a loop flag kept as text
 * and an action string. The Parcel constructor and writeToParcel must handle the three strings in
 * the same order, and CREATOR rebuilds instances through that constructor.
 */
package jp.selvonia.hotel2.view.fensator.params;

import android.os.Parcel;
import android.os.Parcelable;

import fensator.webview.entity.Params;

public class MusicPlayParams implements Params {

    private String audioId;
    private String loop;
    private String action;

    public MusicPlayParams() {
        // NOP
    }

    public MusicPlayParams(String audioId, String loop, String action) {
        this.audioId = audioId;
        this.loop = loop;
        this.action = action;
    }

    /**
     * Reads audioId, loop and action in the order writeToParcel writes them; changing one order
     * without the other swaps the values between fields.
     */
    public MusicPlayParams(Parcel in) {
        audioId = in.readString();
        loop = in.readString();
        action = in.readString();
    }

    public String getAudioId() {
        return audioId;
    }

    /**
     * True only when the stored text is "true" in any letter case, such as "TRUE"; null, "1" or
     * "yes" give false.
     */
    public boolean getLoop() {
        return "true".equalsIgnoreCase(loop);
    }

    public String getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(audioId);
        dest.writeString(loop);
        dest.writeString(action);
    }

    public static final Parcelable.Creator<MusicPlayParams> CREATOR = new Parcelable.Creator<MusicPlayParams>() {
        public MusicPlayParams createFromParcel(Parcel in) {
            return new MusicPlayParams(in);
        }

        public MusicPlayParams[] newArray(int size) {
            return new MusicPlayParams[size];
        }
    };
}
