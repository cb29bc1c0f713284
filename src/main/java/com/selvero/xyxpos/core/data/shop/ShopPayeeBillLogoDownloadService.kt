/*
 * Downloads bill logos in the background, with each run tied to the shop data scope that was
 * current when it was scheduled. enqueue captures a ShopDataScopeToken and passes its shopId and
 * generation as intent extras. onHandleWork rebuilds the token from those extras and hands it to
 * ShopPayeeBillLogoStore.reconcileFromDatabase. Errors in both paths are logged rather than
 * thrown, except that enqueue rethrows cancellation.
 */
package com.selvero.xyxpos.core.data.shop

import android.content.Intent
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentWorkEnqueuer
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/** 按门店绑定来源在后台下载票据 Logo。 */
internal class ShopPayeeBillLogoDownloadService : CoreJobIntentService() {
    override fun onCreate() {
        super.onCreate()
        setInterruptIfStopped(true)
    }

    override fun onHandleWork(intent: Intent) {
        // Missing extras fall back to 0 and -1, which the check below rejects.
        val token = ShopDataScopeToken(
            shopId = intent.getLongExtra(EXTRA_SHOP_ID, 0L),
            generation = intent.getLongExtra(EXTRA_GENERATION, -1L)
        )
        try {
            // A failed require throws IllegalArgumentException, which the general catch logs, so a
            // malformed intent ends without a download.
            require(token.shopId > 0L && token.generation >= 0L) { "票据 Logo 下载缺少原绑定来源" }
            ShopPayeeBillLogoStore.reconcileFromDatabase(token)
        } catch (cancelled: CancellationException) {
            // Cancellation is logged and not rethrown, so the work call returns normally.
            CoreLogger.e(TAG, "票据 Logo 下载服务已取消 token=$token", cancelled)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "票据 Logo 下载服务失败 token=$token", error)
        }
    }

    override fun onStopCurrentWork(): Boolean = false

    companion object {
        /**
         * Fixed id used by every enqueue of this service.
         */
        private const val JOB_ID = 4_344_900
        private const val EXTRA_SHOP_ID = "bill_logo_shop_id"
        private const val EXTRA_GENERATION = "bill_logo_binding_generation"
        private const val TAG = "BillLogoDownloadService"

        /** 无当前门店数据范围时不调度。 */
        fun enqueue() {
            // The token is taken when the work is scheduled and travels in the intent; it is not
            // read again when the work runs.
            val token = ShopDataScope.captureTokenOrNull() ?: return
            try {
                val applicationContext = CoreDatabaseManager.applicationContext
                CoreJobIntentWorkEnqueuer.enqueue(
                    applicationContext,
                    ShopPayeeBillLogoDownloadService::class.java,
                    JOB_ID,
                    Intent(
                        applicationContext,
                        ShopPayeeBillLogoDownloadService::class.java
                    )
                        .putExtra(EXTRA_SHOP_ID, token.shopId)
                        .putExtra(EXTRA_GENERATION, token.generation)
                )
            } catch (cancelled: CancellationException) {
                // Cancellation propagates to the caller, while any other scheduling error is only
                // logged.
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(TAG, "票据 Logo 下载服务调度失败 token=$token", error)
            }
        }
    }
}
