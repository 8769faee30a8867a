package debug;

import coroutines.CoroutineContext;
import coroutines.EmptyContext;
import coroutines.ResumableCallback;

public abstract class RestrictedContinuation extends BaseResumableCallback {
  public RestrictedContinuation(final ResumableCallback completion) {
    super(completion);

    // A null completion passes; any other must use the empty context or construction fails.
    if (completion != null && completion.getContext() != EmptyContext.INSTANCE)
      throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
  }

  @Override
  public CoroutineContext getContext() {
    // Always the empty context, matching the constructor's check.
    return EmptyContext.INSTANCE;
  }
}
