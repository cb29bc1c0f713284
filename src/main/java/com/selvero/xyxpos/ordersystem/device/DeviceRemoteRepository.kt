/*
 * Publishes the shop's full device topology from the master POS to the backend, and checks the
 * authoritative device list the backend returns. The entry point captures the current
 * device-control request and local runtime as an origin, then switches to the IO dispatcher. There
 * it gets or reuses a device-identity token, reads the backend members and the local devices,
 * selects which assigned devices to publish, and sends them in one batch. After each step, and
 * inside callbacks handed to other components, the code checks that the coroutine is still active
 * and the origin is still current. Writes are serialized per shop, and a per-shop revision counter
 * discards backend snapshots that were read before another write.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreRequestBudget
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import com.alibaba.fastjson.JSONArray

object DeviceRemoteRepository {

    private const val TAG = "DeviceRemoteRepository"
    /**
     * Holds the origin that obtained a token, paired with that token. It is reused only for an
     * origin with the same producer, and only while the token store still holds exactly that
     * token. It is read and written from IO coroutines.
     */
    @Volatile
    private var topologyCredential: Pair<DeviceTopologyUploadOrigin, String>? = null
    private val topologyWrites = KeyedSuspendOperationGate<Long>()
    /**
     * Per-shop counter that goes up after every attempted batch write; a missing entry reads as 0.
     * Every access synchronizes on the map itself.
     */
    private val topologyWriteRevisions = mutableMapOf<Long, Long>()

    /**
     * Returns null when no assigned device remains or a concurrent write made the snapshot stale.
     * Otherwise it returns the identities that were just published or already matched the backend.
     * requireNotNull throws when there is no local runtime state.
     */
    internal suspend fun uploadFullDeviceList(context: Context): Set<DeviceUploadIdentity>? {
        val origin = DeviceTopologyUploadOrigin(
            request = OrderSyncTaskService.captureDeviceControlRequest(),
            runtime = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        )
        // Checked on the caller's side first, so an origin that is already stale fails before any
        // IO work is scheduled.
        origin.requireCurrent()
        return withContext(Dispatchers.IO) {
            uploadFullDeviceList(context.applicationContext, origin)
        }
    }

    private suspend fun uploadFullDeviceList(
        context: Context,
        origin: DeviceTopologyUploadOrigin
    ): Set<DeviceUploadIdentity>? {
        val token = origin.request.token
        val runtime = origin.runtime
        val masterRevision = runtime.masterRevision
        // The coroutine context is captured here so lambdas run by other components can still
        // check this coroutine's cancellation along with the origin.
        val execution = coroutineContext
        execution.requireCurrent(origin)
        val cached = topologyCredential
        // Cache hit: same producer and an unchanged stored token skip the activation call
        // entirely. Any mismatch falls through to a fresh activation by SN.
        val localDeviceToken = if (cached?.first?.sameProducerAs(origin) == true &&
            CoreAccessTokenStore.accessTokenState.value == cached.second
        ) {
            cached.second
        } else {
            fun ensureCurrent() = execution.requireCurrent(origin)
            val localDeviceSn = DeviceIdentifierUtils.awaitDeviceSn(context).trim()
            ensureCurrent()
            if (localDeviceSn.isBlank()) {
                throw IllegalStateException("MASTER_DEVICE_SN_MISSING")
            }
            val activationStartedAt = SystemClock.elapsedRealtime()
            // The activation lookup has a 10-second budget; blockingFirst is acceptable only
            // because this runs on the IO dispatcher.
            val identity = CoreRequestBudget.within(10_000L) {
                CoreNetwork.createService(
                    BaseApiService::class.java,
                    PosNetworkConfig.defaultBaseUrl(context)
                ).checkDeviceActiveStatus(localDeviceSn, "mobile")
                    .blockingFirst()
            }
            val freshToken = identity.getString("access_token")
            if (freshToken.isNullOrBlank()) {
                throw IllegalStateException("MASTER_ACCESS_TOKEN_MISSING")
            }
            ensureCurrent()
            val receipt = CoreDeviceActivationReceipt.fromOAuth(identity, localDeviceSn)
            val verifiedBinding = VerifiedCurrentDeviceBinding.fromActivation(receipt)
            // Throws when the device now belongs to another shop, so the fresh token is never
            // confirmed, persisted or cached.
            confirmBusinessTokenShop(
                context = context,
                verified = verifiedBinding,
                expectedToken = token
            )
            ensureCurrent()
            // The token is confirmed only while the shop data scope still matches the captured
            // token.
            val freshState = ShopDataScope.withUnchanged(token) {
                ensureCurrent()
                CoreAccessTokenStore.confirmOAuthAccessToken(
                    accessToken = freshToken,
                    expiresInSeconds = receipt.expiresInSeconds,
                    requestStartedAtElapsedRealtime = activationStartedAt
                )
            }
            // The guard lambda lets the background persistence abort once this origin is
            // superseded.
            CoreAccessTokenStore.persistInBackground(
                context = context,
                confirmation = freshState,
                reason = "master topology token=${token} sn=$localDeviceSn revision=$masterRevision"
            ) { origin.requireCurrent() }
            ensureCurrent()
            // The cache is written only after every check has passed.
            topologyCredential = origin to freshToken
            CoreLogger.i(
                TAG,
                "新主 POS 已获取本机 token shopId=${token.shopId} master=${runtime.sn} revision=$masterRevision"
            )
            freshToken
        }
        execution.requireCurrent(origin)
        // 设备记录和权威上报使用本机身份的 token。
        val deviceUnitService = CoreNetwork.createDeviceIdentityService(localDeviceToken) {
            execution.requireCurrent(origin)
        }
        // The revision is read before the backend snapshot and compared again inside the gate. For
        // example, this call reads 3, another upload for the same shop writes and bumps it to 4,
        // and this call then returns null instead of publishing from a stale snapshot.
        val writeRevisionBeforeRead = synchronized(topologyWriteRevisions) {
            topologyWriteRevisions[token.shopId].orDefault()
        }
        val backendSnapshot = DeviceDirectoryRepository.refreshBackendMembers(
            deviceUnitService,
            token
        ) { execution.requireCurrent(origin) }
        execution.requireCurrent(origin)
        val allDevices = DeviceDirectoryRepository.loadLocalDevices(context, token) {
            execution.requireCurrent(origin)
        }
        execution.requireCurrent(origin)
        // Sorting by SN keeps the payload order deterministic across runs.
        val authoritativeDevices = allDevices.filterAssignedDevicesForUpload()
            .sortedBy { it.sn }
        val ignoredDevices = allDevices.filterNot { it in authoritativeDevices }
        if (ignoredDevices.isNotEmpty()) {
            CoreLogger.i(
                TAG,
                "设备用途上报过滤未分配或待解绑设备 shopId=${token.shopId} devices=${JSON.toJSONString(ignoredDevices)}"
            )
        }
        if (authoritativeDevices.isEmpty()) {
            return null
        }
        // Devices with no backend binding or a changed identity land in changedIdentity and are
        // left out of accepted.
        val authoritativeSelection = selectAuthoritativeDeviceUpload(
            local = authoritativeDevices,
            backend = backendSnapshot,
            hostSn = runtime.sn
        )
        if (authoritativeSelection.changedIdentity.isNotEmpty()) {
            CoreLogger.w(
                TAG,
                "设备用途上报排除后台无绑定或身份变更记录 shopId=${token.shopId} " +
                    "changedIdentity=${JSON.toJSONString(authoritativeSelection.changedIdentity)} " +
                    "backend=${JSON.toJSONString(backendSnapshot)}"
            )
        }
        val acceptedDevices = authoritativeSelection.accepted
        // Only the runtime's own SN gets host true. With runtime SN A and devices A and B, the
        // entries are host=true for A and host=false for B.
        val payload = acceptedDevices.map { device ->
            linkedMapOf(
                "id" to device.deviceId,
                "type" to device.deviceTypeCode,
                "host" to (device.sn == runtime.sn)
            )
        }
        val body = JSON.toJSONString(payload)
        // Accepted devices must carry a deviceId; a null here throws.
        val uploadedDevices = acceptedDevices.mapTo(linkedSetOf()) { device ->
            DeviceUploadIdentity(sn = device.sn, deviceId = requireNotNull(device.deviceId))
        }
        execution.requireCurrent(origin)
        val backendBySn = backendSnapshot.associateBy { member -> member.sn }
        // True when every accepted device already has a backend member with the same type and host
        // flag, in which case no write is sent. An empty accepted list also gives true and returns
        // an empty set.
        val alreadyPublished = acceptedDevices.all { device ->
            val remote = backendBySn[device.sn]
            remote != null &&
                remote.type == device.deviceTypeCode &&
                remote.host == (device.sn == runtime.sn)
        }
        // 同一店铺的拓扑写入串行执行。
        return topologyWrites.runExclusive(token.shopId) {
            execution.requireCurrent(origin)
            val currentWriteRevision = synchronized(topologyWriteRevisions) {
                topologyWriteRevisions[token.shopId].orDefault()
            }
            if (currentWriteRevision != writeRevisionBeforeRead) {
                // 读取后台快照之后已有其他写入，快照已失效，放弃本次上报。
                return@runExclusive null
            }
            if (alreadyPublished) {
                return@runExclusive uploadedDevices
            }
            CoreLogger.i(
                TAG,
                "完整设备列表上报 shopId=${token.shopId} master=${runtime.sn} revision=$masterRevision body=$body"
            )
            // The serialized payload is parsed back into a JSONArray because the body factory
            // takes that form.
            val requestBody = CoreRequestBodyFactory.json(JSON.parseArray(body))
            try {
                val responseBody = CoreRequestBudget.within(10_000L) {
                    deviceUnitService.batchSetDeviceType(requestBody).blockingFirst().string()
                }
                CoreLogger.i(
                    TAG,
                    "完整设备列表上报响应 shopId=${token.shopId} master=${runtime.sn} revision=$masterRevision body=$responseBody"
                )
                execution.requireCurrent(origin)
                // check throws IllegalStateException unless the success envelope's data field is
                // exactly true.
                check(CoreResponseBodyParser.requireSuccess(responseBody).body.getBoolean("data") == true)
                uploadedDevices
            } finally {
                // 尝试写入后推进版本，使此前读取的后台快照失效。
                synchronized(topologyWriteRevisions) {
                    topologyWriteRevisions[token.shopId] =
                        topologyWriteRevisions[token.shopId].orDefault() + 1L
                }
            }
        }
    }

    /**
     * ensureActive throws CancellationException for a cancelled job before the origin itself is
     * checked.
     */
    private fun kotlin.coroutines.CoroutineContext.requireCurrent(origin: DeviceTopologyUploadOrigin) {
        ensureActive()
        origin.requireCurrent()
    }

    private fun Long?.orDefault() = this ?: 0L

    // 设备所属店铺与预期不一致时，刷新本机绑定、回到激活页并终止当前请求。
    internal suspend fun confirmBusinessTokenShop(
        context: Context,
        verified: VerifiedCurrentDeviceBinding,
        expectedToken: ShopDataScopeToken,
    ) {
        // A changed shop scope fails here, before the device's department is compared.
        ShopDataScope.requireUnchanged(expectedToken)
        if (verified.remoteDevice.deptId != expectedToken.shopId) {
            DeviceShopBindingReconciler.refreshCurrentBinding(context, verified)
            context.applicationContext.startActivity(
                Intent(context.applicationContext, ActivationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            // The activation screen is already started when this throws, so the caller's request
            // is aborted while the UI moves to activation.
            throw DeviceContractViolationException(
                "设备已切换店铺，终止旧店请求：old=${expectedToken.shopId}, new=${verified.remoteDevice.deptId}"
            )
        }
    }
}

/**
 * Any bad row makes the whole call throw DeviceContractViolationException rather than skipping
 * that row, so callers get either a fully valid list or no list.
 */
internal fun parseAuthoritativeDeviceList(
    body: JSONObject,
    shopId: Long,
): List<DeviceRemoteInfo> {
    val data = body["data"] as? JSONArray
        ?: throw DeviceContractViolationException("店铺设备列表成功响应缺少 data 数组")
    val result = buildList(data.size) {
        for (index in 0 until data.size) {
            val item = data[index] as? JSONObject
                ?: throw DeviceContractViolationException("店铺设备列表第 $index 项不是对象")
            val device = item.toDeviceRemoteInfo()
            if (device.deptId != shopId) {
                throw DeviceContractViolationException(
                    "店铺设备列表包含错店数据：expected=$shopId, actual=${device.deptId}",
                )
            }
            // Each row needs a positive id and a non-blank SN; the department check above has
            // already confirmed it is the expected shop.
            if (device.id == null || device.id <= 0L || device.sn.isBlank()) {
                throw DeviceContractViolationException("店铺设备列表第 $index 项身份不完整")
            }
            // The trailing boolean flag is always cleared on rows from the authoritative list.
            add(device.copy(isLocal = false))
        }
    }
    // Duplicates are checked after the full list is built, and the first repeated key is reported.
    // For example, ids 5, 7, 5 count as 5→2 and 7→1, so the call throws naming 5.
    result.groupingBy { it.id }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
        throw DeviceContractViolationException("店铺设备列表包含重复设备 ID：${duplicate.key}")
    }
    result.groupingBy { it.sn }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
        throw DeviceContractViolationException("店铺设备列表包含重复设备 SN：${duplicate.key}")
    }
    return result
}
