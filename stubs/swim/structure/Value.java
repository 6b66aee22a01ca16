// Stand-in for the swim.structure package: only the members this plug-in calls.
package swim.structure;

/**
 * A structured value: undefined (absent), defined with no content (extant), a text, or a {@link Record}.
 */
public class Value extends Item {

    static final Value ABSENT = new Value(false, null);
    static final Value EXTANT = new Value(true, null);

    private final boolean defined;
    private final String text;

    Value(boolean defined, String text) {
        this.defined = defined;
        this.text = text;
    }

    @Override
    public Value toValue() {
        return this;
    }

    @Override
    public Value get(String key) {
        return ABSENT;
    }

    /**
     * The value of the attribute with that key, or an undefined value.
     */
    public Value getAttr(String key) {
        return ABSENT;
    }

    public boolean isDefined() {
        return defined;
    }

    /**
     * The text of this value, or orElse when it holds none.
     */
    public String stringValue(String orElse) {
        return text != null ? text : orElse;
    }
}
