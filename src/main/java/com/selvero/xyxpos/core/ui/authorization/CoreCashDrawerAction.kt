/*
 * Opens the cash drawer behind a permission check, allowing one open at a time. The dispatcher's
 * run callback takes the executing grant, claims a shared flag and launches an isolated coroutine
 * that re-checks the shop scope and the grant on the IO dispatcher before the print coordinator
 * opens the drawer. The outcome appears as a prominent notice, and the flag clears when the job
 * ends.
 */
package com.selvero.xyxpos.core.ui.authorization

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared by every caller and cleared by the job's completion handler, whether the job succeeds,
 * fails or is cancelled.
 */
private val cashDrawerExecuting = AtomicBoolean(false)

fun CoreAuthorizedActionDispatcher.openCashDrawer(
    context: Context,
    scope: CoroutineScope,
    requirePassword: Boolean = false
) {
    // Early exit that skips the authorization prompt while an open is in flight; the compareAndSet
    // below settles races.
    if (cashDrawerExecuting.get()) return
    val permissionCode = "pos_settings_cashDrawer"
    this.run(
        code = permissionCode,
        requirePassword = requirePassword
    ) {
        val grant = executingGrant ?: return@run
        if (!cashDrawerExecuting.compareAndSet(false, true)) return@run
        val token = grant.context.token
        val sessionId = grant.context.sessionId
        scope.launchIsolated {
            try {
                withContext(Dispatchers.IO) {
                    ShopDataScope.requireUnchanged(token)
                    // Re-checked after the thread switch, so a grant replaced meanwhile throws
                    // into the error path instead of opening the drawer.
                    check(isGrantCurrent(grant))
                    CorePrintCoordinatorStore.get().openCashDrawer(token)
                }
                CoreProminentNoticeManager.showSuccess(context.getString(R.string.core_common_cash_drawer_opened))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    tag = "CashDrawerAuthorization",
                    message = "授权后开钱箱失败 shopId=${token?.shopId} sessionId=$sessionId permissionCode=$permissionCode",
                    throwable = cause
                )
                // Request-specific failure text wins over the generic message.
                val text = requestFailureTextOrNull(cause)?.resolve(context)
                    ?: context.getString(R.string.core_common_cash_drawer_failed)
                CoreProminentNoticeManager.showError(text)
            }
        }.invokeOnCompletion {
            cashDrawerExecuting.set(false)
        }
    }
}

@Composable
fun rememberCashDrawerAction(): () -> Unit {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val context = LocalContext.current
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    // A null dispatcher makes the returned handler do nothing.
    return remember(dispatcher, context, lifecycleScope) {
        {
            dispatcher?.openCashDrawer(context = context, scope = lifecycleScope)
        }
    }
}
