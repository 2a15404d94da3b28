/*
 * Pairs a flag that turns looping on with the position to jump back to, which MusicManager passes
 * to MediaPlayer.seekTo in milliseconds after each completion.
 */
package jp.selvonia.hotel2.music;

public class Loop {

    private boolean makeLoop = false;
    private int loopPosition = 0;

    public Loop(boolean makeLoop, int loopPosition) {
        this.makeLoop = makeLoop;
        this.loopPosition = loopPosition;
    }

    public boolean isMakeLoop() {
        return makeLoop;
    }

    public void setMakeLoop(boolean makeLoop) {
        this.makeLoop = makeLoop;
    }

    public int getLoopPosition() {
        return loopPosition;
    }

    public void setLoopPosition(int loopPosition) {
        this.loopPosition = loopPosition;
    }
}
