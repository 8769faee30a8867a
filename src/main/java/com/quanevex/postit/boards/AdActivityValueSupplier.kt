/*
 * Supplies a value when invoked, chosen by kind. Kind 0 returns the result of
 * BoardsActivity.initBoards, so the activity must be a BoardsActivity. Any other kind returns the
 * banner ad unit id string.
 */
package com.quanevex.postit.boards

import com.quanevex.postit.AdActivity
import com.quanevex.postit.R

internal class AdActivityValueSupplier(
    val activity: AdActivity,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> BoardsActivity.initBoards(activity as BoardsActivity)
            else -> {
                activity.resources.getString(R.string.banner_ad_unit_id)
            }
        }
    }
}
