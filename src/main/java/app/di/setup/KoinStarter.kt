package app.di.setup

import com.quanevex.postit.PostitApplication
import java.util.concurrent.ConcurrentHashMap

/**
 * Koin Starter
 */
class KoinStarter(private val app: PostitApplication) : (b1.b) -> Unit {
  override fun invoke(builder: b1.b) {
    val koin = builder.a
    val logger = koin.c
    val level = h1.a_2.INFO
    if (logger.d(level)) {
      logger.d(level)
    }

    // module that provides the application context
    val contextModule = i1.a_2(false)
    I0.l_2(app, 4).invoke(contextModule)
    // Loaded before appModule with override fixed to true; appModule follows the builder's
    // setting.
    koin.c(listOf(contextModule), true, false)

    val modules = listOf(appModule)
    val allowOverride = builder.b
    if (logger.d(level)) {
      val start = System.nanoTime()
      koin.c(modules, allowOverride, false)
      // Dividing nanoseconds by 1E06 gives milliseconds: 2,500,000 ns is 2.5 ms.
      val duration = (System.nanoTime() - start) / 1E06
      val message = "Started ${(koin.b_2.l as ConcurrentHashMap<*, *>).size} definitions in $duration ms"
    } else {
      koin.c(modules, allowOverride, false)
    }
  }
}
