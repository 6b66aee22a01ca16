/*
 * An immutable pair of S3 keys that compares and hashes by value, with a Form, marked by Kind,
 * that converts it to and from structured values.
 */
package nstream.persist.store.s3snapshot.config;

import java.util.Objects;

import swim.structure.Form;
import swim.structure.Kind;

/**
 * The access key and secret key used to sign requests to S3.
 */
public class Credentials {

    @Kind
    public static final Form<Credentials> FORM = new CredentialsForm();

    private final String accessKey;
    private final String secretKey;

    public Credentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Credentials that = (Credentials) o;
        // Objects.equals treats two null keys as equal, so credentials built with the same nulls
        // still compare equal.
        return Objects.equals(accessKey, that.accessKey) && Objects.equals(secretKey, that.secretKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal credentials always give equal
        // hashes.
        return Objects.hash(accessKey, secretKey);
    }
}
