/*
 * Restores a shop's transferred-image index in the background and makes sure a result from an
 * outdated binding generation is never published. `schedule` launches `restore` on a shared IO
 * scope. `restore` first starts a load, but only while the token and the binding generation are
 * still current. It then reads the index and publishes it only if both still match. Cancellation
 * propagates to the caller, while other failures are logged and swallowed.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在后台恢复传图索引，并按绑定代次丢弃过期的读取结果。
 */
object TransferredImageIndexLoader {

    /**
     * The SupervisorJob keeps one failed restore from cancelling other scheduled restores, and
     * uncaught failures go to the shared handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("TransferredImageIndexLoader"),
    )

    /**
     * 在后台作用域中调度索引恢复，使用 applicationContext。
     */
    fun schedule(context: Context, token: ShopDataScopeToken): Job {
        // Using the application context keeps the long-lived job from holding on to the caller's
        // context.
        val appContext = context.applicationContext
        return scope.launch {
            restore(appContext, token)
        }
    }

    /**
     * 读取本地图片索引，并仅在 token 与绑定代次未变时发布。
     */
    suspend fun restore(context: Context, token: ShopDataScopeToken): Unit = withContext(Dispatchers.IO) {
        try {
            // The token returned by `beginLoad` is passed to `publish`, which ties the publish to
            // this particular load.
            val loadToken = ShopDataScope.withActiveBindingGeneration(token.generation) {
                ShopDataScope.withUnchanged(token) {
                    CoreTransferredImages.beginLoad()
                }
            }
            // 发布前再次核对 token 与绑定代次，旧 generation 的慢 IO 不会发布旧索引。
            val index = CoreTransferredImages.readIndex(context, token.shopId)
            // If the job was cancelled during the read, this stops it before anything is
            // published.
            coroutineContext.ensureActive()
            ShopDataScope.withActiveBindingGeneration(token.generation) {
                ShopDataScope.withUnchanged(token) {
                    CoreTransferredImages.publish(loadToken, index) {
                        // The generation is checked once more inside `publish` itself, at the
                        // moment of publishing.
                        ShopDataScope.bindingGenerationState.value == token.generation
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read or publish is only logged, and `restore` returns normally without
            // publishing anything.
            CoreLogger.e(
                "TransferredImages",
                "图片索引读取失败 shopId=${token.shopId} generation=${token.generation}",
                e,
            )
        }
    }
}
