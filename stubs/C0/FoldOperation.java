// Stands in for the Kotlin runtime's two-argument function type (kotlin.jvm.functions.Function2) as
// CoroutineContext.fold takes it: combines the accumulated value with one context element. Only needed to compile.
package C0;

import coroutines.KeyedContext;

public interface FoldOperation {
    Object invoke(Object accumulated, KeyedContext element);
}
