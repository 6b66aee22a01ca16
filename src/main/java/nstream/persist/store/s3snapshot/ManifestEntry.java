/*
 * Names one file in a snapshot manifest together with the ID of the snapshot that stores its
 * bytes; a null ID stands for the snapshot that owns the manifest.
 */
package nstream.persist.store.s3snapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

final class ManifestEntry {

    private final UUID snapshotId;
    private final String filename;

    ManifestEntry(UUID snapshotId, String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename must be non-null.");
        }
        this.snapshotId = snapshotId;
        this.filename = filename;
    }

    public Optional<UUID> getEntryId() {
        return Optional.ofNullable(snapshotId);
    }

    /**
     * A null stored ID resolves to the caller's current ID, so an entry written fresh into
     * snapshot S with a null ID reads back as S.
     */
    public UUID getSnapshotId(UUID currentSnapshotId) {
        if (snapshotId == null) {
            return currentSnapshotId;
        } else {
            return snapshotId;
        }
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManifestEntry that = (ManifestEntry) o;
        return Objects.equals(snapshotId, that.snapshotId) && Objects.equals(filename, that.filename);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotId, filename);
    }
}
