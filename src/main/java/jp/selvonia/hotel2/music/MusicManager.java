/*
 * Plays music from a Track on a single MediaPlayer that checkMediaPlayer creates on first need.
 * The constructor also sets the player's volume and the completion listener that handles looping.
 * play loads and prepares the track synchronously, starts it from the beginning and keeps the
 * given Loop for the listener. isLoaded and isPaused are tracked here rather than read from the
 * player, and several calls log player exceptions instead of throwing them.
 */
package jp.selvonia.hotel2.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.selvonia.hotel2.util.LogUtil;

public class MusicManager {

    private MediaPlayer mediaPlayer = null;
    /**
     * The default is no looping, so a track ends normally until play supplies another Loop.
     */
    private Loop loop = new Loop(false, 0);
    private boolean isLoaded = false;
    private boolean isPaused = false;

    public MusicManager(final Context context) {
        checkMediaPlayer();
        setDefaultVolume(context);
        setDefaultListener();
    }

    public void destroy() {
        isPaused = false;
        isLoaded = false;
        loop = new Loop(false, 0);
        if(mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                LogUtil.e("MusicManager", "destroy: Error " + e.getMessage());
            }
            mediaPlayer = null;
        }
    }

    public void unloadMusic() {
        stop();
        isLoaded = false;
    }

    public boolean isTrackLoaded() {
        return isLoaded;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isPlaying() {
        checkMediaPlayer();
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (Exception e) {}
        return isPlaying;
    }

    public void play(final Track track, final Loop loop) {
        checkMediaPlayer();
        // Pausing first halts the current track. If track or loop is null nothing else happens:
        // the player stays paused and isPaused is unchanged.
        mediaPlayer.pause();
        if(loop != null && track != null) {
            if (!loadTrack(track)) {
                LogUtil.e("MusicManager", "play: Error at load file " + track.getFilePath());
            } else {
                this.loop = loop;
                try {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    isPaused = false;
                } catch (Exception e) {
                    LogUtil.e("MusicManager", "play: Error " + e.getMessage());
                }
            }
        }
    }

    public void pause() {
        checkMediaPlayer();
        try {
            mediaPlayer.pause();
            isPaused = true;
        } catch (Exception e) {
            LogUtil.e("MusicManager", "pause: Error " + e.getMessage());
        }
    }

    public void resume() {
        checkMediaPlayer();
        try {
            mediaPlayer.start();
            isPaused = false;
        } catch (Exception e) {
            LogUtil.e("MusicManager", "resume: Error " + e.getMessage());
        }
    }

    public void stop() {
        checkMediaPlayer();
        try {
            // Uses pause rather than MediaPlayer.stop, so the player stays prepared and can be
            // started again without preparing. isPaused is set to false so that stopped and paused
            // can be told apart.
            mediaPlayer.pause();
            isPaused = false;
        } catch (Exception e) {
            LogUtil.e("MusicManager", "stop: Error " + e.getMessage());
        }
    }

    private boolean loadTrack(final Track input) {
        try {
            if(!input.load()) {
                return false;
            }
            // Cleared before reset, so a failure anywhere below leaves the track marked as not
            // loaded.
            isLoaded = false;
            mediaPlayer.reset();
            if (input instanceof FileTrack) {
                try {
                    // Only FileTrack sources are set. The retry resets once more when the player
                    // rejects setDataSource in its current state.
                    mediaPlayer.setDataSource(((FileTrack) input).getFileDescriptor(), input.getOffset(), input.getLength());
                } catch (IllegalStateException ise) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(((FileTrack) input).getFileDescriptor(), input.getOffset(), input.getLength());
                }
            }

            mediaPlayer.prepare();
            isLoaded = true;
            // The player keeps its own reference to the descriptor after setDataSource, so the
            // track's descriptor can be closed once prepare has returned.
            input.close();
            return true;

        } catch (final Exception e) {
            LogUtil.e("MusicManager", "loadTrack: Error loading file from assets [" + input.getFilePath() + "]. Error [" + e.getMessage() + "]");
            try {
                input.close();
                return false;
            }
            catch(final Exception e2) {
                LogUtil.e("MusicManager", "loadTrack: Error loading file from assets [" + input.getFilePath() + "]. Error [" + e2.getMessage() + "]");
                return false;
            }
        }
    }

    private void setDefaultListener() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // loopPosition is in milliseconds. With duration 90000 and loopPosition 12000 the
                // player seeks to 12000 and starts again; a position at or past the duration lets
                // the track end.
                if (loop.isMakeLoop() && mediaPlayer.getDuration() > loop.getLoopPosition()) {
                    mediaPlayer.seekTo(loop.getLoopPosition());
                    mediaPlayer.start();
                }
            }
        });
    }

    private void setDefaultVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Matches the player's gain to the current music stream level: a volume of 6 out of a
        // maximum of 15 gives 0.4 on both channels.
        float percent = (volume / maxVolume);

        mediaPlayer.setVolume(percent, percent);
    }

    private void checkMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

}
