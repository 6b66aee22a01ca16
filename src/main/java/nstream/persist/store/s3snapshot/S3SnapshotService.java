/*
 * Opens S3-backed snapshot stores: it parses the s3 URI into bucket and path, reads the S3
 * configuration from the parameters, builds an S3 client with static access-key credentials, the
 * configured region and an optional endpoint, and wraps it in a context for the configured tag.
 */
package nstream.persist.store.s3snapshot;

import java.net.URI;
import java.util.logging.Logger;

import nstream.persist.store.s3snapshot.config.S3SnapshotsConfiguration;
import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotService;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

import swim.concurrent.Cont;
import swim.structure.Value;
import swim.uri.Uri;

/**
 * Provides a {@link SnapshotContext} for URIs that start with {@code s3://}.
 */
public class S3SnapshotService implements SnapshotService {

    private static final Logger LOG = Logger.getLogger(S3SnapshotService.class.getName());

    @Override
    public boolean canHandle(Uri uri) {
        // Applies the same scheme, authority, path, query and fragment rules as S3Uri.fromUri, so
        // a URI accepted here does not fail parsing in open.
        return S3Uri.isS3Uri(uri);
    }

    @Override
    public SnapshotContext open(Uri uri, Value parameters) throws SnapshotException {
        final S3Uri s3Uri;
        try {
            s3Uri = S3Uri.fromUri(uri);
        } catch (S3UriException ex) {
            throw new SnapshotException(ex);
        }

        S3SnapshotsConfiguration config = S3SnapshotsConfiguration.FORM.cast(parameters);
        // A null cast result means the parameters do not match the configuration form, and it is
        // reported here rather than as a null dereference later.
        if (config == null) {
            throw new SnapshotException("Invalid S3 snapshot configuration.");
        }

        return openContext(s3Uri, config);
    }

    private static SnapshotContext openContext(S3Uri uri, S3SnapshotsConfiguration config) throws SnapshotException {
        try {
            AwsBasicCredentials credentials = AwsBasicCredentials.create(config.getCredentials().getAccessKey(),
                                                                         config.getCredentials().getSecretKey());
            StaticCredentialsProvider credProvider = StaticCredentialsProvider.create(credentials);
            LOG.info("Opening S3 client.");
            S3ClientBuilder clientBuilder = S3Client.builder()
                    .region(config.getRegion())
                    .credentialsProvider(credProvider);
            if (config.getEndpoint().isPresent()) {
                // When present, the endpoint replaces the region's default S3 endpoint, for
                // instance to reach an S3-compatible service.
                clientBuilder = clientBuilder.endpointOverride(URI.create(config.getEndpoint().get()));
            }
            S3Client client = clientBuilder.build();
            // Building the context reads the head and its manifest, so opening fails if the store
            // exists but cannot be read; the client is then closed.
            try {
                return new S3Context(new S3Storage(client, uri, config.getTag()));
            } catch (Throwable t) {
                client.close();
                throw t;
            }
        } catch (Throwable t) {
            // Non-fatal throwables, including a SnapshotException from reading the store, are
            // wrapped with the generic open message; anything else is rethrown unchanged.
            if (Cont.isNonFatal(t)) {
                throw new SnapshotException("Failed to open S3 client.", t);
            } else {
                throw t;
            }
        }
    }

}
