/*
 * Runs the S3 snapshot plug-in end to end against an in-memory S3Proxy server on loopback, which
 * starts once per class with a single bucket. Each test opens a store through the service with a
 * configuration molded into a structured value. It writes snapshots through a SnapshotWriter and
 * reads them back in a fresh context, then checks the raw keys through a separate S3 client.
 * Stores share the bucket but use distinct names, so their keys stay apart. Further tests cover
 * configuration round trips, URI and parameter refusal, writer and client closing, and manifest
 * encoding.
 */
package nstream.persist.store.s3snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import nstream.persist.store.s3snapshot.config.Credentials;
import nstream.persist.store.s3snapshot.config.S3SnapshotsConfiguration;
import nstream.persist.store.snapshot.FileSupplier;
import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotFile;
import nstream.persist.store.snapshot.SnapshotWriter;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Object;

import swim.structure.Record;
import swim.structure.Value;
import swim.uri.Uri;

/**
 * Reaches the plug-in as its host does, against the S3 stand-in on loopback.
 */
class S3SnapshotServiceTest {

    /**
     * This single bucket, created in startS3, holds every store; each test picks its own store
     * name so keys don't collide.
     */
    private static final String BUCKET = "snapshots";
    private static final Credentials CREDENTIALS = new Credentials("local", "local");

    private static S3Proxy proxy;
    private static String endpoint;
    /**
     * Counts streams handed out by text() that have not yet been closed. It is static, so the
     * count carries across tests.
     */
    private static final AtomicInteger OPEN_STREAMS = new AtomicInteger();

    /**
     * JUnit 5 makes a new instance per test method by default, so each test gets a fresh service.
     */
    private final S3SnapshotService service = new S3SnapshotService();

    @BeforeAll
    static void startS3() throws Exception {
        // jclouds' transient provider keeps blobs in memory, so nothing outlives the test run.
        BlobStoreContext blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        // Port 0 lets the operating system pick a free port; the actual port is read back once the
        // proxy reports it has started.
        proxy = S3Proxy.builder().blobStore(blobs.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0")).build();
        proxy.start();
        // Waits for the proxy to report STARTED before its port is read and the bucket is created.
        while (!proxy.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
        endpoint = "http://127.0.0.1:" + proxy.getPort();
        try (S3Client client = client()) {
            // The bucket must exist before any store is opened, since every store writes its keys
            // into it.
            client.createBucket(b -> b.bucket(BUCKET));
        }
    }

    @AfterAll
    static void stopS3() throws Exception {
        proxy.stop();
    }

    private static S3Client client() {
        // Each call builds a new client that talks straight to the proxy for inspection; callers
        // close it with try-with-resources.
        return S3Client.builder().region(Region.US_EAST_1).endpointOverride(URI.create(endpoint))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local", "local")))
                .build();
    }

    private static List<String> keys(String store) {
        try (S3Client client = client()) {
            // Store keys begin with a slash, as in "/one/t/HEAD", hence the prefix "/" + store +
            // "/". S3 lists keys in ascending order, and the exact list check below relies on
            // that.
            return client.listObjectsV2(b -> b.bucket(BUCKET).prefix("/" + store + "/")).contents().stream()
                    .map(S3Object::key).collect(Collectors.toList());
        }
    }

    private static Value parameters() {
        // Molds a configuration into the value the service receives. Tag "t" shows up as the
        // second key segment, as in "/one/t/manifests/...".
        return S3SnapshotsConfiguration.FORM.mold(
                new S3SnapshotsConfiguration(endpoint, CREDENTIALS, "t", Region.US_EAST_1)).toValue();
    }

    private SnapshotContext open(String store) throws SnapshotException {
        // The bucket comes from the authority and the store name from the path; canHandle must
        // accept the URI before open is tried.
        Uri uri = Uri.parse("s3://" + BUCKET + "/" + store);
        assertTrue(service.canHandle(uri));
        return service.open(uri, parameters());
    }

    private static FileSupplier text(String contents) {
        // The bytes are fixed up front, so size() always matches what each provide() streams.
        byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);
        return new FileSupplier() {
            @Override
            public InputStream provide() {
                // Each provide() adds one to the counter and the stream's close() takes it away
                // again, so an unclosed stream leaves the counter above zero.
                OPEN_STREAMS.incrementAndGet();
                return new ByteArrayInputStream(bytes) {
                    @Override
                    public void close() {
                        OPEN_STREAMS.decrementAndGet();
                    }
                };
            }

            @Override
            public long size() {
                // Size in UTF-8 bytes, not characters: "alpha" gives 5.
                return bytes.length;
            }
        };
    }

    /**
     * Files are pushed in the map's iteration order, and only close() makes the snapshot the
     * latest.
     */
    private static void snapshot(SnapshotContext context, Map<String, String> files) throws SnapshotException {
        SnapshotWriter writer = context.writeSnapshot();
        for (Map.Entry<String, String> file : files.entrySet()) {
            writer.pushFile(file.getKey(), text(file.getValue()));
        }
        writer.close();
    }

    /**
     * A new context is opened, so the files must come back from S3 rather than from state held by
     * the writing context. orElseThrow fails the test when the store has no snapshot.
     */
    private Map<String, String> restore(String store) throws SnapshotException, IOException {
        Map<String, String> files = new TreeMap<>();
        try (SnapshotContext context = open(store)) {
            Iterator<SnapshotFile> it = context.restoreLatest().orElseThrow();
            while (it.hasNext()) {
                SnapshotFile file = it.next();
                // Each file's stream is closed before the next file is read.
                try (InputStream in = file.getContents()) {
                    files.put(file.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    @Test
    void opensAnEmptyStore() throws Exception {
        try (SnapshotContext context = open("empty")) {
            // A store with no keys yet gives an empty Optional rather than an exception.
            assertTrue(context.restoreLatest().isEmpty());
        }
    }

    @Test
    void writesASnapshotAndRestoresItInANewContext() throws Exception {
        Map<String, String> files = Map.of("a.data", "alpha", "notes.txt", "first");
        try (SnapshotContext context = open("one")) {
            snapshot(context, files);
        }
        // Every stream handed to pushFile must be closed by the time the context is.
        assertEquals(0, OPEN_STREAMS.get());
        List<String> keys = keys("one");
        // The snapshot id is whatever follows "manifest-" in the manifest key, so
        // "/one/t/manifests/manifest-X" gives X.
        String id = keys.stream().filter(k -> k.contains("/manifests/")).findFirst().orElseThrow()
                .substring("/one/t/manifests/manifest-".length());
        // Exact key set: one HEAD, one data object per file under the snapshot id, and one
        // manifest named after the same id.
        assertEquals(List.of("/one/t/HEAD", "/one/t/data/" + id + "/a.data", "/one/t/data/" + id + "/notes.txt",
                "/one/t/manifests/manifest-" + id), keys);
        assertEquals(files, restore("one"));
    }

    @Test
    void secondSnapshotReusesUnchangedDataFiles() throws Exception {
        try (SnapshotContext context = open("two")) {
            snapshot(context, Map.of("a.data", "alpha", "notes.txt", "first"));
        }
        try (SnapshotContext context = open("two")) {
            snapshot(context, Map.of("a.data", "alpha", "b.data", "beta", "notes.txt", "second"));
        }
        // Groups the data keys of both snapshots by file name and counts the uploads of each.
        Map<String, Long> uploads = keys("two").stream().filter(k -> k.contains("/data/"))
                .collect(Collectors.groupingBy(k -> k.substring(k.lastIndexOf('/') + 1), Collectors.counting()));
        // a.data ends in .data and is unchanged, so the second snapshot points at its first upload
        // instead of pushing it again. b.data is new, and notes.txt is pushed in both snapshots.
        assertEquals(Map.of("a.data", 1L, "b.data", 1L, "notes.txt", 2L), uploads);
        assertEquals(Map.of("a.data", "alpha", "b.data", "beta", "notes.txt", "second"), restore("two"));
    }

    @Test
    void configurationMoldsAndCasts() {
        // The null endpoint checks that mold and cast carry an unset endpoint through the round
        // trip.
        S3SnapshotsConfiguration config = new S3SnapshotsConfiguration(null, CREDENTIALS, "t", Region.EU_WEST_1);
        assertEquals(config, S3SnapshotsConfiguration.FORM.cast(S3SnapshotsConfiguration.FORM.mold(config)));
    }

    @Test
    void closeClosesTheClient() throws Exception {
        SnapshotContext context = open("closed");
        SnapshotWriter writer = context.writeSnapshot();
        // The context is closed after the writer exists but before anything is pushed.
        context.close();
        // The closed client's connection pool refuses the request.
        assertThrows(IllegalStateException.class, () -> writer.pushFile("a.data", text("alpha")));
    }

    @Test
    void openRefusesOtherUrisAndIncompleteConfigurations() {
        // A file URI is refused even with valid parameters.
        assertThrows(SnapshotException.class, () -> service.open(Uri.parse("file:///tmp/store"), parameters()));
        Value credentials = Credentials.FORM.mold(CREDENTIALS).toValue();
        Uri uri = Uri.parse("s3://" + BUCKET + "/bad");
        // Each record lacks one needed piece: the tag, the secret key inside credentials, or the
        // region.
        List<Value> incomplete = List.of(
                Record.create().slot("credentials", credentials).slot("region", "us-east-1"),
                Record.create().slot("tag", "t").slot("region", "us-east-1")
                        .slot("credentials", Record.create().attr("basic").slot("accessKey", "local")),
                Record.create().slot("tag", "t").slot("credentials", credentials));
        for (Value parameters : incomplete) {
            // Casting gives null for each record, and open must refuse each one with a
            // SnapshotException.
            assertNull(S3SnapshotsConfiguration.FORM.cast(parameters));
            assertThrows(SnapshotException.class, () -> service.open(uri, parameters));
        }
    }

    @Test
    void s3UrisHaveAnAuthorityAndPathButNoQuery() {
        // A query is not accepted, and "s3:/path" has no authority to name a bucket.
        assertFalse(S3Uri.isS3Uri(Uri.parse("s3://bucket/path?version=1")));
        assertFalse(S3Uri.isS3Uri(Uri.parse("s3:/path")));
        // fromUri throws for the same query case that isS3Uri rejects.
        assertThrows(S3UriException.class, () -> S3Uri.fromUri(Uri.parse("s3://bucket/path?version=1")));
    }

    @Test
    void writerRefusesUseAfterClose() throws Exception {
        try (SnapshotContext context = open("writer")) {
            SnapshotWriter writer = context.writeSnapshot();
            writer.close();
            // A closed writer refuses both further pushes and a second close.
            assertThrows(SnapshotException.class, () -> writer.pushFile("a.data", text("alpha")));
            assertThrows(SnapshotException.class, writer::close);
        }
    }

    @Test
    void manifestRoundTripsAndRefusesCorruptData() throws Exception {
        ArrayList<ManifestEntry> entries = new ArrayList<>(List.of(
                new ManifestEntry(UUID.randomUUID(), "a.data"), new ManifestEntry(null, "notes.txt")));
        SnapshotManifest manifest = new SnapshotManifest(UUID.randomUUID(), UUID.randomUUID(), entries);
        // The buffer's remaining bytes are the whole encoding, and they are copied out to feed a
        // stream.
        ByteBuffer bytes = manifest.toBytes();
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        assertEquals(manifest, SnapshotManifest.fromInputStream(new ByteArrayInputStream(array)));

        // Overwrites four bytes at offset 33 with -1; fromInputStream must reject the result with
        // an IOException.
        ByteBuffer.wrap(array).putInt(33, -1);
        assertThrows(IOException.class, () -> SnapshotManifest.fromInputStream(new ByteArrayInputStream(array)));

        // 513 copies of "é" make 513 characters but 1026 bytes in UTF-8; toBytes must refuse this
        // name with a SnapshotException.
        ArrayList<ManifestEntry> longName = new ArrayList<>(List.of(new ManifestEntry(null, "é".repeat(513))));
        assertThrows(SnapshotException.class, () -> new SnapshotManifest(UUID.randomUUID(), null, longName).toBytes());
    }
}
