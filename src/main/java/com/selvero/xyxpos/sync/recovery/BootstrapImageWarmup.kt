/*
 * Warms the Glide disk cache for bootstrap images in the background. refresh takes the URLs that
 * BootstrapImageCache.prune returns for a token and passes each one to enqueue. enqueue downloads
 * a single URL on the shared IO scope. The ShopDataScopeToken is checked before and after every
 * download, so work stops once the shop scope changes.
 */
package com.selvero.xyxpos.sync.recovery

import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/**
 * 在后台预热引导图片的 Glide 磁盘缓存。
 * 每张图片下载前后都会校验 ShopDataScopeToken 未发生变化。
 */
object BootstrapImageWarmup {
    /**
     * SupervisorJob keeps one failed download from cancelling the other jobs, and failures are
     * reported to the named handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoreCoroutineFailures.handler("BootstrapImageWarmup")
    )
    private val queue = BootstrapImageQueue(scope)

    fun refresh(token: ShopDataScopeToken): Job? {
        return queue.enqueue(token) {
            BootstrapImageCache.prune(token).filterNotNull().forEach { url ->
                ShopDataScope.requireUnchanged(token)
                enqueue(url, token)
            }
        }
    }

    fun enqueue(url: String, token: ShopDataScopeToken): Job? {
        // Non-HTTP URLs, such as local paths, are skipped. They return null and no job is queued.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        return queue.enqueue(token to url) {
            ShopDataScope.requireUnchanged(token)
            val cached = CoreTransferredImages.resolve(url)
            // The image is already available as a local file, so no download is needed.
            if (cached is File) return@enqueue

            val requestManager = Glide.with(CoreDatabaseManager.applicationContext)
            val target = requestManager.downloadOnly().load(url).submit()
            try {
                // runInterruptible lets coroutine cancellation interrupt the blocking get. A wait
                // longer than 30 seconds throws and fails only this job.
                val file = runInterruptible { target.get(30, TimeUnit.SECONDS) }
                // The token is checked again after the wait, so a shop switch during the download
                // fails the job before any success is logged.
                ShopDataScope.requireUnchanged(token)
                check(file.isFile && file.length() > 0) { "图片缓存文件为空 url=$url" }
                CoreLogger.i(
                    "DatabaseBootstrap",
                    "原图后台缓存完成 shopId=${token.shopId} url=$url bytes=${file.length()}"
                )
            } finally {
                // The finally block releases the Glide target whether the download succeeded,
                // timed out or threw.
                requestManager.clear(target)
            }
        }
    }
}
