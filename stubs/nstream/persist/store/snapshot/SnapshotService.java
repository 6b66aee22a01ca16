// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

import swim.structure.Value;
import swim.uri.Uri;

/**
 * A kind of snapshot store, found by the host through {@link java.util.ServiceLoader}.
 */
public interface SnapshotService {

    boolean canHandle(Uri uri);

    SnapshotContext open(Uri uri, Value parameters) throws SnapshotException;
}
