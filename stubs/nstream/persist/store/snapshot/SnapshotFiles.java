// Stand-in for the host's snapshot API: only the members this plug-in calls.
package nstream.persist.store.snapshot;

/**
 * The host's naming of snapshot files.
 */
public final class SnapshotFiles {

    private static final String DATA_SUFFIX = ".data";

    private SnapshotFiles() {
    }

    /**
     * Data files never change once written, so a snapshot may refer to an earlier upload of one.
     */
    public static boolean isDataFile(String name) {
        return name.endsWith(DATA_SUFFIX);
    }
}
