package coroutines;

/**
 * A {@link CoroutineContext} element that is identified by a key.
 */
public interface KeyedContext extends CoroutineContext {

    /**
     * Key under which this element is looked up in a context.
     */
    CoroutineContextKey getKey();

}
