package debug;

import coroutines.CoroutineContext;
import coroutines.EmptyContext;
import coroutines.ResumableCallback;

public abstract class RestrictedContinuation extends BaseResumableCallback {
  public RestrictedContinuation(final ResumableCallback ResumeWithCallback) {
    super(ResumeWithCallback);

    // A null callback passes; any other must use the empty context or construction fails.
    if (ResumeWithCallback != null && ResumeWithCallback.getContext() != EmptyContext.INSTANCE)
      throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
  }

  @Override
  public CoroutineContext getContext() {
    // Always the empty context, matching the constructor's check.
    return (CoroutineContext)EmptyContext.INSTANCE;
  }
}
