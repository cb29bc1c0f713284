package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthResult
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.core.SyncLocator
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.isSameSyncScope
import com.selvero.xyxpos.sync.model.shouldSendShopSyncCredentials
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class MasterSlaveSyncManager(
    private val locator: SyncLocator,
    private val businessSecurityProvider: (shopId: Long) -> BusinessDataTransportSecurity,
    private val controlSecurityProvider: (shopId: Long) -> BusinessDataTransportSecurity,
) {

    @Volatile
    private var listener: SyncEventListener? = null

    @Volatile
    private var localConfig: SyncInitConfig? = null

    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null

    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()

    private val credentialReceiveSequence = AtomicLong()

    private val credentialReceiveLock = Any()

    @Volatile
    private var latestCredentialReceipt: CredentialReceipt? = null

    fun dispatchIncomingMessage(message: SyncMessage) {
        val config = localConfig ?: return
        if (message.environment != config.localProfile.environment) {
            return
        }
        val expectedShopId = config.localProfile.shopId
        if (message.shopId != expectedShopId) {
            CoreLogger.w(
                TAG,
                "ignore message from different shop from=${message.fromSn}, remoteShop=${message.shopId}, localShop=$expectedShopId",
            )
            return
        }
        // A null toSn is a broadcast and is accepted by every node.
        if (message.toSn != null && message.toSn != config.localProfile.sn) {
            CoreLogger.w(
                TAG,
                "ignore message addressed to another node from=${message.fromSn}, target=${message.toSn}",
            )
            return
        }

        val currentListener = listener
        // If preparing the delivery fails, the message is dropped before any authentication work
        // is done.
        val delivery = try {
            currentListener?.prepareMessageDelivery(message)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站来源准备失败 local=${config.localProfile} message=$message", cause)
            return
        }
        // Payloads that need the same app version are checked with the business key, and all
        // others with the control key.
        val security = if (requiresSameAppVersion(message.payload)) {
            businessSecurityProvider(expectedShopId)
        } else {
            controlSecurityProvider(expectedShopId)
        }
        // The origin is checked again before each stage. It throws CancellationException when the
        // environment, shop, sn or device type changed, or when the listener was swapped, and the
        // message is then dropped.
        try {
            validateIncomingOrigin(config, this, currentListener, delivery)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站原来源已失效 local=${config.localProfile} message=$message", cause)
            return
        }
        val authentication = BusinessDataTransportAuthenticator.verify(message, security)
        val credentialsBootstrap = isCredentialsBootstrapPayload(message.payload)
        // 同一主机的相同凭据已应用时，忽略重复下发
        if (
            credentialsBootstrap &&
            authentication == BusinessDataTransportAuthResult.ACCEPTED &&
            config.localProfile.businessHmacKeyId == message.businessHmacKeyId &&
            latestCredentialReceipt?.let { receipt ->
                receipt.applied &&
                    receipt.source.profile.businessHmacKeyId == message.businessHmacKeyId &&
                    sameCredentialMaster(receipt.source, getAuthoritativeCredentialsSource(message.fromSn))
            } == true
        ) {
            return
        }
        val verifiedCredentialReceipt = if (credentialsBootstrap) {
            try {
                confirmCredentialsBootstrap(
                    message = message,
                    localKeyId = security.keyId,
                    validateOrigin = {
                        validateIncomingOrigin(config, this, currentListener, delivery)
                    },
                )
            } catch (cause: Exception) {
                CoreLogger.e(TAG, "主机凭据接收已失效 local=${config.localProfile} message=$message", cause)
                return
            }
        } else {
            null
        }
        // Bootstrap messages are judged by the receipt, not by `authentication`. Their signature
        // was checked with the key carried in the body, so a mismatch against the local key does
        // not reject them.
        if (
            when {
                credentialsBootstrap -> verifiedCredentialReceipt == null
                authentication != BusinessDataTransportAuthResult.ACCEPTED -> true
                else -> false
            }
        ) {
            // 凭据下发的正文含有通信密钥，不写入日志
            val loggedBody = if (credentialsBootstrap) "<redacted>" else message.payload.body
            CoreLogger.w(
                TAG,
                "ignore unauthenticated business message source=${message.fromSn} result=$authentication shopId=$expectedShopId localKeyId=${security.keyId} remoteKeyId=${message.businessHmacKeyId} type=${message.payload.type} body=$loggedBody",
            )
            // Only a bad signature or key id on ordinary business traffic asks the listener to
            // repair the sender's credentials. Failed bootstrap messages never trigger a resend.
            if (
                !isCredentialsBootstrapPayload(message.payload) &&
                authentication in setOf(
                    BusinessDataTransportAuthResult.KEY_ID_MISMATCH,
                    BusinessDataTransportAuthResult.SIGNATURE_INVALID,
                )
            ) {
                getPeerForCredentialRepair(message.fromSn)?.let {
                    listener?.onBusinessCredentialsRejected(it)
                }
            }
            return
        }
        val businessTypeName = businessTypeNameOrNull(message.payload)
        val remotePeer = discoveredPeers[message.fromSn] ?: knownPeers[message.fromSn]
        // A sender not found in either peer map fails the version check and is rejected.
        if (
            requiresSameAppVersion(message.payload) &&
            (remotePeer == null || !hasSameAppVersion(config.localProfile, remotePeer.profile))
        ) {
            CoreLogger.w(
                TAG,
                "APP版本不一致，拒绝营业数据 local=${config.localProfile} peer=$remotePeer message=$message",
            )
            return
        }
        if (!isQuietPresenceMessage(message, businessTypeName)) {
            CoreLogger.d(TAG, "receive message from=${message.fromSn}, type=${message.payload.type}")
        }
        try {
            validateIncomingOrigin(config, this, currentListener, delivery)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站交付前原来源已失效 local=${config.localProfile} message=$message", cause)
            return
        }
        try {
            handleCommandMessage(
                message = message,
                validateOrigin = { validateIncomingOrigin(config, this, currentListener, delivery) },
            )
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "系统命令处理失败 local=${config.localProfile} message=$message", cause)
            return
        }
        // The receipt is attached only after command handling succeeded. Delivery is the last
        // step, and a null listener means nothing is delivered.
        message.credentialReceipt = verifiedCredentialReceipt
        delivery?.deliver()
    }

    private fun validateIncomingOrigin(
        config: SyncInitConfig,
        manager: MasterSlaveSyncManager,
        listener: SyncEventListener?,
        delivery: SyncIncomingMessageDelivery?,
    ) {
        val original = config.localProfile
        val current = manager.localConfig?.localProfile
        if (
            current == null ||
            current.environment != original.environment ||
            current.shopId != original.shopId ||
            current.sn != original.sn ||
            current.deviceType != original.deviceType ||
            manager.listener !== listener
        ) {
            throw CancellationException("入站原配置或监听已失效 original=$original current=$current")
        }
        delivery?.requireCurrent()
    }

    /**
     * Repair needs a ready role decision and a local POS device.
     */
    fun getPeerForCredentialRepair(sn: String): SyncPeer? {
        val decision = latestRoleDecision
        if (decision?.ready != true) {
            return null
        }
        val localProfile = decision.localProfile ?: return null
        // Discovered peers are looked up before bootstrap peers here. The authoritative lookup
        // uses the opposite order.
        val peer = discoveredPeers[sn] ?: credentialBootstrapPeers[sn] ?: return null
        return peer.takeIf {
            localProfile.deviceType == SyncDeviceType.POS &&
                shouldSendShopSyncCredentials(localProfile, it.profile, false)
        }
    }

    private fun getAuthoritativeCredentialsSource(sn: String): SyncPeer? {
        val config = localConfig ?: return null
        val localProfile = config.localProfile ?: return null
        // A host never accepts credentials from another node.
        if (localProfile.isHost == true) {
            return null
        }
        val peer = credentialBootstrapPeers[sn] ?: discoveredPeers[sn] ?: return null
        // When a master is already selected, credentials from any other sn are refused.
        if (latestRoleDecision?.selectedMasterPeer?.profile?.sn?.let { it != sn } == true) {
            return null
        }
        val profile = peer.profile
        return peer.takeIf {
            profile.isHost == true &&
                profile.deviceType == SyncDeviceType.POS &&
                isSameSyncScope(localProfile, profile) &&
                profile.businessProtocolVersion == localProfile.businessProtocolVersion
        }
    }

    private fun confirmCredentialsBootstrap(
        message: SyncMessage,
        localKeyId: String,
        validateOrigin: () -> Unit,
    ): CredentialReceipt? {
        // The sequence is taken before any check, so it reflects arrival order even for calls that
        // later return null.
        val sequence = credentialReceiveSequence.incrementAndGet()
        val config = localConfig ?: return null
        val recognizedSource = getAuthoritativeCredentialsSource(message.fromSn) ?: return null
        // A decode or parse failure is treated as an unverified bootstrap. The caller then logs it
        // with a redacted body.
        val businessMessage = runCatching {
            BusinessMessageCodec.decode(message.payload.body, message.shopId)
        }.getOrNull() ?: return null
        val credentials = runCatching {
            ShopSyncCredentials.parse(businessMessage.body)
        }.getOrNull() ?: return null
        // The credentials are bound to this exact exchange: the inner source must equal the
        // sender, the shop must match, the message must be addressed to this node (a broadcast
        // with null toSn fails), and the header key id must be the carried key.
        if (
            businessMessage.sourceSn != message.fromSn ||
            credentials.shopId != config.localProfile.shopId ||
            message.toSn != config.localProfile.sn ||
            message.businessHmacKeyId != credentials.keyId
        ) {
            return null
        }
        val security = BusinessDataTransportSecurity(
            keyId = credentials.keyId,
            secretBytes = credentials.bytes(),
        )
        if (
            BusinessDataTransportAuthenticator.verify(message, security) !=
            BusinessDataTransportAuthResult.ACCEPTED
        ) {
            return null
        }
        val currentReceipt = latestCredentialReceipt?.takeIf {
            sameCredentialMaster(it.source, recognizedSource)
        }
        // 凭据与已识别主机及本地密钥一致时直接采用该主机，否则向定位器重新确认凭据来源
        val confirmedPeer = if (
            recognizedSource.profile.businessHmacKeyId == credentials.keyId &&
            (localKeyId.isBlank() || localKeyId == credentials.keyId) &&
            (currentReceipt == null || currentReceipt.source.profile.businessHmacKeyId == credentials.keyId)
        ) {
            recognizedSource
        } else {
            // A null result from the locator rejects the credentials.
            locator.confirmCredentialSource(config.localProfile, config.localLocation, recognizedSource)
        } ?: return null
        if (
            !sameCredentialMaster(recognizedSource, confirmedPeer) ||
            confirmedPeer.profile.businessHmacKeyId != credentials.keyId
        ) {
            return null
        }
        // The locator call above may take time. The origin and the authoritative master are
        // checked again afterwards, so a receipt is never recorded for a config, listener or
        // master that changed meanwhile.
        validateOrigin()
        if (!sameCredentialMaster(recognizedSource, getAuthoritativeCredentialsSource(message.fromSn))) {
            return null
        }
        // Receipts are chosen under the lock. If the current receipt already names the same master
        // with the same key id, it is reused. Otherwise a new receipt replaces it only when this
        // call's sequence is newer, so a slower call that started earlier cannot overwrite a later
        // one and gets null instead.
        return synchronized(credentialReceiveLock) {
            val current = latestCredentialReceipt
            when {
                current != null &&
                    sameCredentialMaster(current.source, confirmedPeer) &&
                    current.source.profile.businessHmacKeyId == credentials.keyId -> current

                (current?.sequence ?: 0L) < sequence ->
                    CredentialReceipt(
                        confirmedPeer,
                        sequence,
                    ).also { latestCredentialReceipt = it }

                else -> null
            }
        }
    }

    /**
     * Master identity is sn plus masterSinceMillis, so the same device re-elected later counts as
     * a different master. Only `right` must be a host POS. A null `right` is never a match.
     */
    private fun sameCredentialMaster(left: SyncPeer, right: SyncPeer?): Boolean {
        val leftProfile = left.profile
        val rightProfile = right?.profile ?: return false
        return rightProfile.sn == leftProfile.sn &&
            rightProfile.masterSinceMillis == leftProfile.masterSinceMillis &&
            rightProfile.isHost == true &&
            rightProfile.deviceType == SyncDeviceType.POS &&
            isSameSyncScope(leftProfile, rightProfile) &&
            rightProfile.businessProtocolVersion == leftProfile.businessProtocolVersion
    }

    /**
     * The receipt must be the same instance as the latest one, not just an equal one. A receipt
     * replaced since then fails with IllegalStateException.
     */
    internal fun requireCredentialReceipt(receipt: CredentialReceipt) {
        if (latestCredentialReceipt !== receipt ||
            !sameCredentialMaster(
                receipt.source,
                getAuthoritativeCredentialsSource(receipt.source.profile.sn),
            )
        ) {
            error("通信凭据接收来源已变化 receipt=$receipt latest=$latestCredentialReceipt")
        }
    }

    internal fun publishConfirmedCredentialSource(receipt: CredentialReceipt) {
        requireCredentialReceipt(receipt)
        val current = getAuthoritativeCredentialsSource(receipt.source.profile.sn)
        // The receipt's source is registered only when the current authoritative entry carries a
        // different key id, or no entry is found.
        if (current?.profile?.businessHmacKeyId != receipt.source.profile.businessHmacKeyId) {
            registerTransportDiscoveredPeer(receipt.source)
        }
    }

    /**
     * The type is taken from a peek at the body only. Full decoding happens during confirmation.
     */
    private fun isCredentialsBootstrapPayload(payload: SyncPayload): Boolean {
        return payload.type == SyncPayloadType.DATA &&
            BusinessMessageCodec.peekBusinessTypeName(payload.body) == "SHOP_SYNC_CREDENTIALS"
    }

    private fun businessTypeNameOrNull(payload: SyncPayload): String? {
        return if (payload.type == SyncPayloadType.DATA) {
            BusinessMessageCodec.peekBusinessTypeName(payload.body)
        } else {
            null
        }
    }

    private companion object {
        private const val TAG = "MasterSlaveSyncManager"
    }

}
