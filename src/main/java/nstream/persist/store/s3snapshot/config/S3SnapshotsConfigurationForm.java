/*
 * Maps S3SnapshotsConfiguration to a record with endpoint, tag, credentials and region slots, and
 * back. Credentials are handed to Credentials.FORM as a nested value. The region is stored as its
 * string id so that cast can rebuild it with Region.of. cast returns null rather than throwing
 * whenever a required part is missing or unreadable.
 */
package nstream.persist.store.s3snapshot.config;

import software.amazon.awssdk.regions.Region;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Value;

class S3SnapshotsConfigurationForm extends Form<S3SnapshotsConfiguration> {

    private static final String ENDPOINT_NAME = "endpoint";
    private static final String CREDENTIALS_NAME = "credentials";
    private static final String TAG_NAME = "tag";
    private static final String REGION_NAME = "region";

    @Override
    public Class<?> type() {
        return S3SnapshotsConfiguration.class;
    }

    @Override
    public Item mold(S3SnapshotsConfiguration o) {
        Record record = Record.create();
        // The endpoint slot is written only when an endpoint is set, so cast reads it back as null
        // and the constructor stores it as empty.
        o.getEndpoint().ifPresent(ep -> record.slot(ENDPOINT_NAME, ep));
        record.slot(TAG_NAME, o.getTag());
        record.slot(CREDENTIALS_NAME, Credentials.FORM.mold(o.getCredentials()).toValue());
        record.slot(REGION_NAME, o.getRegion().toString());
        return record.commit();
    }

    @Override
    public S3SnapshotsConfiguration cast(Item item) {
        Value value = item.toValue();
        if (value != null && value.isDefined()) {
            String endpoint = value.get(ENDPOINT_NAME).stringValue(null);
            String tag = value.get(TAG_NAME).stringValue(null);
            Credentials credentials = Credentials.FORM.cast(item.get(CREDENTIALS_NAME));
            // A missing region defaults to the empty string so that Region.of gets a non-null
            // argument. Any exception Region.of throws makes the whole cast return null.
            String regionStr = value.get(REGION_NAME).stringValue("");
            Region region;
            try {
                region = Region.of(regionStr);
            } catch (Exception ex) {
                return null;
            }
            // These are checked here because the constructor throws on a null tag, credentials or
            // region, while cast must report failure by returning null.
            if (tag != null && credentials != null && region != null) {
                return new S3SnapshotsConfiguration(endpoint, credentials, tag, region);
            }
        }
        return null;
    }
}
