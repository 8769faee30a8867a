package app.di.setup

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin DI Modules
 * Registers the single definitions of the display helper, Gson and Firebase Analytics.
 */
@OptIn(KoinInternalApi::class)
class KoinModuleDefiner : (Module) -> Unit {
  override fun invoke(module: Module) {
    // Koin's root scope qualifier (ScopeRegistry.rootScopeQualifier is internal to Koin): the string qualifier "_root_".
    val rootQualifier = named("_root_")

    // Factory ids 0, 1 and 2 must match the DefinitionFactory branches for DisplayHelper, Gson and
    // FirebaseAnalytics.
    val displayHelperHolder = SingleInstanceFactory(BeanDefinition(rootQualifier, DisplayHelper::class, null, DefinitionFactory(0), Kind.Singleton))
    module.indexPrimaryType(displayHelperHolder)
    // Each holder goes into module.eagerInstances only when module._createdAtStart is true, and always
    // after module.indexPrimaryType has registered it.
    // Module keeps its _createdAtStart flag internal to Koin.
    val createdAtStart = Module::class.java.getDeclaredField("_createdAtStart").apply { isAccessible = true }.getBoolean(module)
    if (createdAtStart) {
      module.eagerInstances.add(displayHelperHolder)
    }

    val gsonHolder = SingleInstanceFactory(BeanDefinition(rootQualifier, Gson::class, null, DefinitionFactory(1), Kind.Singleton))
    module.indexPrimaryType(gsonHolder)
    if (createdAtStart) {
      module.eagerInstances.add(gsonHolder)
    }

    val analyticsHolder = SingleInstanceFactory(BeanDefinition(rootQualifier, FirebaseAnalytics::class, null, DefinitionFactory(2), Kind.Singleton))
    module.indexPrimaryType(analyticsHolder)
    if (createdAtStart) {
      module.eagerInstances.add(analyticsHolder)
    }
  }
}

/** The app's module: the singles KoinModuleDefiner declares. */
val appModule = module(moduleDeclaration = KoinModuleDefiner())
