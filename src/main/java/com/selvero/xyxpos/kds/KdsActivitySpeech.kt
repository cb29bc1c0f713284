/*
 * Turns the screen state's timeout speech candidates into notices and saves each one through
 * KdsNoticeCenter, all under a single shop data scope token. The token is compared with the
 * current scope before the tracker update and again before each notice, so no work is done for a
 * scope that is no longer current. A notice that fails to save is released from the tracker and
 * logged, and the loop continues; cancellation is rethrown.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import java.util.concurrent.CancellationException

/** 保存提醒。 */
internal suspend fun KdsActivity.saveTimeoutSpeech(
    speechToken: ShopDataScopeToken,
    buildVersion: Int,
    nextUiState: KdsScreenUiState
) {
    // A token that no longer matches means this state was built under a different shop scope, so
    // the tracker is not touched at all.
    if (ShopDataScope.captureTokenOrNull() != speechToken) {
        return
    }
    // The tracker takes the build version as a Long and returns the notices that are to be saved
    // for this update.
    val notices = timeoutSpeechTracker.update(
        speechToken,
        buildVersion.toLong(),
        nextUiState.timeoutSpeechCandidates
    )
    notices.forEach { notice ->
        // Skip notices once the shop scope has changed.
        if (ShopDataScope.captureTokenOrNull() != speechToken) {
            return@forEach
        }
        runCatching {
            KdsNoticeCenter.accept(
                this,
                CoreDatabaseManager.getDatabase(),
                notice,
                speechToken
            )
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
            // The failed notice is handed back to the tracker under the same token it was obtained
            // with, before logging.
            timeoutSpeechTracker.release(speechToken, notice)
            CoreLogger.e(
                "KdsNotice",
                "超时提醒保存失败 token=$speechToken notice=${notice.encode()}",
                throwable
            )
        }
    }
}
