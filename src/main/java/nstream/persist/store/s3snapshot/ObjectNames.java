/*
 * Builds the S3 object keys for one tagged store, placing every key under the URI path followed by
 * the tag so each tag gets its own subtree of head, manifests and data.
 */
package nstream.persist.store.s3snapshot;

import java.util.UUID;

/**
 * Helper class that generates paths for all the objects that we need to access
 * from S3.
 */
class ObjectNames {

    private final S3Uri uri;
    private final String tag;

    private static final String HEAD_NAME = "HEAD";
    private static final String MANIFESTS_NAME = "manifests";
    private static final String MANIFEST_NAME = "manifest";
    private static final String DATA_NAME = "data";

    ObjectNames(S3Uri uri, String tag) {
        this.uri = uri;
        this.tag = tag;
    }

    String getBucket() {
        return uri.getBucket();
    }

    /**
     * Joins segments with '/' and nothing else, so path "/p", tag "t" and names "data", an ID and
     * "f" give "/p/t/data/<id>/f".
     */
    private String keyFor(String... names) {
        StringBuilder builder = new StringBuilder(uri.getPath());
        builder.append('/').append(tag);
        for (String name : names) {
            builder.append('/').append(name);
        }
        return builder.toString();
    }

    String headPath() {
        // @HEAD
        return keyFor(HEAD_NAME);
    }

    String manifestPath(UUID uuid) {
        // @manifests/@manifest-UUID
        return keyFor(MANIFESTS_NAME, String.format("%s-%s", MANIFEST_NAME, uuid));
    }

    String dataPath(UUID snapshotId, String name) {
        return keyFor(DATA_NAME, snapshotId.toString(), name);
    }

}
