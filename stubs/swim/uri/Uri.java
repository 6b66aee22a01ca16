// Stand-in for the swim.uri package: only the members this plug-in and the example call.
// Parsing is handed on to java.net.URI.
package swim.uri;

import java.net.URI;

/**
 * A parsed URI whose parts may each be undefined.
 */
public final class Uri {

    private final URI uri;

    private Uri(URI uri) {
        this.uri = uri;
    }

    /**
     * @throws IllegalArgumentException if the text is not a URI.
     */
    public static Uri parse(String text) {
        return new Uri(URI.create(text));
    }

    public Part scheme() {
        return new Part(uri.getScheme());
    }

    public String schemeName() {
        return scheme().text();
    }

    public Part authority() {
        return new Part(uri.getRawAuthority());
    }

    public String authorityPart() {
        return authority().text();
    }

    public Part path() {
        return new Part(uri.getRawPath());
    }

    public String pathPart() {
        return path().text();
    }

    public Part query() {
        return new Part(uri.getRawQuery());
    }

    public Part fragment() {
        return new Part(uri.getRawFragment());
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    /**
     * One part of a URI; an empty or missing part is undefined.
     */
    public static final class Part {

        private final String text;

        private Part(String text) {
            this.text = text == null ? "" : text;
        }

        public boolean isDefined() {
            return !text.isEmpty();
        }

        String text() {
            return text;
        }
    }
}
