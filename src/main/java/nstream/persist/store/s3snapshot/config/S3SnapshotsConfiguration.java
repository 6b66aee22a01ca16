/*
 * Immutable S3 snapshot settings: an optional endpoint plus a required credentials, tag and
 * region. They are written to and read from structured records through the FORM field.
 */
package nstream.persist.store.s3snapshot.config;

import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.regions.Region;

import swim.structure.Form;
import swim.structure.Kind;

public class S3SnapshotsConfiguration {

    /**
     * Marked with Kind so the structure library can find this form for the class; it is an
     * S3SnapshotsConfigurationForm.
     */
    @Kind
    public static final Form<S3SnapshotsConfiguration> FORM = new S3SnapshotsConfigurationForm();

    private final String endpoint;
    private final Credentials credentials;
    private final String tag;
    private final Region region;

    public S3SnapshotsConfiguration(String endpoint, Credentials credentials, String tag, Region region) {
        // Endpoint is the only optional field. A null in any of the other three throws at
        // construction, so every getter except getEndpoint returns a non-null value.
        if (credentials == null || tag == null || region == null) {
            throw new IllegalStateException("Credentials, tag and region must be defined.");
        }
        this.endpoint = endpoint;
        this.credentials = credentials;
        this.tag = tag;
        this.region = region;
    }

    /**
     * A null endpoint, for example from a record with no endpoint slot, comes back as an empty
     * Optional.
     */
    public Optional<String> getEndpoint() {
        return Optional.ofNullable(this.endpoint);
    }

    public Credentials getCredentials() {
        return this.credentials;
    }

    public String getTag() {
        return tag;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Equality and hash cover all four fields, and credentials are compared through their own
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        S3SnapshotsConfiguration that = (S3SnapshotsConfiguration) o;
        return Objects.equals(endpoint, that.endpoint) &&
                Objects.equals(credentials, that.credentials) &&
                Objects.equals(tag, that.tag) &&
                Objects.equals(region, that.region);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint, credentials, tag, region);
    }
}
