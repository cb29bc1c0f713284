/*
 * Refreshes the page after a single practice enable attempt, and on failure logs the error with
 * its id and shows an error notice.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R

internal fun showPracticeEnableResult(
    refreshPageState: () -> Unit,
    r: Result<*>,
    id: Long,
    context: Context,
) {
    // The refresh runs whatever the outcome, before the result is checked.
    refreshPageState()
    val err = r.exceptionOrNull()
    if (err != null) {
        CoreLogger.e("GoodsStatus", "做法启用失败 id=$id", err)
        // A request failure text is used when present; otherwise the message says the local status
        // was left unchanged.
        val message = err.requestFailureTextOrNull()
            ?.resolve(context)
            ?: context.getString(R.string.pos_failed_to_enable_preparation_local_status_unchanged)
        CoreProminentNoticeManager.showError(message)
    }
}
