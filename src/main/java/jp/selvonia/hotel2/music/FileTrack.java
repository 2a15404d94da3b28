/*
 * Opens a file from the app's assets as an AssetFileDescriptor and exposes its descriptor, start
 * offset and length, which MusicManager hands to MediaPlayer. load must succeed before the getters
 * return real values; before that they give null and 0.
 */
package jp.selvonia.hotel2.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

import jp.selvonia.hotel2.util.LogUtil;

public class FileTrack implements Track {
    private final String filePath;
    private final Context context;
    private AssetFileDescriptor assetFileDescriptor = null;

    public FileTrack(final Context context, final String filePath) {
        this.filePath = filePath;
        this.context = context;
    }

    public FileDescriptor getFileDescriptor() {
        return (assetFileDescriptor == null) ? null : assetFileDescriptor.getFileDescriptor();
    }

    public long getOffset() {
        return (assetFileDescriptor == null) ? 0 : assetFileDescriptor.getStartOffset();
    }

    public long getLength() {
        return (assetFileDescriptor == null) ? 0 : assetFileDescriptor.getLength();
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean load() {
        try {
            // A second load closes the descriptor from the previous one before reopening, so only
            // one is held at a time.
            if(assetFileDescriptor != null) {
                assetFileDescriptor.close();
            }

            // openFd works only for assets stored uncompressed; a failure lands in the catch and
            // load returns false.
            assetFileDescriptor = context.getAssets().openFd(filePath);
            return true;
        }
        catch(final Exception ex) {
            LogUtil.e("FileTrack", "Error loading file from assets [" + filePath + "]. Error [" + ex.getMessage() + "]");
            return false;
        }
    }

    public void close() {
        try {
            assetFileDescriptor.close();
        }
        catch(final Exception e) {
            LogUtil.e("FileTrack", "File Close Error");
        }
    }
}
