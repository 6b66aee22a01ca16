/*
 * Records a snapshot's ID, the ID of the snapshot before it and its ordered file entries, and
 * converts them to and from a binary form: toBytes writes into a heap buffer that doubles as
 * needed, and fromInputStream reads the same layout back, checking the entry count and name
 * lengths against fixed limits. Entries are exposed read-only.
 */
package nstream.persist.store.s3snapshot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import nstream.persist.store.snapshot.SnapshotException;

/**
 * Manifest that describes the contents of a snapshot.
 */
class SnapshotManifest {

    private final UUID snapshotId;
    private final UUID previous;
    private final ArrayList<ManifestEntry> entries;

    /**
     * The entries list is stored as passed, not copied, so later changes to it show through this
     * manifest.
     */
    SnapshotManifest(UUID snapshotId, UUID previous, ArrayList<ManifestEntry> entries) {
        if (snapshotId == null || entries == null) {
            throw new IllegalArgumentException("Snapshot ID and manifest entries must both be non-null.");
        }
        this.snapshotId = snapshotId;
        this.previous = previous;
        this.entries = entries;
    }

    UUID getSnapshotId() {
        return snapshotId;
    }

    Optional<UUID> getPreviousSnapshotId() {
        return Optional.ofNullable(previous);
    }

    List<ManifestEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * 16 << 20 is 16 MiB to start with; at most 64 Mi (67,108,864) entries and 1024 encoded name
     * bytes are allowed, checked both when writing and when reading.
     */
    private final static int INIT_BUFFER_SIZE = 16 << 20;
    private final static int LEN_SIZE = 4;
    private final static int ENTRIES_MAX = 64 * 1024 * 1024;
    private final static int NAME_MAX = 1024;

    /**
     * Grows only when fewer than required bytes remain: a 16-byte buffer with 13 bytes written and
     * 21 required becomes a 32-byte buffer holding those 13 bytes, positioned after them.
     */
    private static ByteBuffer checkRemaining(ByteBuffer buffer, int required) {
        if (buffer.remaining() < required) {
            buffer.flip();
            ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
            newBuffer.put(buffer);
            return newBuffer;
        } else {
            return buffer;
        }
    }

    /**
     * Serialize a manifest into a byte buffer.
     */
    ByteBuffer toBytes() throws SnapshotException {
        ByteBuffer buffer = ByteBuffer.allocate(INIT_BUFFER_SIZE);
        // Presize the buffer for the minimum amount of data we know we must write.
        // Snapshot UUID + previousSnapshot (1 byte flag) + number of entries
        final int headerSize;
        // The header is 16 + 1 + 4 = 21 bytes without a previous ID and 16 * 2 + 1 + 4 = 37 with
        // one.
        if (previous == null) {
            headerSize = 16 + 1 + LEN_SIZE;
        } else {
            headerSize = 16 * 2 + 1 + LEN_SIZE;
        }
        buffer = checkRemaining(buffer, headerSize);
        Ids.putUUID(snapshotId, buffer);
        if (previous == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte) 1);
            Ids.putUUID(previous, buffer);
        }
        // Checked before writing, so toBytes never emits a count that fromInputStream would
        // reject.
        if (entries.size() > ENTRIES_MAX) {
            throw new SnapshotException("Over-sized snapshot.");
        }
        buffer.putInt(entries.size());
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
        for (ManifestEntry entry : entries) {
            Optional<UUID> entryId = entry.getEntryId();
            if (entryId.isPresent()) {
                // Each entry is a flag byte, a 16-byte ID only when the flag is 1, a 4-byte name
                // length and the UTF-8 name; the reserve covers all but the name.
                buffer = checkRemaining(buffer, 16 + 1 + LEN_SIZE);
                buffer.put((byte) 1);
                Ids.putUUID(entryId.get(), buffer);
            } else {
                buffer = checkRemaining(buffer, 1 + LEN_SIZE);
                buffer.put((byte)0);
            }
            int len = -1;
            int pos;
            // Filenames are variable length so write in an int with their length.
            while (true) {
                pos = buffer.position();
                // The length slot is reserved before encoding because the byte length is known
                // only afterwards.
                buffer.putInt(0);
                CoderResult result =  encoder.encode(CharBuffer.wrap(entry.getFilename()), buffer, true);
                // On overflow the buffer doubles, keeping only bytes before pos, so the
                // placeholder and any partial name are dropped and the name is encoded again; a
                // 5-byte name written at pos 100 ends at 109, giving len = 109 - 100 - 4 = 5.
                if (result.isOverflow()) {
                    ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
                    buffer.flip();
                    buffer.limit(pos);
                    newBuffer.put(buffer);
                    buffer = newBuffer;
                } else if (result.isUnderflow()) {
                    // Success
                    len = buffer.position() - pos - LEN_SIZE;
                    break;
                } else {
                    // Any other result is malformed or unmappable input, such as an unpaired
                    // surrogate in the name.
                    throw new SnapshotException("Filename was not valid UTF8.");
                }
            }
            if (len > NAME_MAX) {
                throw new SnapshotException("Over-long file name.");
            }
            buffer.putInt(pos, len);
            // Reset is needed because the encode above ended input, and the same encoder is used
            // for the next name.
            encoder.reset();
        }
        buffer.flip();
        return buffer;
    }

    static SnapshotManifest fromInputStream(InputStream in) throws IOException {
        try (DataInputStream dataIn = new DataInputStream(in)) {
            UUID snapshotId = Ids.readUuid(dataIn);
            final UUID previousId;
            // Any nonzero flag means a previous ID follows, while toBytes writes only 0 or 1.
            if (dataIn.readByte() != 0) {
                previousId = Ids.readUuid(dataIn);
            } else {
                previousId = null;
            }

            int len = dataIn.readInt();
            // Validated before it sizes the list, so a corrupt count cannot ask for a negative or
            // larger capacity.
            if (len < 0 || len > ENTRIES_MAX) {
                throw new IOException("Corrupted manifest data.");
            }
            ArrayList<ManifestEntry> entries = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                UUID entryId;
                if (dataIn.readByte() == 0) {
                    entryId = null;
                } else {
                    entryId = Ids.readUuid(dataIn);
                }
                int nameLen = dataIn.readInt();
                if (nameLen < 0 || nameLen > NAME_MAX) {
                    throw new IOException("Corrupt manifest data.");
                }
                byte[] nameBytes = new byte[nameLen];
                // A stream that ends early makes these reads throw EOFException, an IOException
                // the caller wraps.
                dataIn.readFully(nameBytes);
                // Decoding does not validate, so malformed bytes become replacement characters
                // instead of failing.
                String name = new String(nameBytes, StandardCharsets.UTF_8);
                entries.add(new ManifestEntry(entryId, name));
            }
            return new SnapshotManifest(snapshotId, previousId, entries);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SnapshotManifest that = (SnapshotManifest) o;
        return Objects.equals(snapshotId, that.snapshotId) && Objects.equals(previous, that.previous) && Objects.equals(entries, that.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotId, previous, entries);
    }
}
