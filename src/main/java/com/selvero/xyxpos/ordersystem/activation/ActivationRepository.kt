/*
 * Decides whether this device is activated by asking the server for the status of its trimmed
 * serial number. It then either stores the returned access token and the cached active flag or, on
 * an authoritative inactive answer, clears them. Each state-changing step runs inside a
 * ShopDataScope binding-generation guard and re-checks the cached serial, and a failed check
 * becomes a Failed result. Startup calls verifyActivationBeforeStartupRoute first, which records
 * its result under an identity of serial, binding generation and base URL.
 * verifyActivationForStartupDataChannel later looks that record up with a freshly read identity.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import android.os.SystemClock
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceAuthoritativeUnboundException
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ActivationRepository {
    private const val TAG = "ActivationRepository"
    private const val PAGE_TRACE_TAG = "PageTrace"
    private const val ACTIVATION_GRANT_TYPE = "mobile"

    /**
     * Cleared at the start of every pre-route check, so a record from an earlier pre-route run
     * does not survive into a new one.
     */
    private val startupVerification = StartupActivationVerificationStore()
    /**
     * Completed when a checkActivation call first returns without being cancelled. Later
     * completions have no effect, and it stays incomplete while every call is cancelled.
     */
    private val initialIdentityCheck = CompletableDeferred<Unit>()

    /**
     * Suspends until checkActivation has returned at least once, and returns immediately after
     * that.
     */
    suspend fun awaitInitialIdentityCheck() {
        initialIdentityCheck.await()
    }

    // 启动前完整执行一次激活检测，并记录结果供启动数据通道复用。
    suspend fun verifyActivationBeforeStartupRoute(context: Context): ActivationCheckResult =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            startupVerification.clear()
            // A failed identity read becomes null, but cancellation is rethrown so the coroutine
            // still stops. A null after-identity means the result is returned without being
            // recorded.
            val before = runCatching { startupIdentity(appContext) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            val result = checkActivation(appContext)
            val after = runCatching { startupIdentity(appContext) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            val bindingResult = (result as? ActivationCheckResult.Active)?.bindingRefresh
            // 身份在检测期间变化且不是本次绑定刷新造成的：不记录结果，但仍原样返回。
            val contaminated = if (after == null) {
                false
            } else if (before != after) {
                !(bindingResult != null &&
                    bindingResult.shopToken.generation == after.bindingGeneration &&
                    ShopDataScope.currentShopIdOrNull() == bindingResult.newShopId)
            } else false
            if (!contaminated && after != null) {
                startupVerification.record(after, result)
            }
            result
        }

    // 优先复用启动检测记录的 Active 结果；缓存激活状态或 token 无效时重新检测。
    suspend fun verifyActivationForStartupDataChannel(context: Context): ActivationCheckResult =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val before = runCatching { startupIdentity(appContext) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            val active = before?.let(startupVerification::take)
            // The looked-up result is reused only while the cached activation flag is still set
            // and an access token is present. Otherwise, or when no identity could be read, a full
            // check runs.
            if (active != null &&
                CorePreferenceCache.getCachedActivationActive(appContext) &&
                !CoreAccessTokenStore.getAccessToken(appContext).isNullOrBlank()
            ) {
                CoreLogger.i(TAG, "startup activation reused identity=$before")
                active
            } else {
                checkActivation(appContext)
            }
        }

    /**
     * The pre-route check compares two of these with != to tell whether serial, binding generation
     * or base URL changed while it ran.
     */
    private fun startupIdentity(context: Context): StartupActivationIdentity =
        StartupActivationIdentity(
            DeviceIdentifierUtils.awaitDeviceSn(context).trim(),
            ShopDataScope.bindingGenerationState.value,
            PosNetworkConfig.defaultBaseUrl(context)
        )

    /**
     * Any exception inside becomes Failed, including failed origin checks and rethrown network
     * errors; only cancellation escapes. Early returns for a blank serial or an inactive status
     * still pass through the trailing also, so they complete initialIdentityCheck too.
     */
    suspend fun checkActivation(context: Context): ActivationCheckResult =
        withContext(Dispatchers.IO) {
            runCatching {
                val appContext = context.applicationContext
                val identityStartedAt = SystemClock.elapsedRealtime()
                val deviceSn = DeviceIdentifierUtils.awaitDeviceSn(appContext).trim()
                val bindingGeneration = ShopDataScope.bindingGenerationState.value
                val loadedBindingSnapshot = DeviceBindingStore.loadStrictFieldSnapshot(appContext)
                // Null when no snapshot is stored or it does not resolve against the current shop
                // id and serial. In that case no binding refresh happens later and the identity
                // source is logged as first_install.
                val trustedBinding = loadedBindingSnapshot?.let {
                    it.resolveTrustedDeviceBindingIdentity(
                        ShopDataScope.currentShopIdOrNull(), deviceSn
                    )
                }
                // A blank serial is refused before any network call and returns Failed rather than
                // Inactive, so cached credentials are left untouched.
                if (deviceSn.isBlank()) {
                    CoreLogger.w(TAG, "activation request blocked: missing device sn")
                    return@withContext ActivationCheckResult.Failed(
                        appContext.getString(R.string.activation_fetch_failed_message)
                    )
                }
                val expectedSn = trustedBinding?.sn.orEmpty()
                if (expectedSn.isNotBlank()) {
                    // 可信绑定中的 SN 记为已建立的设备 SN
                    DeviceIdentifierUtils.cacheEstablishedDeviceSn(expectedSn)
                }
                val identitySource = when {
                    expectedSn.isNotBlank() -> "binding"
                    else -> "first_install"
                }
                CoreLogger.perf(
                    PAGE_TRACE_TAG,
                    "activation_identity source=$identitySource cost=${SystemClock.elapsedRealtime() - identityStartedAt}ms"
                )
                val requestStartedAtMs = SystemClock.elapsedRealtime()
                // The Rx call is blocked on inside the IO dispatcher, and the body is cast
                // straight to JSONObject, so any other body type throws and ends as Failed.
                val response = runCatching {
                    CoreNetwork.createService(
                        BaseApiService::class.java,
                        PosNetworkConfig.defaultBaseUrl(appContext)
                    ).checkDeviceActiveStatus(deviceSn, ACTIVATION_GRANT_TYPE)
                        .blockingFirst() as JSONObject
                }.getOrElse { error ->
                    if (error is CancellationException) throw error
                    // Only errors the policy classes as an inactive answer clear credentials.
                    // Every other request error is rethrown to the outer handler and reported as
                    // Failed.
                    if (!ActivationRequestFailurePolicy.shouldTreatAsInactive(error)) {
                        throw error
                    }
                    // Uses the generation read before the request, since no binding refresh has
                    // happened on this path.
                    return@withContext markInactive(appContext, bindingGeneration, deviceSn)
                }
                val activationResponse = parseActivationResponse(
                    response,
                    appContext.getString(
                        R.string.activation_fetch_failed_message
                    ),
                    deviceSn
                )
                val verifiedBinding = activationResponse.verifiedBinding
                // Throws if the cached serial no longer equals the one that was sent, before any
                // binding refresh is applied.
                ShopDataScope.withUnchangedBindingGeneration(bindingGeneration) {
                    check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn)
                }
                // A refresh is applied only when there is both a trusted local binding and a
                // server-verified binding. On first install the local binding is left as it is.
                val bindingRefresh = if (trustedBinding != null && verifiedBinding != null) {
                    DeviceShopBindingReconciler.refreshCurrentBinding(
                        appContext,
                        verifiedBinding
                    )
                } else {
                    null
                }
                // 绑定刷新后以其门店代际为准
                val currentBindingGeneration =
                    bindingRefresh?.shopToken?.generation ?: bindingGeneration
                // Runs after the refresh, so an inactive answer clears credentials under the
                // possibly newer generation.
                if (!activationResponse.active) {
                    return@withContext markInactive(
                        appContext, currentBindingGeneration, deviceSn
                    )
                }
                val accessToken = activationResponse.accessToken
                // The token is confirmed only after the origin check passes inside the guard. The
                // elapsed-realtime taken before the request is passed with the expiry, not the
                // time the response arrived.
                val confirmation = ShopDataScope.withUnchangedBindingGeneration(currentBindingGeneration) {
                    requireTokenOrigin(currentBindingGeneration, deviceSn, bindingRefresh)
                    CoreAccessTokenStore.confirmOAuthAccessToken(
                        accessToken,
                        activationResponse.expiresInSeconds,
                        requestStartedAtMs
                    )
                }
                // The trailing lambda repeats the same origin check and is handed to the store
                // together with the background write.
                CoreAccessTokenStore.persistInBackground(
                    appContext,
                    confirmation,
                    "activation generation=$currentBindingGeneration " +
                        "sn=$deviceSn binding=${bindingRefresh?.shopToken}"
                ) {
                    requireTokenOrigin(
                        currentBindingGeneration,
                        deviceSn,
                        bindingRefresh
                    )
                }
                ShopDataScope.withUnchangedBindingGeneration(currentBindingGeneration) {
                    val cachedSn = DeviceIdentifierUtils.cachedDeviceSn()
                    if (cachedSn != deviceSn) {
                        error("设备绑定身份已变化，请重试")
                    }
                    bindingRefresh?.shopToken?.let(ShopDataScope::requireUnchanged)
                    // An active response without a verified binding, or whose remote device has no
                    // deptId, throws here and becomes Failed before the active flag is saved.
                    val checkedBinding = requireNotNull(verifiedBinding)
                    val deptId = checkedBinding.remoteDevice.deptId!!
                    CorePreferenceCache.saveCachedActivationStatus(appContext, true)
                    CoreLogger.i(TAG, "activation response active shopId=$deptId cached=true")
                    ActivationCheckResult.Active(
                        deptId,
                        checkedBinding,
                        bindingRefresh,
                        currentBindingGeneration,
                        confirmation
                    )
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // Only these two device exceptions clear the cached flag. Other failures leave it
                // set, so canContinueOffline can still allow offline use after a network error.
                if (error is DeviceContractViolationException ||
                    error is DeviceAuthoritativeUnboundException
                ) {
                    // 设备契约违规或权威解绑时清除缓存的激活状态
                    CorePreferenceCache.clearCachedActivationStatus(context)
                }
                CoreLogger.w(TAG, "activation request failed: ${error.message}")
                // Prefers failure text derived from the error and falls back to the generic
                // activation message.
                ActivationCheckResult.Failed(
                    requestFailureTextOrNull(error)?.resolve(context)
                        ?: context.getString(R.string.activation_fetch_failed_message)
                )
            }
        }.also {
            initialIdentityCheck.complete(Unit)
        }

    fun loadLocalAssignedDeviceType(context: Context): SyncDeviceType? {
        val appContext = context.applicationContext
        val assignedType = SyncLocalConfigStore(appContext).loadDeviceTypeOrNull() ?: return null
        // With fixedAppDevicePurpose null the elvis yields true, so any stored type is accepted.
        // With a fixed purpose set, a different stored type returns null.
        return if (fixedAppDevicePurpose?.let { assignedType == it } ?: true) {
            assignedType
        } else {
            null
        }
    }

    /**
     * Used by the inactive path and its background persist. It fails with the same retry message
     * as the token checks when the cached serial changed.
     */
    private fun requireOrigin(bindingGeneration: Long, deviceSn: String) {
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
            check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) {
                "设备绑定身份已变化，请重试"
            }
        }
    }

    // 确认设备 SN 与绑定刷新得到的门店代际均未变化
    private fun requireTokenOrigin(
        bindingGeneration: Long,
        deviceSn: String,
        bindingRefresh: DeviceShopBindingRefreshResult?
    ) {
        ShopDataScope.withUnchangedBindingGeneration(bindingGeneration) {
            check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) {
                "设备绑定身份已变化，请重试"
            }
            bindingRefresh?.shopToken?.let(ShopDataScope::requireUnchanged)
        }
    }

    // 权威未激活：清除缓存的激活状态和 token，并在后台持久化 token 的清除。
    private fun markInactive(
        context: Context,
        bindingGeneration: Long,
        deviceSn: String
    ): ActivationCheckResult.Inactive {
        // Two cleanup steps are handed over: one clears the cached flag, the other clears the
        // token and persists that. A failure is logged with its step name.
        return applyAuthoritativeInactiveResult(
            bindingGeneration,
            {
                ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
                    requireOrigin(bindingGeneration, deviceSn)
                    CorePreferenceCache.clearCachedActivationStatus(context)
                }
            },
            {
                val confirmation = ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
                    requireOrigin(bindingGeneration, deviceSn)
                    CoreAccessTokenStore.clearAccessToken()
                }
                CoreAccessTokenStore.persistInBackground(
                    context,
                    confirmation,
                    "activation inactive generation=$bindingGeneration sn=$deviceSn"
                ) { requireOrigin(bindingGeneration, deviceSn) }
            }
        ) { step, error ->
            CoreLogger.e(TAG, "权威未激活回执的本地凭证清理失败 step=$step", error)
        }
    }

    /**
     * Offline use needs all three: the cached active flag, a trusted binding for the current shop
     * and serial, and a permitted local device type.
     */
    fun canContinueOffline(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!CorePreferenceCache.getCachedActivationActive(appContext)) return false
        // Uses the non-suspending serial read because this function is not a coroutine.
        val deviceSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        val trustedBinding = DeviceBindingStore.loadStrictFieldSnapshot(appContext)
            ?.let {
                it.resolveTrustedDeviceBindingIdentity(
                    ShopDataScope.currentShopIdOrNull(),
                    deviceSn
                )
            }
        return trustedBinding != null &&
                loadLocalAssignedDeviceType(appContext) != null
    }
}
