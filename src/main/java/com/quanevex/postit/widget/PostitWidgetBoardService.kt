/*
 * Hands the widget host a new BoardWidgetFactory for each request, built from this service, its
 * application context and the intent.
 */
package com.quanevex.postit.widget

import android.content.Intent
import android.widget.RemoteViewsService
import org.koin.core.component.KoinComponent
import app.widget.BoardWidgetFactory

class PostitWidgetBoardService : RemoteViewsService(), KoinComponent {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
            BoardWidgetFactory(this, applicationContext, intent)

}
