/*
 * Each call reads the registered provider once and then works only with that instance. Before
 * registration, the two peek/load calls return null, loadRuntimeDevices returns an empty list and
 * unbind returns a failed result, but the type-change calls throw. The two flows with
 * validateOrigin hand a local requireCurrent checker to the provider, so the same checks also run
 * inside the provider's work and not only before and after it.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Routes token-bound device binding, runtime query and type-change calls to the
 * runtime provider registered via [registerProvider].
 * Around provider calls the shop scope token, the coroutine's activity and the
 * provider identity are re-checked; a replaced provider cancels the call.
 */
object CoreDeviceRuntimeBridge {

    /**
     * Volatile so a provider registered on one thread is seen by calls on others. The identity
     * check in requireCurrent detects when it is replaced.
     */
    @Volatile
    private var provider: CoreDeviceRuntimeProvider? = null

    fun registerProvider(provider: CoreDeviceRuntimeProvider) {
        this.provider = provider
    }

    fun peekLocalRuntimeDevice(): CoreLocalDeviceRuntimeInfo? {
        return provider?.peekLocalRuntimeDevice()
    }

    fun loadLocalDeviceBinding(): CoreLocalDeviceBindingInfo? {
        return provider?.loadLocalDeviceBinding()
    }

    suspend fun loadRuntimeDevices(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = {}
    ): List<CoreDeviceRuntimeInfo> {
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
        val activeProvider = provider ?: return emptyList()
        // Captured once, so the nested checker tests this call's job even when the provider
        // invokes it later.
        val execution = coroutineContext
        fun requireCurrent() {
            execution.ensureActive()
            ShopDataScope.requireUnchanged(token)
            // Reference identity: registering a new but equal provider still counts as a
            // replacement and cancels this load.
            if (provider !== activeProvider) {
                throw CancellationException("设备名单提供器已替换 token=$token")
            }
            validateOrigin()
        }
        requireCurrent()
        val devices = activeProvider.loadRuntimeDevices(token, ::requireCurrent)
        requireCurrent()
        return devices
    }

    suspend fun unbindDevice(request: CoreDeviceUnbindRequest): CoreDeviceUnbindResult {
        return provider?.unbindDevice(request) ?: CoreDeviceUnbindResult(
            success = false,
            message = "设备解绑能力未初始化"
        )
    }

    suspend fun recordDeviceTypeChange(
        sourceSn: String,
        body: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ) {
        // Unlike loadRuntimeDevices, a missing provider throws IllegalStateException here, and the
        // scope token is first checked inside requireCurrent.
        val activeProvider = provider ?: error("设备运行态未初始化")
        val execution = coroutineContext
        fun requireCurrent() {
            execution.ensureActive()
            ShopDataScope.requireUnchanged(token)
            if (provider !== activeProvider) {
                throw CancellationException("用途保存提供器已替换 token=$token sourceSn=$sourceSn body=$body")
            }
            validateOrigin()
        }
        requireCurrent()
        activeProvider.recordDeviceTypeChange(sourceSn, body, token, ::requireCurrent)
        requireCurrent()
    }

    suspend fun requestLocalDeviceTypeChange(body: String, token: ShopDataScopeToken): Boolean {
        ShopDataScope.requireUnchanged(token)
        val provider = provider ?: error("设备运行态未初始化")
        val applied = provider.requestLocalDeviceTypeChange(body, token)
        ShopDataScope.requireUnchanged(token)
        return applied
    }
}
