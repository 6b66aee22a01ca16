// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

import java.io.InputStream;

/**
 * A file of a restored snapshot.
 */
public interface SnapshotFile {

    String getName();

    InputStream getContents() throws SnapshotException;
}
