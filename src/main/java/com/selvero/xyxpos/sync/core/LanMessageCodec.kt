/*
 * Turns LAN discovery requests, discovery responses and sync messages into integrity-protected
 * JSON text and back. Encoders build insertion-ordered JSON objects and pass them to
 * LanSha256Integrity.protect with a kind label. Decoders call LanSha256Integrity.verify with the
 * same label before reading any field. Peer data is nested as a JSON object and read by one shared
 * peer parser, so requests and responses get the same defaults and SN/shopId checks.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.parseSyncDeviceCapabilities

/**
 * 局域网同步消息编解码。
 *
 * 发现请求/响应与业务消息都经 SHA-256 完整性保护后传输；业务消息另外携带
 * HMAC 密钥编号与 HMAC 字段。
 */
internal object LanMessageCodec {

    /**
     * Each kind string is both the protect/verify label and the kind field value, so an encoder
     * and its decoder must share the constant.
     */
    private const val KIND_DISCOVERY = "discovery"
    private const val KIND_DISCOVERY_RESPONSE = "discovery_response"

    fun encodeDiscovery(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        credentialProbe: String? = null
    ): ByteArray = JSONObject(true).apply {
        put("kind", KIND_DISCOVERY)
        put("sn", localProfile.sn)
        put("shopId", localProfile.shopId)
        put("environment", CoreSyncEnvironment.requireValid(localProfile.environment))
        // Omitted when null, so the receiver reads credentialProbe as null.
        credentialProbe?.let { put("credentialProbe", it) }
        // Serializing and reparsing nests the peer as a JSON object rather than a string, the
        // shape parsePeerObject reads.
        put("requester", JSON.parseObject(JSON.toJSONString(SyncPeer(localProfile, localLocation))))
    }.let { LanSha256Integrity.protect(it, KIND_DISCOVERY).toByteArray(Charsets.UTF_8) }

    fun encodeDiscoveryResponse(
        peer: SyncPeer,
        credentialProbe: String? = null
    ): ByteArray = JSONObject(true).apply {
        put("kind", KIND_DISCOVERY_RESPONSE)
        put("peer", JSON.parseObject(JSON.toJSONString(peer)))
        // Echoing the request's probe lets decodeDiscoveryResponse tie this response to the
        // requester's round.
        credentialProbe?.let { put("credentialProbe", it) }
    }.let { LanSha256Integrity.protect(it, KIND_DISCOVERY_RESPONSE).toByteArray(Charsets.UTF_8) }

    /**
     * Strict decode: integrity, kind, shopId, environment or identity problems are thrown rather
     * than filtered.
     */
    fun decodeDiscovery(payload: String): LanDiscoveryRequest =
        parseDiscovery(verifiedDiscoveryEnvelope(payload))

    /**
     * 接收线程使用的准入前解码。环境不匹配，或 ShopId 与本机不同且请求缺少 SN 时
     * 返回 null。SHA-256 不匹配或信封字段无效仍作为错误抛出，维持协议完整性。
     */
    internal fun decodeObservedDiscovery(
        payload: String,
        localShopId: Long,
        localEnvironment: String
    ): LanDiscoveryRequest? {
        val root = verifiedDiscoveryEnvelope(payload)
        // Compared as the raw string before validation, so a request from another environment is
        // dropped quietly instead of failing requireValid.
        if (root.getString("environment") != localEnvironment) return null
        val shopId = root.requireValidShopId()
        // With localShopId 100, a shop-200 request without sn returns null, while one with sn A1
        // goes on to parseDiscovery; a localShopId of 0 or less skips this filter.
        if (localShopId > 0 && shopId != localShopId && root.getString("sn").isNullOrBlank()) {
            return null
        }
        return parseDiscovery(root)
    }

    private fun verifiedDiscoveryEnvelope(payload: String): JSONObject {
        val root = LanSha256Integrity.verify(payload, KIND_DISCOVERY)
        // Both the integrity label and the kind field of the verified object must be discovery.
        require(root.getString("kind") == KIND_DISCOVERY) { "局域网发现请求类型无效" }
        return root
    }

    private fun parseDiscovery(root: JSONObject): LanDiscoveryRequest {
        // A missing sn becomes empty here, but parsePeerObject rejects a blank profile sn, so no
        // SN-less request passes the check below.
        val senderSn = root.getString("sn").orEmpty()
        val shopId = root.requireValidShopId()
        val environment = CoreSyncEnvironment.requireValid(root.getString("environment"))
        val requester = root.getJSONObject("requester") ?: error("局域网发现请求缺少设备资料")
        val peer = parsePeerObject(requester)
        // The envelope's sn, shopId and environment must equal the requester profile's own values.
        require(
            peer.profile.sn == senderSn &&
                peer.profile.shopId == shopId &&
                peer.profile.environment == environment
        ) { "局域网发现请求资料与信封身份不一致" }
        return LanDiscoveryRequest(
            sn = senderSn,
            shopId = shopId,
            requester = peer,
            credentialProbe = root.getString("credentialProbe")
        )
    }

    /**
     * The probe comparison is exact and null-aware: expecting p when the response has none, or
     * expecting null when it has one, both throw.
     */
    fun decodeDiscoveryResponse(payload: String, credentialProbe: String? = null): SyncPeer {
        val root = LanSha256Integrity.verify(payload, KIND_DISCOVERY_RESPONSE)
        require(root.getString("kind") == KIND_DISCOVERY_RESPONSE) { "局域网发现响应类型无效" }
        require(root.getString("credentialProbe") == credentialProbe) {
            "发现响应不属于本轮凭据确认"
        }
        return parsePeerObject(root.getJSONObject("peer"))
    }

    /**
     * HMAC key id and HMAC are copied as given; this codec neither computes nor checks them.
     */
    fun encodeSyncMessage(message: SyncMessage): String {
        val payloadJson = JSONObject(true).apply {
            put("type", message.payload.type.name)
            put("body", message.payload.body)
            put("timestamp", message.payload.timestamp)
        }
        val root = JSONObject(true).apply {
            put("fromSn", message.fromSn)
            put("shopId", message.shopId)
            put("environment", CoreSyncEnvironment.requireValid(message.environment))
            message.toSn?.let { put("toSn", it) }
            put("payload", payloadJson)
            put("businessProtocolVersion", message.businessProtocolVersion)
            put("masterDataVersion", message.masterDataVersion)
            put("businessHmacKeyId", message.businessHmacKeyId)
            put("businessHmac", message.businessHmac)
        }
        return LanSha256Integrity.protect(root, "sync_message")
    }

    /**
     * Besides shopId and environment, missing fields do not fail: strings become empty, numbers 0,
     * toSn stays null, and an unknown payload type falls back to DATA.
     */
    fun decodeSyncMessage(payload: String): SyncMessage {
        val root = LanSha256Integrity.verify(payload, "sync_message")
        val payloadJson = root.getJSONObject("payload")
        return SyncMessage(
            fromSn = root.getString("fromSn").orEmpty(),
            shopId = root.requireValidShopId(),
            environment = CoreSyncEnvironment.requireValid(root.getString("environment")),
            toSn = root.getString("toSn"),
            payload = SyncPayload(
                type = SyncPayloadType.entries.firstOrNull {
                    it.name == payloadJson.getString("type")
                } ?: SyncPayloadType.DATA,
                body = payloadJson.getString("body").orEmpty(),
                timestamp = payloadJson.getLongValue("timestamp")
            ),
            businessProtocolVersion = root.getIntValue("businessProtocolVersion"),
            masterDataVersion = root.getLongValue("masterDataVersion"),
            businessHmacKeyId = root.getString("businessHmacKeyId").orEmpty(),
            businessHmac = root.getString("businessHmac").orEmpty()
        )
    }

    /**
     * An unknown or missing deviceType becomes SUB_DEVICE, which makes its work responsibilities
     * apply.
     */
    private fun parsePeerObject(peerObject: JSONObject): SyncPeer {
        val profileObject = peerObject.getJSONObject("profile")
        val locationObject = peerObject.getJSONObject("location")

        val deviceType = SyncDeviceType.entries.firstOrNull {
            it.name == profileObject.getString("deviceType")
        } ?: SyncDeviceType.SUB_DEVICE
        // Joined into one comma-separated string for KdsWorkResponsibility.parse; a missing array
        // gives null.
        val kdsWorkResponsibilities = profileObject.getJSONArray("kdsWorkResponsibilities")
            ?.joinToString(",") { it.toString() }

        // Non-numeric stall ids are dropped and duplicates collapse, so ["3", "x", 3] becomes {3};
        // isHost stays null unless the field is a real boolean.
        val profile = SyncDeviceProfile(
            deviceType = deviceType,
            kdsBoundStallIds = profileObject.getJSONArray("kdsBoundStallIds")
                ?.mapNotNull { it.toString().toLongOrNull() }
                ?.toSet().orEmpty(),
            sn = profileObject.getString("sn").orEmpty().ifBlank {
                throw IllegalArgumentException("发现设备缺少 SN")
            },
            shopId = profileObject.requireValidShopId(),
            environment = CoreSyncEnvironment.requireValid(profileObject.getString("environment")),
            displayName = profileObject.getString("displayName").orEmpty(),
            isHost = profileObject["isHost"] as? Boolean,
            // 工作职责只对子设备生效
            kdsWorkResponsibilities = if (deviceType == SyncDeviceType.SUB_DEVICE) {
                KdsWorkResponsibility.parse(kdsWorkResponsibilities)
            } else {
                emptySet()
            },
            capabilities = parseSyncDeviceCapabilities(profileObject.getJSONArray("capabilities")),
            masterSinceMillis = profileObject.getLongValue("masterSinceMillis"),
            businessReady = if (profileObject.containsKey("businessReady")) {
                // Defaults to true only when the key is absent; an explicit false is kept.
                profileObject.getBooleanValue("businessReady")
            } else {
                true
            },
            businessProtocolVersion = profileObject.getIntValue("businessProtocolVersion"),
            masterDataVersion = profileObject.getLongValue("masterDataVersion"),
            businessHmacKeyId = profileObject.getString("businessHmacKeyId").orEmpty(),
            appVersion = profileObject.getString("appVersion").orEmpty()
        )

        // getInteger leaves a missing port null rather than 0; each extras value is stored as its
        // string form.
        val location = SyncDeviceLocation(
            address = locationObject.getString("address").orEmpty(),
            channel = locationObject.getString("channel").orEmpty(),
            port = locationObject.getInteger("port"),
            extras = locationObject.getJSONObject("extras")?.mapValues { (_, value) ->
                value.toString()
            }.orEmpty()
        )

        return SyncPeer(profile = profile, location = location)
    }

    /**
     * getLongValue yields 0 for a missing shopId, so absent, zero and negative ids all throw.
     */
    private fun JSONObject.requireValidShopId(): Long = getLongValue("shopId")
        .also { require(it > 0) { "局域网消息缺少有效 shopId" } }
}
