/*
 * Function object that forwards a no-argument callback to the activity's toggleReminderDialog.
 */
package com.selvero.xyxpos.kds

internal class ToggleReminderDialogAction(private val activity: KdsActivity) : () -> Unit {
    override fun invoke() {
        activity.toggleReminderDialog()
    }
}
