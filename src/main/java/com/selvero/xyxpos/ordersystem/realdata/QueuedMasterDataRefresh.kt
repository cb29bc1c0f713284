/*
 * Captures the shop scope, manager instance and local and master device roles that a master-data
 * refresh was queued under, so the work can travel in an Intent and be checked again before it
 * runs. capture builds a snapshot from a validated MasterDataRefreshOrigin. writeTo stores that
 * snapshot as a versioned JSON extra beside a separate request-id extra, and readFrom parses and
 * cross-checks both. restore later captures a fresh snapshot with the same request id and cancels
 * when any field differs, so a change of token, host role or selected master between queueing and
 * running stops the work.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Intent
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject

data class QueuedMasterDataRefresh(
    val requestId: String,
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val localTerm: Long,
    val masterSn: String,
    val masterTerm: Long,
) {
    /**
     * Built from every field except requestId, so the request id plays no part in this value.
     */
    val identity: MasterDataRefreshWorkScope
        get() = MasterDataRefreshWorkScope(
            token = token,
            managerInstanceId = managerInstanceId,
            localSn = localSn,
            isHost = isHost,
            deviceType = deviceType,
            localTerm = localTerm,
            masterSn = masterSn,
            masterTerm = masterTerm,
        )

    /**
     * Writes the request id twice, once as its own extra and once inside the JSON, and readFrom
     * rejects an Intent where the two disagree. deviceType is stored by enum name, so renaming a
     * SyncDeviceType constant makes Intents queued earlier fail to read.
     */
    fun writeTo(intent: Intent) {
        intent.putExtra("extra_request_id", requestId)
        intent.putExtra(
            EXTRA_SOURCE,
            JSONObject()
                .put("version", 1)
                .put("requestId", requestId)
                .put("shopId", token.shopId)
                .put("generation", token.generation)
                .put("managerInstanceId", managerInstanceId)
                .put("localSn", localSn)
                .put("isHost", isHost)
                .put("deviceType", deviceType.name)
                .put("localTerm", localTerm)
                .put("masterSn", masterSn)
                .put("masterTerm", masterTerm)
                .toString(),
        )
    }

    /**
     * Compares a snapshot taken now from the given execution context with this one using
     * data-class equality. Any changed field, such as a different token, host flag or master
     * serial, throws CancellationException instead of returning the origin.
     */
    fun restore(execution: CoroutineContext = EmptyCoroutineContext): MasterDataRefreshOrigin {
        val origin = MasterDataRefreshOrigin.capture(execution)
        val current = capture(origin, requestId)
        if (current != this) {
            throw CancellationException("主数据排队来源已失效 original=$this current=$current")
        }
        return origin
    }

    companion object {
        const val EXTRA_SOURCE = "extra_queued_refresh"

        fun capture(
            origin: MasterDataRefreshOrigin,
            requestId: String,
        ): QueuedMasterDataRefresh {
            origin.validate()
            // Blank request ids fail here with IllegalArgumentException, and readFrom refuses a
            // blank one as well.
            require(requestId.isNotBlank())
            val local = origin.role.localProfile
            // With no selected master peer, masterSn becomes an empty string and masterTerm
            // becomes 0, which is why readFrom lets masterSn be blank.
            val remote = origin.role.selectedMasterPeer?.profile
            return QueuedMasterDataRefresh(
                requestId = requestId,
                token = origin.request.token,
                managerInstanceId = origin.request.runtimeInstanceId,
                localSn = local.sn,
                isHost = origin.isHost,
                deviceType = local.deviceType,
                localTerm = local.masterSinceMillis,
                masterSn = remote?.sn.orEmpty(),
                masterTerm = remote?.masterSinceMillis ?: 0L,
            )
        }

        fun readFrom(intent: Intent): QueuedMasterDataRefresh {
            val raw = requireNotNull(intent.getStringExtra(EXTRA_SOURCE)) {
                "主数据排队缺少原来源"
            }
            val body = JSONObject(raw)
            // Only version 1 is accepted; if a key is missing, JSONObject.get throws JSONException
            // before any check runs.
            check(body.integer("version") == 1L) { "主数据排队来源版本无效 body=$body" }
            val token = ShopDataScopeToken(
                shopId = body.integer("shopId"),
                generation = body.integer("generation"),
            )
            // shopId must be positive and generation non-negative; for example, shopId 0 fails
            // with IllegalArgumentException.
            require(token.shopId > 0L && token.generation >= 0L)
            val requestId = body.string("requestId")
            check(requestId == intent.getStringExtra("extra_request_id")) {
                "主数据排队请求号不匹配 body=$body"
            }
            val managerInstanceId = body.string("managerInstanceId")
            val localSn = body.string("localSn")
            // Only a real JSON boolean is accepted; a string such as "true" fails.
            val isHost = body.get("isHost") as? Boolean
                ?: error("主数据排队主从值无效 body=$body")
            // SyncDeviceType.valueOf throws IllegalArgumentException for a name that no constant
            // has.
            return QueuedMasterDataRefresh(
                requestId = requestId,
                token = token,
                managerInstanceId = managerInstanceId,
                localSn = localSn,
                isHost = isHost,
                deviceType = SyncDeviceType.valueOf(body.string("deviceType")),
                localTerm = body.integer("localTerm"),
                masterSn = body.string("masterSn", allowBlank = true),
                masterTerm = body.integer("masterTerm"),
            )
        }

        /**
         * A missing key throws from get. A non-string or blank value fails the check unless
         * allowBlank is set, and only masterSn sets it.
         */
        private fun JSONObject.string(key: String, allowBlank: Boolean = false): String {
            val value = get(key) as? String
            check(value != null && (allowBlank || value.isNotBlank())) {
                "主数据排队来源字符串无效 key=$key body=$this"
            }
            return value
        }

        /**
         * JSONObject parses a number as Int when it fits and as Long otherwise, so both are
         * widened to Long: shopId 42 arrives as Int, while a term such as 1700000000000 arrives as
         * Long. Fractional numbers are rejected.
         */
        private fun JSONObject.integer(key: String): Long {
            return when (val value = get(key)) {
                is Long -> value
                is Int -> value.toLong()
                else -> error("主数据排队来源整数无效 key=$key body=$this")
            }
        }
    }
}
