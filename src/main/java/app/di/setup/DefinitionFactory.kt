package app.di.setup

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder

/**
 * Instance Factory
 * Creates the instance of one of the module's single definitions.
 */
class DefinitionFactory(val idClazz: Int) : (m1.a_2, j1.a_2) -> Any {

  /**
   * Deliver the instances denoted
   */
  override fun invoke(scope: m1.a_2, parameters: j1.a_2): Any = when (idClazz) {
    0 -> DisplayHelper(scope.a(null, null, Context::class) as Context)
    // The quoted 'Z' is written as a literal letter, not as a zone offset.
    1 -> GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
    else -> FirebaseAnalytics.getInstance(scope.a(null, null, Context::class) as Context)
  }
}
