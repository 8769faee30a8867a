// Stands in for kotlin.coroutines.CoroutineContext.Key of the Kotlin runtime, placed in the app's
// `coroutines` package: the marker type under which a context element is looked up. Only needed to compile.
package coroutines;

public interface CoroutineContextKey {
}
