package analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Logs user actions through the FirebaseAnalytics single from Koin: the category is the event
 * name and the action its "action" parameter.
 */
object Analytics : KoinComponent {
    @JvmStatic
    fun trackEvent(category: String, action: String) {
        val params = Bundle()
        params.putString("action", action)
        get<FirebaseAnalytics>().logEvent(category, params)
    }
}
