/*
 * Wraps the pre-check print submission as a no-argument callback.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * The order id is fixed at construction, so this instance never sees later order changes.
 */
internal class SubmitPreCheckPrintAction(
    private val currentOrderId: Long?,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        submitPreCheckPrint(
            currentOrderId,
            context,
            coroutineScope,
        )
    }
}
