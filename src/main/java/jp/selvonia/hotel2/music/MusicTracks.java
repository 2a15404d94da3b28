/*
 * Builds a FileTrack for a music file by looking up its name among the files in the assets music
 * folder.
 */
package jp.selvonia.hotel2.music;

import android.content.Context;

import java.io.IOException;

import jp.selvonia.hotel2.util.LogUtil;

public class MusicTracks {

    private static final String TAG = MusicTracks.class.getSimpleName();
    private static final String MUSIC_FOLDER = "music";

    public static Track getTrack(final Context context, final String fileName) {
        String filePath = getAssetFilePathFromFileName(context, fileName);
        LogUtil.d(TAG, "getTrack. filePath=" + filePath);
        return new FileTrack(context, filePath);
    }

    private static String getAssetFilePathFromFileName(final Context context, final String fileName) {
        String path = null;

        String[] musicFiles = listAssetFiles(context, MUSIC_FOLDER);
        if(musicFiles != null) {
            for (String file : musicFiles) {
                // The match ignores case and keeps the asset's own spelling, e.g. "Theme.MP3"
                // finds "theme.mp3" and gives "music/theme.mp3". With no match, or when listing
                // fails, the path stays null and getTrack still returns a track for it.
                if (file.equalsIgnoreCase(fileName)) {
                    path = MUSIC_FOLDER + "/" + file;
                    break;
                }
            }
        }
        return path;
    }

    private static String[] listAssetFiles(final Context context, final String path) {

        String [] list;
        try {
            list = context.getAssets().list(path);
        } catch (IOException e) {
            return null;
        }

        return list;
    }

}
