package result;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {
    /**
     * Returns the Failure's cause; any other object, including null, gives null.
     */
    public static final Throwable causeOf(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).cause;
        }
        return null;
    }
}
