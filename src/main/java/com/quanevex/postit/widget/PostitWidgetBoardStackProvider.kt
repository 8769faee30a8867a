package com.quanevex.postit.widget

import com.quanevex.postit.R
import app.widget.BoardWidgetProvider

/**
 * The board stack widget: one snapshot per board, served by PostitWidgetBoardService through the
 * base class's default service intent.
 */
class PostitWidgetBoardStackProvider : BoardWidgetProvider(R.layout.widget_board_item, R.layout.widget_list_item, PostitWidgetBoardStackProvider::class.java)
