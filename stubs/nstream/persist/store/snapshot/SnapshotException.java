// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

/**
 * Thrown when a snapshot store cannot be opened, written or read.
 */
public class SnapshotException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnapshotException(String message) {
        super(message);
    }

    public SnapshotException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnapshotException(Throwable cause) {
        super(cause);
    }
}
