package coroutines;

/**
 * 用于恢复挂起协程的续体。
 */
public interface ResumableCallback {
    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    public CoroutineContext getContext();

    /**
     * Resumes the corresponding coroutine with the given result.
     */
    public void resumeWith(Object result);
}
