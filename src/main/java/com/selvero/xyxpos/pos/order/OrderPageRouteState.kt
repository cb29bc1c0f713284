/*
 * Keeps an order page's destination across state saving: save copies the Intent extras and a
 * function-root flag into the outgoing Bundle, and restore puts them back onto the Intent.
 */
package com.selvero.xyxpos.pos.order

import android.content.Intent
import android.os.Bundle

internal object OrderPageRouteState {
    private const val FUNCTION_ROOT = "order_page_function_root"
    private const val DESTINATION = "order_page_current_destination"

    fun save(outState: Bundle, intent: Intent?, functionRoot: Boolean) {
        // Works on a copy of the extras, so removing the flag below leaves the live Intent
        // unchanged.
        val destination = intent?.extras?.let(::Bundle) ?: Bundle()
        destination.remove(OrderPageRouteArgs.EXTRA_CONFIRMED_OPEN_DESK_PAGE)
        outState.putBundle(DESTINATION, destination)
        outState.putBoolean(FUNCTION_ROOT, functionRoot)
    }

    fun restore(savedState: Bundle?, intent: Intent?): Boolean? {
        // Null tells the caller that no destination was saved, as on a first launch.
        if (savedState == null || !savedState.containsKey(DESTINATION)) return null
        savedState.getBundle(DESTINATION)?.let { destination ->
            intent?.replaceExtras(destination)
        }
        return savedState.getBoolean(FUNCTION_ROOT)
    }
}
