/*
 * Immutable event holding a non-null payload. The priority is fixed at DEFAULT and the code is
 * always shown as null, so equality and hashing in effect depend only on the payload.
 */
package events;

import com.google.android.gms.internal.play_billing.zzlk;

/**
 * 包含处理事件的数据。
 */
public final class Event {

  public final zzlk payload;

  public Event(zzlk payload) {
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event that = (Event) o;
      return payload.equals(that.payload) && Priority.DEFAULT.equals(Priority.DEFAULT);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Multiplies the payload hash by the constant, then XORs it with the hash of the DEFAULT
    // priority.
    int h = (1000003 * 1000003 ^ payload.hashCode()) * 1000003;
    return Priority.DEFAULT.hashCode() ^ h;
  }

  @Override
  public final String toString() {
    return "Event{code=null, payload=" + payload + ", priority=" + Priority.DEFAULT + "}";
  }
}
