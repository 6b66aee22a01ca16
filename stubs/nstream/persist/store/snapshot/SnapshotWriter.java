// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

/**
 * Writes one snapshot; closing it makes the snapshot the latest.
 */
public interface SnapshotWriter extends SnapshotResource {

    void pushFile(String name, FileSupplier file) throws SnapshotException;
}
