/*
 * Forwards a detail id to the activity's showSingleBatchApprovalDialog each time it is invoked.
 */
package com.selvero.xyxpos.core.base

/**
 * 把"单批次审批"回调转成 activity 方法引用。
 */
internal class ShowSingleBatchApprovalDialogAction(
    private val activity: BasePosActivity
) : (Long) -> Unit {
    override fun invoke(detailId: Long) = activity.showSingleBatchApprovalDialog(detailId)
}
