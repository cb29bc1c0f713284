/*
 * Shows a submission error, and dismisses only when a pending local mutation is confirmed by the
 * backend.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull

fun handleSplitOrderSubmissionFailure(
    failure: Throwable,
    showError: (isPendingLocal: Boolean) -> Unit,
    dismiss: () -> Unit
) {
    val localMutation = failure.pendingLocalMutationOrNull()
    showError(localMutation != null)
    // For a null mutation or a false confirmation, dismiss is not called.
    if (localMutation?.backendConfirmed == true) {
        dismiss()
    }
}
