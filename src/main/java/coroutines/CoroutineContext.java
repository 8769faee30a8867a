/*
 * Keyed collection of context elements, with lookup by key, folding over the elements, combining
 * two contexts and removing a key.
 */
package coroutines;

import kotlin.jvm.functions.Function2;

/**
 * 协程上下文：按键索引的元素集合。
 */
public interface CoroutineContext {

    public KeyedContext get(CoroutineContextKey key);

    public Object fold(Object initial, Function2<Object, KeyedContext, Object> operation);

    public CoroutineContext plus(CoroutineContext context);

    public CoroutineContext minusKey(CoroutineContextKey key);

}
