/*
 * Converts Credentials to and from a record tagged with a basic attribute that holds accessKey and
 * secretKey slots. cast reverses mold and returns null instead of throwing when the shape does not
 * match.
 */
package nstream.persist.store.s3snapshot.config;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Value;

final class CredentialsForm extends Form<Credentials> {

    private static final String BASIC_TAG = "basic";
    private static final String ACCESS_KEY_NAME = "accessKey";
    private static final String SECRET_KEY_NAME = "secretKey";

    @Override
    public Class<?> type() {
        return Credentials.class;
    }

    @Override
    public Item mold(Credentials o) {
        // Capacity 3 covers the basic attribute plus the two key slots added below.
        Record record = Record.create(3);
        record.attr(BASIC_TAG);
        record.slot(ACCESS_KEY_NAME, o.getAccessKey());
        record.slot(SECRET_KEY_NAME, o.getSecretKey());
        return record.commit();
    }

    @Override
    public Credentials cast(Item item) {
        Value value = item.toValue();
        if (value != null) {
            Value tag = value.getAttr(BASIC_TAG);
            // Only records that carry the basic attribute are read; any other tag, or no tag,
            // falls through to null.
            if (tag != null && tag.isDefined()) {
                String accessKey = value.get(ACCESS_KEY_NAME).stringValue(null);
                String secretKey = value.get(SECRET_KEY_NAME).stringValue(null);
                // Both keys must read as strings; a missing or non-string slot gives null here and
                // rejects the whole record.
                if (accessKey != null && secretKey != null) {
                    return new Credentials(accessKey, secretKey);
                }
            }
        }
        return null;
    }
}
