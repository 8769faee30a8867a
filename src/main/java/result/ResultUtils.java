/*
 * Returns the throwable carried by a Failure result, and null for any other value, including null.
 */
package result;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {
    public static final Throwable causeOf(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).cause;
        }
        return null;
    }
}
