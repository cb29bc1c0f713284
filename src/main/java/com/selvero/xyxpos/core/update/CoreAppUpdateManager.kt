/*
 * Decides whether an update check may run on this device and prepares it for CoreAppUpdateEngine,
 * using OrderSyncBridge.localHostState to tell a host from a secondary. A host clears any start
 * confirmation and normally passes through CoreAppUpdateHostRecovery before the engine runs. A
 * secondary needs a connected master that reports a newer version, and a start identity that
 * CoreAppUpdateStartGate has authorized. Failures are logged and passed to onFailure rather than
 * thrown.
 */
package com.selvero.xyxpos.core.update

import android.app.Activity
import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger

object CoreAppUpdateManager {
    /**
     * Called with true on a host and false on a secondary. A null provider or a throwing call
     * fails the check with phase FAILED.
     */
    @Volatile
    var sourceProvider: ((Boolean) -> CoreAppUpdateSource)? = null

    /**
     * Its result goes into CoreAppUpdateStartIdentity, so a different value makes a secondary ask
     * for a new start confirmation.
     */
    @Volatile
    var sourceIdentityProvider: (() -> Any?)? = null

    internal fun peekSourceIdentity(): Any? = try {
        sourceIdentityProvider?.invoke()
    } catch (exception: Exception) {
        // 取身份失败只记录日志，按无身份处理。
        CoreLogger.e("CoreAppUpdate", "读取升级来源身份失败", exception)
        null
    }

    fun check(
        activity: Activity,
        onChecking: () -> Unit,
        onNoUpdate: () -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // 手动升级只在本机为主机时执行。
        if (OrderSyncBridge.localHostState.value != true) return
        val applicationContext = activity.applicationContext
        check(
            context = applicationContext,
            showPrompt = true,
            onChecking = onChecking,
            onLatest = onNoUpdate,
            onFailure = onFailure
        )
    }

    /**
     * 主机直接取源检查（必要时先做主机恢复）；分机需主机版本更新且经开始确认后才取源检查。
     * 返回 false 表示更新仍在进行中，本次未处理。
     */
    internal fun check(
        context: Context,
        showPrompt: Boolean,
        onChecking: () -> Unit = {},
        onLatest: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        skipRecovery: Boolean = false
    ): Boolean {
        // The prompt and the backend update apply to a host only, so a secondary always checks
        // silently with updateBackend false.
        fun execute(host: Boolean, source: CoreAppUpdateSource): Boolean =
            CoreAppUpdateEngine.check(
                context = context,
                logicalAppId = "PROD",
                country = "OUV",
                manual = true,
                showPrompt = host && showPrompt,
                onChecking = onChecking,
                onLatest = onLatest,
                onFailure = onFailure,
                source = source,
                autoInstall = true,
                updateBackend = host
            )

        // When the role is unknown (null), nothing runs and the call reports true.
        val isLocalHost = OrderSyncBridge.localHostState.value ?: return true
        if (isLocalHost) {
            CoreAppUpdateStartGate.clearPending()
        }
        if (!isLocalHost) {
            val masterState = CoreMasterConnection.state.value
            val remoteVersion = masterState.masterVersion
            // Without a live master link and both versions known, a secondary skips the check
            // silently.
            val connectedRemoteVersion = OrderSyncBridge.masterCommunicationConnectedState.value == true &&
                !remoteVersion.isNullOrBlank() &&
                masterState.localVersion.isNotBlank()
            if (!connectedRemoteVersion) return true
            // 主机版本不比本机新时，清掉旧的确认状态。
            try {
                // For example, local "1.2" against master "1.2.0" compares equal, so there is no
                // update and the gate is reset.
                if (!isNewAppVersion(masterState.localVersion, remoteVersion!!)) {
                    CoreAppUpdateStartGate.clearPending()
                    return true
                }
            } catch (exception: Exception) {
                CoreLogger.e("CoreAppUpdate", "主分机版本不可比较 versions=$masterState", exception)
                onFailure(exception)
                return true
            }
            val identity = CoreAppUpdateStartIdentity(
                localVersion = masterState.localVersion,
                masterVersion = remoteVersion!!,
                bindingGeneration = ShopDataScope.bindingGenerationState.value,
                sourceIdentity = peekSourceIdentity()
            )
            // The first call with a new identity returns false here and starts the gate's
            // countdown. The check goes on only once start has authorized this same identity.
            if (!CoreAppUpdateStartGate.permits(identity)) return true
        }
        val source = try {
            sourceProvider?.invoke(isLocalHost)
                ?: error("APP_UPDATE_SOURCE_UNAVAILABLE")
        } catch (exception: Exception) {
            CoreLogger.e("CoreAppUpdate", "捕获更新来源失败 host=$isLocalHost", exception)
            CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
            onFailure(exception)
            return true
        }
        if (isLocalHost && !skipRecovery) {
            // 更新仍在进行时不再发起检查。
            if (CoreAppUpdateEngine.workInProgress.value) return false
            // Recovery runs first and execute is called from its callback, so the engine's result
            // is not returned from this path.
            CoreAppUpdateHostRecovery.check(
                context.applicationContext,
                source,
                onFailure = onFailure
            ) {
                execute(isLocalHost, source)
            }
            return true
        }
        return execute(isLocalHost, source)
    }
}
