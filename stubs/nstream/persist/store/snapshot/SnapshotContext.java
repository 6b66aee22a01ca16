// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

import java.util.Iterator;
import java.util.Optional;

/**
 * An open snapshot store.
 */
public interface SnapshotContext extends SnapshotResource {

    SnapshotWriter writeSnapshot();

    /**
     * The files of the latest snapshot, or empty when the store has none.
     */
    Optional<Iterator<SnapshotFile>> restoreLatest();
}
