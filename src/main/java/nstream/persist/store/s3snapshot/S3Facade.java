package nstream.persist.store.s3snapshot;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;

import nstream.persist.store.snapshot.FileSupplier;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotResource;

/**
 * Responsible for putting and getting objects for S3.
 */
public interface S3Facade extends SnapshotResource {

    /**
     * Return the ID of the latest snapshot.
     */
    Optional<UUID> loadHead() throws SnapshotException;

    /**
     * Write the latest snapshot ID to S3.
     */
    void writeHead(UUID snapshotId) throws SnapshotException;

    /**
     * Read a snapshot manifest from S3 as a stream.
     */
    InputStream loadSnapshotManifest(UUID snapshotId) throws SnapshotException;

    /**
     * Persist a snapshot manifest to S3.
     */
    void writeSnapshotManifest(UUID snapshotId, ByteBuffer bytes) throws SnapshotException;

    /**
     * Read a snapshot file as a stream from S3.
     */
    InputStream readSnapshotFile(UUID snapshotId, String name) throws SnapshotException;

    /**
     * Persist a snapshot file from a supplier.
     */
    void putSnapshotFile(UUID snapshotId, String name, FileSupplier file) throws SnapshotException;

}
