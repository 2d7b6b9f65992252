/*
 * Splits a message into pieces short enough for one Android log line and writes each piece under
 * the same tag, at the priority picked by level; an empty message produces no pieces and logs
 * nothing.
 */
package im.crisp.client.internal.util;

import android.util.Log;

import java.util.ArrayList;

public final class ChunkedLogger {

    private static final int BUFFER_LIMIT = 4068;
    private static final int MAX_BYTES_PER_CHAR = 3;
    private static final int RESERVED_BYTES = 117;
    // Maximum characters per log line, tag included
    private static final int MAX_CHUNK_LENGTH = (BUFFER_LIMIT - RESERVED_BYTES) / MAX_BYTES_PER_CHAR;

    public static void log(int level, String tag, String message) {
        ArrayList<String> chunks = new ArrayList<>();
        int length = message.length();
        // The tag shares the line budget, so each piece gets what remains: the constant works out
        // to (4068 - 117) / 3 = 1317, and a 5-character tag leaves 1312, so a 3000-character
        // message becomes pieces of 1312, 1312 and 376.
        int maxChunkLength = MAX_CHUNK_LENGTH - tag.length();

        for (int i = 0; i < length; i += maxChunkLength) {
            int end = Math.min(i + maxChunkLength, length);
            chunks.add(message.substring(i, end));
        }

        switch (level) {
            case Log.DEBUG:
                for (String chunk : chunks)
                    Log.d(tag, chunk);
                break;
            case Log.INFO:
                for (String chunk : chunks)
                    Log.i(tag, chunk);
                break;
            case Log.WARN:
                for (String chunk : chunks)
                    Log.w(tag, chunk);
                break;
            case Log.ERROR:
            // Assert-level messages are written at error priority.
            case Log.ASSERT:
                for (String chunk : chunks)
                    Log.e(tag, chunk);
                break;
            case Log.VERBOSE:
            // Any level value not matched above falls back to verbose.
            default:
                for (String chunk : chunks)
                    Log.v(tag, chunk);
                break;
        }
    }

}
