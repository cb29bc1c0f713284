// Stand-in for ijkplayer (tv.danmaku.ijk.media.player), which no registry here serves: a source the
// player pulls media bytes from by absolute position.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer at offset; returns the count, or -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /** The total length, or -1 when unknown. */
    long getSize() throws IOException;

    void close() throws IOException;
}
