/*
 * Wraps the activity's confirmStageCompletionDialog as a no-argument function object for callback
 * parameters.
 */
package com.selvero.xyxpos.kds

internal class ConfirmStageCompletionDialogAction(private val activity: KdsActivity) :
    () -> Unit {

    override fun invoke() {
        activity.confirmStageCompletionDialog()
    }
}
