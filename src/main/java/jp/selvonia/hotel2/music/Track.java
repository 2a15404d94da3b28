/*
 * A loadable audio source that MusicManager prepares and then closes.
 */
package jp.selvonia.hotel2.music;

public interface Track {
    boolean load();
    long getOffset();
    long getLength();
    String getFilePath();
    void close();
}
