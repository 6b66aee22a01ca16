/*
 * Implements the snapshot context on top of an S3Facade: construction reads the head pointer and,
 * when there is one, its manifest, and caches that as the latest snapshot. A writer records each
 * pushed file as a manifest entry, reusing data files the previous snapshot already stored instead
 * of uploading them again, and on close writes the manifest, then the head, then replaces the
 * cached latest. Restoring walks the cached manifest and opens each file from the snapshot that
 * holds its bytes.
 */
package nstream.persist.store.s3snapshot;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedEpochGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import nstream.persist.store.snapshot.FileSupplier;
import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotFile;
import nstream.persist.store.snapshot.SnapshotFiles;
import nstream.persist.store.snapshot.SnapshotWriter;

/**
 * The context used to access the S3 version of the persistence store.
 * <p/>
 * Warning! This class is not thread-safe. {@link #writeSnapshot()} should only be called from a single thread.
 */
class S3Context implements SnapshotContext {

    private static final Logger LOG = Logger.getLogger(S3Context.class.getName());

    /**
     * Client used to access S3
     */
    private S3Facade s3;

    /**
     * The latest snapshot.
     */
    private final AtomicReference<SnapshotManifest> latest;
    /**
     * Gives each writer a fresh time-based UUID, which becomes the new snapshot's ID and names its
     * manifest and data keys.
     */
    private final TimeBasedEpochGenerator uuidGenerator;

    /**
     * Create a new context to access a snapshot stored in S3.
     *
     * @param s3 The S3 client that will be used.
     * @throws SnapshotException If the store is corrupted in some fashion.
     */
    S3Context(S3Facade s3) throws SnapshotException {
        this.s3 = s3;
        LOG.info("Reading the head pointer from the store.");
        Optional<SnapshotManifest> head = loadHeadManifest();
        // An empty store leaves latest null, which restoreLatest reports as empty and
        // writeSnapshot turns into a writer with no previous snapshot.
        this.latest = new AtomicReference<>(head.orElse(null));
        uuidGenerator = Generators.timeBasedEpochGenerator(new SecureRandom());
    }

    @Override
    public SnapshotWriter writeSnapshot() {
        UUID id = uuidGenerator.generate();
        // The latest manifest is captured now, so reuse and the previous link refer to the
        // snapshot that was current when the writer was made.
        return new S3SnapshotWriter(s3, latest.get(), id);
    }

    @Override
    public Optional<Iterator<SnapshotFile>> restoreLatest() {
        SnapshotManifest manifest = latest.get();
        if (manifest == null) {
            return Optional.empty();
        } else {
            // Entries with a null ID resolve to this manifest's ID, so reused files are read from
            // the older snapshot's data path; files are built lazily as the iterator advances.
            return Optional.of(manifest.getEntries().stream()
                    .<SnapshotFile>map(e -> new EntryFile(s3, e.getSnapshotId(manifest.getSnapshotId()), e.getFilename()))
                    .iterator());
        }
    }

    @Override
    public void close() throws SnapshotException {
        try {
            s3.close();
        } finally {
            // The field is cleared even when closing throws, so the closed client is not reached
            // again through it.
            s3 = null;
        }
    }

    /**
     * Read the head of the store.
     *
     * @return The latest snapshot.
     * @throws SnapshotException If the store is corrupted.
     */
    private Optional<SnapshotManifest> loadHeadManifest() throws SnapshotException {
        LOG.fine("Loading the manifest for the head snapshot.");
        Optional<UUID> headId = s3.loadHead();
        if (headId.isPresent()) {
            // A head that exists but whose manifest cannot be read fails construction instead of
            // looking like an empty store.
            return Optional.of(loadManifest(headId.get()));
        } else {
            return Optional.empty();
        }
    }

    private SnapshotManifest loadManifest(UUID id) throws SnapshotException {
        LOG.fine(() -> String.format("Loading the manifest for the snapshot with id: %s.", id));
        try {
            return SnapshotManifest.fromInputStream(s3.loadSnapshotManifest(id));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, String.format("Failed to load the manifest for snapshot with id: %s", id), ex);
            throw new SnapshotException(String.format("Error reading manifest for: %s", id), ex);
        }
    }

    /**
     * Holds only where a restored file lives; each getContents call opens a new S3 stream that the
     * caller must close.
     */
    private static final class EntryFile implements SnapshotFile {

        private final S3Facade s3;
        private final UUID snapshotId;
        private final String fileName;

        private EntryFile(S3Facade s3, UUID snapshotId, String fileName) {
            this.s3 = s3;
            this.snapshotId = snapshotId;
            this.fileName = fileName;
        }

        @Override
        public String getName() {
            return fileName;
        }

        @Override
        public InputStream getContents() throws SnapshotException {
            return s3.readSnapshotFile(snapshotId, fileName);
        }

    }


    /**
     * Inner so that close can update the context's latest. previousFiles maps data file names to
     * the snapshot holding their bytes, entries keeps push order, and a null snapshotId marks the
     * writer closed.
     */
    private final class S3SnapshotWriter implements SnapshotWriter {

        private final S3Facade s3;
        private final HashMap<String, UUID> previousFiles;
        private final ArrayList<ManifestEntry> entries = new ArrayList<>();
        private UUID snapshotId;
        private final UUID previousId;

        private S3SnapshotWriter(S3Facade s3, SnapshotManifest previous, UUID snapshotId) {
            this.s3 = s3;
            this.previousFiles = new HashMap<>();
            this.snapshotId = snapshotId;
            if (previous != null) {
                for (ManifestEntry entry : previous.getEntries()) {
                    if (SnapshotFiles.isDataFile(entry.getFilename())) {
                        // Resolving here keeps the original uploader: a file uploaded in A and
                        // reused in B maps to A when C is written, not to B.
                        previousFiles.put(entry.getFilename(), entry.getSnapshotId(previous.getSnapshotId()));
                    }
                }
                previousId = previous.getSnapshotId();
            } else {
                previousId = null;
            }
        }

        @Override
        public void close() throws SnapshotException {
            if (snapshotId == null) {
                throw new SnapshotException("Writer is already closed.");
            }
            LOG.fine(() -> String.format("Creating manifest for snapshot with id: %s", snapshotId));
            SnapshotManifest manifest = new SnapshotManifest(snapshotId, previousId, entries);
            try {
                // The manifest is stored before the head moves, so the head never names a snapshot
                // whose manifest write failed; if either write throws, latest stays unchanged.
                ByteBuffer bytes = manifest.toBytes();
                s3.writeSnapshotManifest(snapshotId, bytes);
                s3.writeHead(snapshotId);
            } finally {
                snapshotId = null;
            }
            LOG.finest(() -> String.format("Current snapshot is now: %s", manifest.getSnapshotId()));
            latest.set(manifest);
        }

        @Override
        public void pushFile(String name, FileSupplier file) throws SnapshotException {
            if (snapshotId == null) {
                throw new SnapshotException("Writer is already closed.");
            }
            UUID prevId = previousFiles.get(name);
            // Only data files found in the previous snapshot are reused; everything else is
            // uploaded under this snapshot's ID and recorded with a null ID meaning this snapshot.
            if (SnapshotFiles.isDataFile(name) && (prevId != null)) {
                LOG.finest(() -> String.format("Skipping %s as it occurs in the previous snapshot.", name));
                entries.add(new ManifestEntry(prevId, name));
            } else {
                LOG.finest(() -> String.format("Including %s in the snapshot..", name));
                s3.putSnapshotFile(snapshotId, name, file);
                entries.add(new ManifestEntry(null, name));
            }
        }

    }


}
