// Stands in for kotlin.coroutines.EmptyCoroutineContext of the Kotlin runtime, placed in the app's
// `coroutines` package: the context that holds no element. Only needed to compile.
package coroutines;

import kotlin.jvm.functions.Function2;

public final class EmptyContext implements CoroutineContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public KeyedContext get(CoroutineContextKey key) {
        return null;
    }

    @Override
    public Object fold(Object initial, Function2<Object, KeyedContext, Object> operation) {
        return initial;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return context;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContextKey key) {
        return this;
    }
}
