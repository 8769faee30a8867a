/*
 * A single shared key instance that declares no members of its own.
 */
package coroutines;

public final class EmptyContextImpl implements CoroutineContextKey {
    public static final EmptyContextImpl INSTANCE = new EmptyContextImpl();
}
