/*
 * Carries out the facade through single S3 GetObject and PutObject calls on keys from ObjectNames,
 * turning SDK and I/O failures into SnapshotException. The head object holds one serialized UUID,
 * manifests are stored as the bytes given, and snapshot files are streamed from their supplier.
 * Methods that read hand back the open response stream, which the caller must close.
 */
package nstream.persist.store.s3snapshot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import nstream.persist.store.snapshot.FileSupplier;
import nstream.persist.store.snapshot.SnapshotException;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

class S3Storage implements S3Facade {

    private static final Logger LOG = Logger.getLogger(S3Storage.class.getName());

    private final S3Client client;
    private final ObjectNames names;

    /**
     * The tag scopes every key this storage touches, so stores with different tags under one
     * bucket path do not see each other's snapshots.
     */
    S3Storage(S3Client client, S3Uri uri, String tag) {
        this.client = client;
        names = new ObjectNames(uri, tag);
    }

    @Override
    public Optional<UUID> loadHead() throws SnapshotException {
        String key = names.headPath();
        LOG.finest(() -> String.format("Loading head ID from: %s", key));
        GetObjectRequest req = GetObjectRequest.builder()
                .bucket(names.getBucket())
                .key(key)
                .build();
        try (ResponseInputStream<GetObjectResponse> in = client.getObject(req);
             DataInputStream dataIn = new DataInputStream(in)) {
            // A missing head key means nothing has been written yet, so it maps to empty instead
            // of an error; any other SDK or read failure aborts the load. Both streams are closed
            // on exit.
            return Optional.of(Ids.readUuid(dataIn));
        } catch (NoSuchKeyException ex) {
            return Optional.empty();
        } catch (SdkException | IOException ex) {
            throw new SnapshotException("Failed to read snapshot head.", ex);
        }
    }

    @Override
    public void writeHead(UUID snapshotId) throws SnapshotException {
        final String headPath = names.headPath();
        // Sized for one UUID; flip sets the limit to the bytes written and the position to zero so
        // the request body starts at the first byte.
        ByteBuffer headBytes = ByteBuffer.allocate(16);
        Ids.putUUID(snapshotId, headBytes);
        headBytes.flip();
        LOG.finest(() -> String.format("Writing head ID of %s to %s.", snapshotId, headPath));
        PutObjectRequest headReq = PutObjectRequest.builder()
                .bucket(names.getBucket())
                .key(headPath)
                .build();
        try {
            client.putObject(headReq, RequestBody.fromByteBuffer(headBytes));
        } catch (SdkException ex) {
            throw new SnapshotException("Failed to write the snapshot head pointer.", ex);
        }
    }

    @Override
    public InputStream loadSnapshotManifest(UUID snapshotId) throws SnapshotException {
        String key = names.manifestPath(snapshotId);
        LOG.finest(() -> String.format("Reading snapshot manifest from %s.", key));
        GetObjectRequest req = GetObjectRequest.builder()
                .bucket(names.getBucket())
                .key(key)
                .build();
        try {
            // The stream is returned unread; a missing manifest surfaces here as
            // NoSuchKeyException, which is an SdkException and so is wrapped.
            return client.getObject(req);
        } catch (SdkException ex) {
            throw new SnapshotException("Failed to read snapshot head.", ex);
        }
    }

    @Override
    public void writeSnapshotManifest(UUID snapshotId, ByteBuffer bytes) throws SnapshotException {
        final String manifestPath = names.manifestPath(snapshotId);
        PutObjectRequest manifestReq = PutObjectRequest.builder()
                .bucket(names.getBucket())
                .key(manifestPath)
                .build();
        LOG.finest(() -> String.format("Writing snapshot manifest to %s.", manifestPath));

        try {
            // toBytes hands over a flipped buffer, so the body covers exactly the serialized
            // manifest.
            client.putObject(manifestReq, RequestBody.fromByteBuffer(bytes));
        } catch (SdkException ex) {
            throw new SnapshotException(String.format("Failed to write snapshot manifest for %s.", snapshotId), ex);
        }
    }

    @Override
    public InputStream readSnapshotFile(UUID snapshotId, String name) throws SnapshotException {
        final String key = names.dataPath(snapshotId, name);
        GetObjectRequest req = GetObjectRequest.builder()
                .bucket(names.getBucket())
                .key(key)
                .build();

        LOG.finest(() -> String.format("Reading snapshot file from %s.", key));
        try {
            // Returned unread, so the object's bytes are pulled only as the caller consumes the
            // stream.
            return client.getObject(req);
        } catch (SdkException ex) {
            throw new SnapshotException(String.format("Failed to read snapshot file: %s", key), ex);
        }
    }

    @Override
    public void putSnapshotFile(UUID snapshotId, String name, FileSupplier file) throws SnapshotException {
        String key = names.dataPath(snapshotId, name);
        PutObjectRequest req = PutObjectRequest.builder()
                .bucket(names.getBucket())
                .key(key)
                .build();

        LOG.finest(() -> String.format("Writing snapshot file to %s.", key));
        try (InputStream in = file.provide()) {
            // file.size() is sent as the content length and must match what the stream yields; the
            // supplier's stream is closed after the upload whether it succeeds or not.
            client.putObject(req,
                             RequestBody.fromInputStream(in,
                                                         file.size()));
        } catch (SdkException | IOException ex) {
            throw new SnapshotException(String.format("Failed to write %s to snapshot %s.", name, snapshotId), ex);
        }
    }

    @Override
    public void close() throws SnapshotException {
        try {
            // Only SDK failures are wrapped as SnapshotException; other runtime exceptions pass
            // through.
            client.close();
        } catch (SdkException ex) {
            throw new SnapshotException("Closing S3 client failed.", ex);
        }
    }
}
