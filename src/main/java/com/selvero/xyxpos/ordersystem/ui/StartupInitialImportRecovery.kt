/*
 * Reads the shop's pending-import flag on the IO dispatcher. It returns true when the flag is set
 * or the read fails, calling openRecovery back on the caller's context. Cancellation checks and
 * shop-scope checks run before and after the read and again before returning, so no result is
 * acted on after the scope has been replaced.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.content.Context

import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 启动时判断是否存在待完成的首次初始化导入。
 *
 * 在调用方捕获的作用域 [ShopDataScopeToken] 内，于 IO 线程（[Dispatchers.IO]）读取待导入标记。
 * 读取前后都以 [ShopDataScope.requireUnchanged] 校验，IO 期间店作用域被换则抛错，不消费旧结果；
 * 读取异常本地记录（不静默吞）后同样以作用域校验兜底。
 *
 * @return true 表示存在待完成的首次初始化（或读取失败），此时已调用 [openRecovery]。
 */
internal suspend fun resumePendingInitialImport(
    context: Context,
    token: ShopDataScopeToken,
    openRecovery: () -> Unit
): Boolean {
    val returnToRecovery = try {
        withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            val recoveryExists = InitialDataImportStore.pending(context, token.shopId)
            // Stops before the second scope check and the return if the coroutine was cancelled
            // during the read.
            coroutineContext.ensureActive()
            ShopDataScope.requireUnchanged(token)
            recoveryExists
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never logged or turned into a recovery result.
        throw e
    } catch (e: Exception) {
        // Any other exception lands here, including one thrown by a scope check inside the block.
        // The scope is checked again below before falling back to true.
        CoreLogger.e("StartupInitialImport", "读取首次初始化责任失败，返回激活恢复页 token=$token", e)
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(token)
        true
    }

    coroutineContext.ensureActive()
    // 作用域须仍有效，结果不得基于已失效作用域返回。
    ShopDataScope.requireUnchanged(token)
    // Runs only after the final checks pass, and on the caller's context rather than IO.
    if (returnToRecovery) openRecovery()
    return returnToRecovery
}
