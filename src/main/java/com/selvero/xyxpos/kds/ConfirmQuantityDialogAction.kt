/*
 * Adapts a KdsCardActionType callback into a call to the activity's confirmQuantityDialog, passing
 * the action unchanged.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsCardActionType

internal class ConfirmQuantityDialogAction(private val activity: KdsActivity) :
    (KdsCardActionType) -> Unit {

    override fun invoke(action: KdsCardActionType) {
        activity.confirmQuantityDialog(action)
    }
}
