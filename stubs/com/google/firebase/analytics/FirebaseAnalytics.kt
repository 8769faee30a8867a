// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
// on the class path: the same calls, with each logged event recorded locally in memory instead of
// being sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    /** The events logged so far, oldest first: name and parameters. */
    val events: MutableList<Pair<String, Bundle?>> = ArrayList()

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) {
            events.add(Pair(name, params))
        }
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        /** One instance per process, as the real library keeps one per app. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: FirebaseAnalytics().also { instance = it }
        }
    }
}
