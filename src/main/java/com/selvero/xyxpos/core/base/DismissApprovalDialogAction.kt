/*
 * Wraps the activity's dismissApprovalDialog as a no-argument function object that calls it on
 * every invoke.
 */
package com.selvero.xyxpos.core.base

/** `activity::dismissApprovalDialog` 的无参回调实现。 */
internal class DismissApprovalDialogAction(
    private val activity: BasePosActivity
) : () -> Unit {
    override fun invoke() = activity.dismissApprovalDialog()
}
