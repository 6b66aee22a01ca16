package nstream.persist.store.s3snapshot;

/**
 * Thrown when a URI isn't the correct form for an S3 uri.
 */
public class S3UriException extends Exception {

    private static final long serialVersionUID = 848291094848L;

    /**
     * Only a message is kept, and S3SnapshotService wraps this exception as the cause of a
     * SnapshotException.
     */
    public S3UriException(String message) {
        super(message);
    }


}
