// Stands in for kotlin.coroutines.jvm.internal.BaseContinuationImpl of the Kotlin runtime, placed in the
// app's `debug` package: the base of compiled continuations, holding the continuation to resume on completion.
// Only needed to compile.
package debug;

import coroutines.ResumableCallback;

public abstract class BaseResumableCallback implements ResumableCallback {
    public final ResumableCallback completion;

    public BaseResumableCallback(ResumableCallback completion) {
        this.completion = completion;
    }
}
