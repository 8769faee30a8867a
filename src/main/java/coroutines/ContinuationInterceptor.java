/*
 * Context element that wraps a continuation, and is later given the wrapped continuation back to
 * release.
 */
package coroutines;

/**
 * 拦截续体的上下文元素。
 */
public interface ContinuationInterceptor extends KeyedContext {

    public ResumableCallback interceptContinuation(ResumableCallback continuation);


    public void releaseInterceptedContinuation(ResumableCallback continuation);

}
