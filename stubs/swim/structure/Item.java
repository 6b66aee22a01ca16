// Stand-in for the swim.structure package: only the members this plug-in calls.
package swim.structure;

/**
 * A structured item.
 */
public abstract class Item {

    public abstract Value toValue();

    /**
     * The value of the slot with that key, or an undefined value.
     */
    public abstract Value get(String key);
}
