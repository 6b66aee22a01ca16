// Stand-in for the swim.structure package: only the members this plug-in calls.
package swim.structure;

/**
 * Converts between objects of type T and structured values.
 */
public abstract class Form<T> {

    public abstract Class<?> type();

    public abstract Item mold(T object);

    /**
     * Gives null when the item does not have the form's shape.
     */
    public abstract T cast(Item item);
}
