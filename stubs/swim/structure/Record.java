// Stand-in for the swim.structure package: only the members this plug-in calls.
package swim.structure;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value made of attributes and slots, each under a key.
 */
public class Record extends Value {

    private final Map<String, Value> attrs = new LinkedHashMap<>();
    private final Map<String, Value> slots = new LinkedHashMap<>();

    private Record() {
        super(true, null);
    }

    public static Record create() {
        return new Record();
    }

    public static Record create(int initialSize) {
        return new Record();
    }

    /**
     * Adds an attribute with no value.
     */
    public Record attr(String key) {
        attrs.put(key, EXTANT);
        return this;
    }

    public Record slot(String key, String value) {
        return slot(key, new Value(true, value));
    }

    public Record slot(String key, Value value) {
        slots.put(key, value);
        return this;
    }

    public Record commit() {
        return this;
    }

    @Override
    public Value get(String key) {
        return slots.getOrDefault(key, ABSENT);
    }

    @Override
    public Value getAttr(String key) {
        return attrs.getOrDefault(key, ABSENT);
    }
}
