/*
 * Loads the app's Koin definitions into a KoinApplication: first a module binding the application
 * as Context, then appModule under the builder's own override setting, timing that second load
 * when INFO logging is on.
 */
package app.di.setup

import android.content.Context
import com.quanevex.postit.PostitApplication
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.logger.Level
import org.koin.core.module.Module
import java.util.concurrent.ConcurrentHashMap

/**
 * Koin Starter
 */
@OptIn(KoinInternalApi::class)
class KoinStarter(private val app: PostitApplication) : (KoinApplication) -> Unit {
  override fun invoke(builder: KoinApplication) {
    val koin = builder.koin
    val logger = koin.logger
    val level = Level.INFO
    if (logger.isAt(level)) {
      logger.isAt(level)
    }

    // module that provides the application context
    val contextModule = Module(false)
    // The DisplayHelper and FirebaseAnalytics definitions get their Context from this binding.
    contextModule.single<Context> { app }
    koin.loadModules(listOf(contextModule), true, false)

    val modules = listOf(appModule)
    // KoinApplication keeps its allowOverride flag private, with no getter.
    val allowOverride = KoinApplication::class.java.getDeclaredField("allowOverride").apply { isAccessible = true }.getBoolean(builder)
    if (logger.isAt(level)) {
      val start = System.nanoTime()
      koin.loadModules(modules, allowOverride, false)
      // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5.
      val duration = (System.nanoTime() - start) / 1E06
      val message = "Started ${(koin.instanceRegistry.instances as ConcurrentHashMap<*, *>).size} definitions in $duration ms"
    } else {
      koin.loadModules(modules, allowOverride, false)
    }
  }
}
