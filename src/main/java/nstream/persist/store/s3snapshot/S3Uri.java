/*
 * Holds the bucket and path of an s3 URI: isS3Uri tests whether a URI has that shape and fromUri
 * builds the value, taking the authority as the bucket and the path as given. Equality compares
 * both parts.
 */
package nstream.persist.store.s3snapshot;

import java.util.Objects;

import swim.uri.Uri;

/**
 * Very simple S3 URI class that only allows authority and path - no query, etc.
 */
public class S3Uri {
    private final String bucket;
    private final String path;

    S3Uri(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }

    /**
     * The scheme match ignores case. This check, like fromUri, demands both an authority and a
     * path.
     */
    public static boolean isS3Uri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI must be non-null.");
        }
        return uri.scheme().isDefined() && uri.schemeName().equalsIgnoreCase("s3") &&
                uri.authority().isDefined() && uri.path().isDefined() &&
                !uri.query().isDefined() && !uri.fragment().isDefined();
    }

    public static S3Uri fromUri(Uri uri) throws S3UriException {
        if (uri == null) {
            throw new IllegalArgumentException("URI must be non-null.");
        }
        // A non-s3 scheme and a malformed s3 URI both throw, with different messages.
        if (uri.scheme().isDefined() && uri.schemeName().equalsIgnoreCase("s3")) {
            if (!uri.authority().isDefined() || !uri.path().isDefined() ||
                uri.query().isDefined() ||
                uri.fragment().isDefined()) {
                throw new S3UriException("The URI must have an authority and path but not a query or fragment.");
            }
            // The path keeps the form pathPart returns, and ObjectNames appends the tag and names
            // straight after it.
            return new S3Uri(uri.authorityPart(), uri.pathPart());
        } else {
            throw new S3UriException("Not and 3 URI.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        S3Uri s3Uri = (S3Uri) o;
        return Objects.equals(bucket, s3Uri.bucket) && Objects.equals(path, s3Uri.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, path);
    }
}
