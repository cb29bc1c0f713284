/*
 * Formats a string resource with the given arguments, using the application context that
 * CoreDatabaseManager holds.
 */
package com.selvero.xyxpos.core.print

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager

internal object PrintLocalizedText {
    fun resolve(resourceId: Int, vararg arguments: Any): String {
        return CoreDatabaseManager.getApplicationContext().getString(resourceId, *arguments)
    }
}
