/*
 * Adapts an Int callback into the activity's updateQuantityDialogQuantity, forwarding the value
 * without any range check here.
 */
package com.selvero.xyxpos.kds

internal class UpdateQuantityDialogQuantityAction(private val activity: KdsActivity) :
    (Int) -> Unit {

    override fun invoke(quantity: Int) {
        activity.updateQuantityDialogQuantity(quantity)
    }
}
