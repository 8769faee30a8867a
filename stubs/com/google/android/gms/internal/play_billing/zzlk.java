// Stand-in for the Play Billing library's internal log event message, the payload of events.Event.
// Nothing builds one in this app; equality is identity.
package com.google.android.gms.internal.play_billing;

public final class zzlk {
}
