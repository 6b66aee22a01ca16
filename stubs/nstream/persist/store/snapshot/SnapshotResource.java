// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

/**
 * A resource of a snapshot store that must be closed after use.
 */
public interface SnapshotResource extends AutoCloseable {

    @Override
    void close() throws SnapshotException;
}
