/*
 * Hands the widget host a new NoteWidgetFactory for each request, built from this service, its
 * application context and the intent.
 */
package com.quanevex.postit.widget

import android.content.Intent
import android.widget.RemoteViewsService
import org.koin.core.component.KoinComponent
import app.widget.NoteWidgetFactory

class PostitWidgetNoteService : RemoteViewsService(), KoinComponent {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
            NoteWidgetFactory(this, applicationContext, intent)
}
