package app.di.setup

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Instance Factory
 * Creates the instance of one of the module's single definitions.
 */
class DefinitionFactory(val factoryId: Int) : (Scope, ParametersHolder) -> Any {

  /**
   * Deliver the instances denoted
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = when (factoryId) {
    0 -> DisplayHelper(scope.get<Context>(Context::class, null, null))
    // The quoted 'Z' is written as a literal letter, not as a zone offset.
    1 -> GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
    else -> FirebaseAnalytics.getInstance(scope.get<Context>(Context::class, null, null))
  }
}
