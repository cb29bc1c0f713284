package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter
import com.selvero.xyxpos.sync.core.SyncTargetSendGate
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import com.selvero.xyxpos.sync.model.isSameSyncScope
import org.json.JSONObject

class MasterSlaveSyncManager(
    private val transport: SyncTransport,
    private val businessSecurityProvider: (Long) -> BusinessDataTransportSecurity,
    private val controlSecurityProvider: (Long) -> BusinessDataTransportSecurity,
) {
    private val leaderFenceLock = Any()
    @Volatile private var localConfig: SyncInitConfig? = null
    @Volatile private var latestRoleDecision: SyncRoleDecision? = null
    @Volatile private var discoveredPeers: Map<String, SyncPeer> = emptyMap()
    @Volatile private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()
    private val peerConnectionRoutes = PeerConnectionRoutes()
    private val sendFailureLogLimiter = SyncLogRateLimiter()
    private val targetSendGate = SyncTargetSendGate()
    private val interactiveSendGate = SyncTargetSendGate()
    private val controlSendGate = SyncTargetSendGate()
    private val heartbeatSendGate = SyncTargetSendGate()
    private val heartbeatAckSendGate = SyncTargetSendGate()
    private val maintenanceSendGate = SyncTargetSendGate()

    private companion object {
        private const val TAG = "MasterSlaveSyncManager"
        private const val CONTROL_COMMAND_PREFIX = "pos_control_v1:"
    }

    /**
     * 把本机地址更新到 transport 和本地配置。
     */
    fun updateLocalLocation(location: SyncDeviceLocation): Boolean {
        val current = requireConfig()
        // An unchanged location returns false and leaves the transport alone.
        if (current.localLocation == location) return false
        val sameTransport = current.localLocation.channel == location.channel &&
            current.localLocation.port == location.port
        localConfig = current.copy(localLocation = location)
        if (sameTransport) {
            // 通道和端口未变时只更新服务地址，避免关闭并重新绑定本机监听端口。
            transport.updateLocalDevice(current.localProfile, location)
        } else {
            // On a channel or port change the transport is fully reopened. The discovery listener
            // is set again before open, so it is already in place when the transport starts.
            transport.close()
            transport.setPeerDiscoveredListener(::handlePeerDiscovered)
            transport.open(current.localProfile, location, ::handleIncomingPayload)
        }
        CoreLogger.i(TAG, "update local location sn=${current.localProfile.sn}, address=${location.address}")
        return true
    }

    /**
     * 向指定设备发送单条消息，按交互优先级发送。
     */
    fun sendToPeer(
        peerSn: String,
        payload: SyncPayload,
        validateBeforeSend: () -> Unit = {},
    ): Boolean {
        // Interactive sends use their own gate and the 3000 ms default, unless the payload
        // classifies as heartbeat, control or maintenance.
        return sendPayloadSequenceToPeer(
            peerSn,
            sequenceOf(payload),
            interactive = true,
            validateBeforeSend = validateBeforeSend,
        )
    }

    /**
     * 批量发送多条消息。
     */
    fun sendPayloadsToPeer(peerSn: String, payloads: List<SyncPayload>): Boolean {
        // Non-interactive sends use the 30000 ms default for ordinary data.
        return sendPayloadSequenceToPeer(peerSn, payloads.asSequence())
    }

    /**
     * 更新本机营业数据安全协议版本和 HMAC 密钥标识，并通知 transport。
     */
    fun updateLocalBusinessDataSecurity(protocolVersion: Int, hmacKeyId: String) {
        // Versions of zero or below throw IllegalArgumentException.
        require(protocolVersion > 0) { "营业数据安全协议版本无效" }
        // The config and the role decision are replaced together under the lock, so both always
        // hold the same profile. The transport is notified after the lock is released.
        val updatedConfig = synchronized(leaderFenceLock) {
            // When not yet initialised, the call returns without doing anything. The same applies
            // when the key and version are unchanged.
            val current = localConfig ?: return
            if (
                current.localProfile.businessProtocolVersion == protocolVersion &&
                current.localProfile.businessHmacKeyId == hmacKeyId
            ) return
            val profile = current.localProfile.copy(
                businessProtocolVersion = protocolVersion,
                businessHmacKeyId = hmacKeyId,
            )
            val next = current.copy(localProfile = profile)
            localConfig = next
            latestRoleDecision = latestRoleDecision?.copy(localProfile = profile)
            next
        }
        transport.updateLocalDevice(updatedConfig.localProfile, updatedConfig.localLocation)
        CoreLogger.i(TAG, "business credentials updated keyId=$hmacKeyId, sn=${updatedConfig.localProfile.sn}")
    }

    // KDS 工作范围变化时更新本机资料并通知 transport。
    fun updateLocalKdsWork(responsibilities: Set<KdsWorkResponsibility>, stalls: Set<Long>) {
        val updated = synchronized(leaderFenceLock) {
            // When not yet initialised, or when the responsibilities and stalls are unchanged, the
            // call returns without notifying the transport.
            val current = localConfig ?: return
            if (
                current.localProfile.kdsWorkResponsibilities == responsibilities &&
                current.localProfile.kdsBoundStallIds == stalls
            ) return
            val profile = current.localProfile.copy(
                kdsWorkResponsibilities = responsibilities,
                kdsBoundStallIds = stalls,
            )
            val next = current.copy(localProfile = profile)
            localConfig = next
            latestRoleDecision = latestRoleDecision?.copy(localProfile = profile)
            next
        }
        transport.updateLocalDevice(updated.localProfile, updated.localLocation)
    }

    /**
     * Streams a sequence of payloads to one peer through a single send gate.
     */
    fun sendPayloadSequenceToPeer(
        peerSn: String,
        payloads: Sequence<SyncPayload>,
        sendTimeoutMillis: Long? = null,
        interactive: Boolean = false,
        validateBeforeSend: () -> Unit = {},
    ): Boolean {
        val current = localConfig ?: run {
            CoreLogger.w(TAG, "send skipped because sync manager is not initialized, sn=$peerSn")
            return false
        }
        val iterator = payloads.iterator()
        // Only the first payload decides the peer lookup, the checks, the gate and the timeout for
        // the whole sequence; later payloads are not classified again.
        val firstPayload = if (iterator.hasNext()) iterator.next() else null
        val bootstrapCredentials = firstPayload?.isCredentialsBootstrapPayload() == true
        if (bootstrapCredentials && getPeerForCredentialRepair(peerSn) == null) return false
        // Peers from credentialBootstrapPeers are used only when the first payload is a
        // credentials bootstrap; otherwise only discoveredPeers count.
        val peer = discoveredPeers[peerSn] ?: credentialBootstrapPeers[peerSn]?.takeIf {
            bootstrapCredentials
        } ?: run {
            if (shouldLogMissingPeer(peerSn)) {
                CoreLogger.w(TAG, "peer not found, sn=$peerSn")
            }
            return false
        }
        // An empty sequence still needs a known peer, but then counts as success without taking a
        // gate or touching the transport.
        if (firstPayload == null) return true
        if (
            firstPayload.requiresSameAppVersion() &&
            !hasSameAppVersion(current.localProfile, peer.profile)
        ) {
            CoreLogger.w(
                TAG,
                "APP版本不一致，停止本设备营业传输 local=${current.localProfile} target=$peer payload=$firstPayload"
            )
            return false
        }
        // The security-compatibility check is skipped for credentials bootstrap, since that
        // payload carries the credentials the check compares.
        if (
            !canReceiveBusinessMessages(peer.profile) ||
            !isSameSyncScope(current.localProfile, peer.profile) ||
            (!bootstrapCredentials &&
                !isBusinessDataSecurityCompatible(current.localProfile, peer.profile))
        ) return false
        // The first payload was already taken from the iterator; put it back in front of the rest.
        val nonEmptyPayloads = sequence {
            yield(firstPayload)
            yieldAll(iterator)
        }
        var transportSent = 0
        var finalAddress = peer.location.address
        // Each provider is called at most once per send, and only if a payload of its kind is
        // actually signed.
        val businessSecurity by lazy { businessSecurityProvider(current.localProfile.shopId) }
        val controlSecurity by lazy { controlSecurityProvider(current.localProfile.shopId) }
        // Payloads are signed lazily, one at a time, as the transport pulls them.
        val outgoing = nonEmptyPayloads.map { payload ->
            if (payload.requiresSameAppVersion() && !hasSameAppVersion(current.localProfile, peer.profile)) {
                // The version check runs again for each payload because later payloads may need it
                // when the first did not. The exception is raised while the transport pulls
                // messages, so the catch below turns it into a false result.
                error("APP版本不一致 local=${current.localProfile} target=$peer payload=$payload")
            }
            // This counts payloads pulled so far, including one whose signing then throws, so the
            // logged count can exceed what was delivered.
            transportSent += 1
            // 按 payload 类型选择营业或控制安全凭据签名。
            val signed = SyncMessage(
                sn = current.localProfile.sn,
                shopId = current.localProfile.shopId,
                toSn = peer.profile.sn,
                payload = payload,
                environment = current.localProfile.environment,
            ).let {
                BusinessDataTransportAuthenticator.sign(
                    it,
                    if (payload.requiresSameAppVersion()) businessSecurity else controlSecurity
                )
            }
            signed
        }
        // LAN transport 在对端的候选地址间发送，并记录实际连接的地址。
        val sendSigned: (Long) -> Boolean = { given ->
            validateBeforeSend()
            try {
                // The property is copied to a local value so the LanSyncTransport type check can
                // narrow it.
                val transport = transport
                if (transport is LanSyncTransport) {
                    transport.sendSequenceToLocations(
                        locations = peerConnectionLocations(peer),
                        messages = outgoing,
                        defaultTimeoutMillis = given,
                        onAddressSelected = {
                            finalAddress = it.address
                            peerConnectionRoutes.connected(peer, it.address)
                        },
                        writeGate = validateBeforeSend,
                    )
                } else {
                    transport.sendSequence(peer.location, outgoing, given)
                }
            } catch (e: Exception) {
                CoreLogger.e(
                    TAG,
                    "send failed with exception local=${current.localProfile.sn}, target=$peerSn, count=$transportSent",
                    e
                )
                false
            }
        }
        // Master election and recovery control commands go through the maintenance gate.
        val payloadControlCommand = firstPayload?.type == SyncPayloadType.COMMAND &&
            firstPayload.body.startsWith(CONTROL_COMMAND_PREFIX) &&
            runCatching {
                // A body that is not valid JSON after the prefix counts as not a control command
                // instead of throwing.
                JSONObject(firstPayload.body.removePrefix(CONTROL_COMMAND_PREFIX)).optString("action") in
                    setOf(
                        "RESERVE_MASTER", "PENDING_REPORTS", "COMMIT_MASTER", "RECOVER_MASTER_PENDING",
                        "RELEASE_MASTER", "SET_LOCAL_MASTER", "PING", "REFRESH_DB",
                    )
            }.getOrDefault(false)
        val firstBusinessType = firstPayload
            ?.takeIf { it.type == SyncPayloadType.DATA }
            ?.body?.let(BusinessMessageCodec::peekBusinessTypeName)
        val bootstrapDataPayload = firstBusinessType == "DATABASE_BOOTSTRAP"
        val controlPayload = firstPayload?.type == SyncPayloadType.ACK ||
            firstPayload?.type == SyncPayloadType.HEARTBEAT ||
            (
                firstPayload?.type == SyncPayloadType.COMMAND &&
                    firstPayload.body.startsWith(CONTROL_COMMAND_PREFIX)
                ) ||
            firstBusinessType in setOf(
                "DEVICE_HEARTBEAT",
                "DEVICE_HEARTBEAT_ACK",
                "BUSINESS_MESSAGE_ACK",
                "STAFF_SESSION_HEARTBEAT",
                "DATABASE_BOOTSTRAP",
            )
        val sendMaintenancePayload = payloadControlCommand || bootstrapDataPayload
        // The order of these branches matters. The heartbeat ACK is tested before the heartbeat.
        // Maintenance payloads also match controlPayload, and DATABASE_BOOTSTRAP is in both sets,
        // so maintenance must be tested before control.
        val gate = if (
            firstBusinessType == "DEVICE_HEARTBEAT_ACK"
        ) {
            // 心跳 ACK 使用独立的发送门，不排在本设备出站心跳之后。
            heartbeatAckSendGate
        } else if (
            firstBusinessType == "DEVICE_HEARTBEAT" ||
            firstPayload?.type == SyncPayloadType.HEARTBEAT
        ) {
            heartbeatSendGate
        } else if (sendMaintenancePayload) {
            maintenanceSendGate
        } else if (controlPayload) {
            controlSendGate
        } else if (interactive) {
            interactiveSendGate
        } else {
            targetSendGate
        }
        val startedAt = System.nanoTime()
        var sent = false
        // An explicit sendTimeoutMillis wins. Otherwise control, maintenance and interactive sends
        // get 3000 ms, and other sends get 30000 ms.
        val acquired = gate.runWithinBudget(
            peerSn = peerSn,
            timeoutMillis = sendTimeoutMillis
                ?: if (controlPayload || sendMaintenancePayload || interactive) {
                    CONTROL_COMMAND_TIMEOUT_MILLIS
                } else {
                    SIGNED_PAYLOAD_SEQUENCE_TIMEOUT_MILLIS
                },
            validateBeforeSend = validateBeforeSend,
        ) { budget ->
            sent = true
            sendSigned(budget)
        }
        // Link health is recorded only for the LAN transport.
        if (transport is LanSyncTransport) {
            // 未拿到发送门时记为 SEND_GATE_BUSY，已进入传输则记为 TRANSPORT_FAILED。
            LanLinkHealthMetrics.recordSend(
                localShopId = current.localProfile.shopId,
                localSn = current.localProfile.sn,
                peerSn = peerSn,
                address = finalAddress,
                elapsedMillis = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L),
                success = acquired,
                messageCount = transportSent,
                reason = if (sent) "TRANSPORT_FAILED" else "SEND_GATE_BUSY",
            )
        }
        if (!acquired) {
            // 发送失败日志按目标限流。
            sendFailureLogLimiter.record(peerSn)?.let { permit ->
                CoreLogger.w(
                    TAG,
                    "send temporarily unavailable local=${current.localProfile.sn}, target=$peerSn, count=$transportSent, suppressed=${permit.suppressedCount}"
                )
            }
        }
        return acquired
    }

}

private const val SIGNED_PAYLOAD_SEQUENCE_TIMEOUT_MILLIS = 30_000L
private const val CONTROL_COMMAND_TIMEOUT_MILLIS = 3_000L
