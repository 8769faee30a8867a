package app.di.setup

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import app.di.factory.InstanceHolder

/**
 * Koin DI Modules
 * Registers the single definitions of the display helper, Gson and Firebase Analytics.
 */
class KoinModuleDefiner : (i1.a_2) -> Unit {
  override fun invoke(module: i1.a_2) {
    val rootQualifier = l1.a_2.e

    // Factory ids 0, 1 and 2 must match the DefinitionFactory branches for DisplayHelper, Gson and
    // FirebaseAnalytics.
    val displayHelperHolder = InstanceHolder(e1.b(rootQualifier, DisplayHelper::class, DefinitionFactory(0)))
    module.a(displayHelperHolder)
    // Each holder goes into module.c only when module.a is true, and always after module.a has
    // registered it.
    val createdAtStart = module.a
    if (createdAtStart) {
      module.c.add(displayHelperHolder)
    }

    val gsonHolder = InstanceHolder(e1.b(rootQualifier, Gson::class, DefinitionFactory(1)))
    module.a(gsonHolder)
    if (createdAtStart) {
      module.c.add(gsonHolder)
    }

    val analyticsHolder = InstanceHolder(e1.b(rootQualifier, FirebaseAnalytics::class, DefinitionFactory(2)))
    module.a(analyticsHolder)
    if (createdAtStart) {
      module.c.add(analyticsHolder)
    }
  }
}
