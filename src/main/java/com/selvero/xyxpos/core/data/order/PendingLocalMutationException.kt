/*
 * An IOException for a local change that has not finished; backendConfirmed selects both the
 * message text and messageResId's string resource.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import java.io.IOException

/**
 * 本地变更未完成时抛出；[backendConfirmed] 为 true 表示云端已确认但本地保存失败。
 */
class PendingLocalMutationException(
    cause: Throwable? = null,
    val backendConfirmed: Boolean = false,
) : IOException(ConfirmedLocalMutation.mutationFailureMessage(backendConfirmed), cause) {
    val messageResId: Int
        get() = if (backendConfirmed) {
            R.string.core_business_local_save_failed
        } else {
            R.string.core_business_update_in_progress
        }
}
