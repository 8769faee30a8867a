/*
 * Forwards a click, with its bound position, to the adapter's listener.
 */
package ui

import android.view.View

class ColorClickListener(val adapter: ColorAdapter, val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener.onClicked(v!!, position)
    }
}
