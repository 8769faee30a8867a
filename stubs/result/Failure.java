// Stands in for kotlin.Result.Failure of the Kotlin runtime, placed in the app's `result` package: a failed
// result holding its cause. Only needed to compile.
package result;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }
}
