package com.quanevex.postit

import android.app.Application
import app.di.setup.KoinStarter
import org.koin.core.context.startKoin

/**
 * The application: starts Koin with the context module and the app module (see KoinStarter).
 */
class PostitApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    startKoin(KoinStarter(this))
  }
}
