/*
 * Turns a UUID into 16 bytes, high long first, and reads such bytes back from a stream.
 */
package nstream.persist.store.s3snapshot;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Writes and reads UUIDs as 16 bytes, the most significant long first.
 */
final class Ids {

    private Ids() {
    }

    static void putUUID(UUID id, ByteBuffer buffer) {
        // readUuid always reads big-endian, so these bytes decode back only while the buffer keeps
        // its default big-endian order.
        buffer.putLong(id.getMostSignificantBits());
        buffer.putLong(id.getLeastSignificantBits());
    }

    static UUID readUuid(DataInputStream in) throws IOException {
        long most = in.readLong();
        long least = in.readLong();
        return new UUID(most, least);
    }
}
