// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of a file to push into a snapshot: {@link #size()} bytes read from {@link #provide()}.
 */
public interface FileSupplier {

    InputStream provide() throws IOException;

    long size() throws IOException;
}
