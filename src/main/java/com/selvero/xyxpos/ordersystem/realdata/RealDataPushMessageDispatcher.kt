/*
 * Checks a backend push payload through a fixed sequence of gates, then hands it to the data
 * service or the business service. dispatch runs the gates in this order: shop scope, JSON parse,
 * protocol fields, device role and identity, claimed retry match, environment and shop filters,
 * freshness (skipped for persisted retries), and the completed-batch cache. It then routes by
 * message type. The only shared state is processedBatchNos, a bounded set guarded by synchronized.
 * Only completeTargetedBatch adds to it, on success while the captured identity is still current.
 * A true result means the message was enqueued or completed as a no-op; false means it was
 * rejected, was a duplicate, or failed to start.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.realdata.RealDataPushApiRoute
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.network.push.BackendPushMessageType
import com.selvero.xyxpos.core.util.CoreTimeManager

/**
 * Validates backend push payloads and hands accepted messages to the data or business service.
 */
object RealDataPushMessageDispatcher {

    private const val TAG = "RealDataPushDispatcher"
    /**
     * Upper bound for the completed-batch cache. When the bound is reached, the whole set is
     * cleared rather than only the oldest keys being removed.
     */
    private const val MAX_BATCH_CACHE_SIZE = 1000
    /**
     * Both spellings are looked up, at the top level of the payload and inside its content.
     */
    private val SHOP_ID_KEYS = listOf("shopId", "shop_id")

    /**
     * In this code, only TRIGGER_PERSISTED_RETRY changes behaviour: it skips the freshness check.
     * The other triggers appear only in logs and are passed on to the services.
     */
    const val TRIGGER_MQTT = "mqtt"
    const val TRIGGER_ALI_PUSH = "ali_push"
    const val TRIGGER_PERSISTED_RETRY = "persisted_retry"

    // In-memory cache of completed batches, keyed by identity and batch number.
    private val processedBatchNos = LinkedHashSet<BackendPushRetryKey>()

    /**
     * Entry point for live pushes. The fallback millis is passed only to the freshness validator,
     * which receives it alongside the message's createTime.
     */
    fun handle(
        context: Context,
        payload: String,
        trigger: String,
        missingCreateTimeFallbackMillis: Long? = null,
    ): Boolean {
        return dispatch(context, payload, trigger, missingCreateTimeFallbackMillis, null)
    }

    /**
     * Dispatches a retry entry that was already claimed from the persisted retry store.
     */
    internal fun handlePersistedRetry(
        context: Context,
        claimedRetry: BackendPushRetryEntry,
    ): Boolean {
        // Passing the claimed entry makes dispatch check that the entry still matches the current
        // identity and batch, and that the store still owns it.
        return dispatch(context, claimedRetry.payload, TRIGGER_PERSISTED_RETRY, null, claimedRetry)
    }

    private fun dispatch(
        context: Context,
        payload: String,
        trigger: String,
        missingCreateTimeFallbackMillis: Long?,
        claimedRetry: BackendPushRetryEntry?,
    ): Boolean {
        // Size is measured in UTF-8 bytes, not characters; for example, "é" counts as 2.
        val payloadSize = payload.toByteArray(Charsets.UTF_8).size
        CoreLogger.i(TAG, "stage=dispatch_received trigger=$trigger payloadBytes=$payloadSize")

        // Without a shop scope nothing can be matched, so the payload is rejected before any
        // parsing.
        val shopId = ShopDataScope.currentShopIdOrNull()
        if (shopId == null) {
            CoreLogger.w(TAG, "stage=dispatch_rejected trigger=$trigger reason=shop_scope_missing")
            return false
        }

        // runCatching turns a parse exception into null, so malformed input is reported as
        // invalid_json instead of being thrown to the caller.
        val jsonObject = runCatching { JSON.parseObject(payload) }.getOrNull()
        if (jsonObject == null) {
            CoreLogger.w(TAG, "stage=dispatch_rejected trigger=$trigger reason=invalid_json")
            return false
        }

        // Null when the type is unknown, the action cannot be resolved, or batchNo is blank.
        val message = toBackendPushMessageOrNull(jsonObject)
        if (message == null) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected trigger=$trigger reason=invalid_protocol " +
                    "type=${jsonObject.getString("type").orEmpty()} action=${jsonObject.getString("action").orEmpty()} " +
                    "batchNo=${jsonObject.getString("batchNo").orEmpty()}",
            )
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=protocol_parsed trigger=$trigger type=${message.type.name} " +
                "action=${message.action.name} batchNo=${message.batchNo} api=${message.api} " +
                "target=${message.target} dataId=${message.dataId} env=${message.env} " +
                "createTime=${message.createTime} contentBytes=${message.content.toByteArray(Charsets.UTF_8).size}",
        )

        // Only an eligible device bound to the current shop handles the message.
        val capturedAccess = BackendPushRolePolicy.resolve(context)
        // The identity is captured once here. Later steps compare against this same value to
        // detect a rebind that happens while the message is being dispatched.
        val capturedIdentity = capturedAccess.identity
        if (
            capturedIdentity == null ||
            capturedIdentity.shopId != shopId ||
            !BackendPushRolePolicy.canHandleMessage(capturedAccess, message)
        ) {
            CoreLogger.i(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=role_not_eligible " +
                    "deviceType=${capturedAccess.deviceType} isHost=${capturedAccess.isHost}",
            )
            return false
        }

        // A persisted retry is rejected when the identity or batch differs from the one it was claimed with.
        if (
            claimedRetry != null &&
            (claimedRetry.identity != capturedIdentity || claimedRetry.batchNo != message.batchNo)
        ) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=claimed_identity_changed " +
                    "captured=${claimedRetry.identity} current=$capturedIdentity",
            )
            return false
        }

        // Messages for another environment or shop are completed without being handled.
        if (message.env.isNotBlank() && !message.env.equals("PROD", ignoreCase = true)) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=env_mismatch " +
                    "incomingEnv=${message.env} currentEnv=PROD",
            )
            completeTargetedBatch(context, capturedIdentity, message.batchNo, success = true,
                processingAttemptId = null)
            return true
        }
        // A shop mismatch is also closed as a success. This covers a shopId under either key, at
        // either level of the payload, that differs from the current shop.
        if (!isCurrentShopMessage(jsonObject, shopId)) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=shop_mismatch " +
                    "currentShopId=$shopId",
            )
            completeTargetedBatch(context, capturedIdentity, message.batchNo, success = true,
                processingAttemptId = null)
            return true
        }
        // Persisted retries skip this check, so a retry entry is not rejected because of its age.
        if (trigger != TRIGGER_PERSISTED_RETRY) {
            // durableBusinessFact is true for the four business types and false only for DATA.
            val freshness = RealDataPushMessageFreshness.validate(
                createTime = message.createTime,
                missingCreateTimeFallbackMillis = missingCreateTimeFallbackMillis,
                durableBusinessFact = message.type in setOf(
                    BackendPushMessageType.BATCH,
                    BackendPushMessageType.PROCESS,
                    BackendPushMessageType.ORDER,
                    BackendPushMessageType.PAYMENT
                ),
            )
            if (!freshness.accepted) {
                CoreLogger.w(
                    TAG,
                    "stage=dispatch_rejected batchNo=${message.batchNo} reason=${freshness.reason} " +
                        "ageMillis=${freshness.ageMillis} createdAtMillis=${freshness.createdAtMillis} " +
                        "createdAtLocal=${freshness.createdAtLocalTime} sourceTimeZone=${freshness.sourceTimeZone} " +
                        "shopTimeZone=${CoreTimeManager.currentShopTimeZoneId()}",
                )
                return false
            }
            CoreLogger.i(
                TAG,
                "stage=freshness_accepted batchNo=${message.batchNo} reason=${freshness.reason} " +
                    "ageMillis=${freshness.ageMillis} createdAtMillis=${freshness.createdAtMillis} " +
                    "createdAtLocal=${freshness.createdAtLocalTime} sourceTimeZone=${freshness.sourceTimeZone} " +
                    "shopTimeZone=${CoreTimeManager.currentShopTimeZoneId()}",
            )
        } else {
            CoreLogger.i(
                TAG,
                "stage=freshness_reused batchNo=${message.batchNo} trigger=$trigger",
            )
        }

        // Already completed under this identity: the retry entry is closed as successful so it
        // stops retrying, and false is returned because nothing new was dispatched.
        if (isBatchCompleted(capturedIdentity, message.batchNo)) {
            BackendPushRetryCoordinator.complete(context, capturedIdentity, message.batchNo, true, null)
            CoreLogger.i(
                TAG,
                "stage=dispatch_ignored batchNo=${message.batchNo} reason=duplicate state=completed",
            )
            return false
        }

        // The when is exhaustive over the message types: DATA goes to the data service, and every
        // other type goes to the business service.
        return when (message.type) {
            BackendPushMessageType.DATA -> {
                dispatchDataMessage(context, message, trigger, shopId, payload, capturedIdentity, claimedRetry)
            }

            BackendPushMessageType.BATCH,
            BackendPushMessageType.PROCESS,
            BackendPushMessageType.ORDER,
            BackendPushMessageType.PAYMENT -> {
                dispatchBusinessMessage(context, message, trigger, shopId, payload, capturedIdentity, claimedRetry)
            }
        }
    }

    // Data messages are routed by API and handed to the targeted data service.
    private fun dispatchDataMessage(
        context: Context,
        message: BackendPushMessage,
        trigger: String,
        shopId: Long,
        payload: String,
        expectedIdentity: BackendPushIdentity,
        claimedRetry: BackendPushRetryEntry?,
    ): Boolean {
        // The route is resolved from both api and dataId. An unknown api is rejected without
        // claiming or completing anything.
        val route = RealDataPushApiRoute.resolve(message.api, message.dataId)
        if (route == null) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=api_handler_missing " +
                    "api=${message.api}",
            )
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=api_route_resolved batchNo=${message.batchNo} route=${route.name} " +
                "api=${message.api} requiresDataId=${route.requiresDataId}",
        )
        if (!route.supports(message.action)) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=action_unsupported " +
                    "route=${route.name} action=${message.action.name}",
            )
            return false
        }
        // A route that requires an id needs a positive long. For example, "42L" gives 42 and is
        // accepted, while "0" or "abc" gives null and is rejected.
        if (route.requiresDataId && message.dataId.toPositiveProtocolIdOrNull() == null) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} reason=data_id_invalid " +
                    "route=${route.name} dataId=${message.dataId}",
            )
            return false
        }
        // Shop scope and identity are checked again immediately before the claim, because either
        // may have changed since the first check in dispatch.
        ShopDataScope.requireUnchanged(shopId)
        if (
            expectedIdentity.shopId != shopId ||
            !BackendPushRolePolicy.isCurrentIdentity(context, expectedIdentity)
        ) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} " +
                    "reason=trusted_identity_changed_before_enqueue",
            )
            return false
        }
        // Null means a persisted retry is no longer owned by the store, or the coordinator
        // declined to enqueue the batch. Both cases are logged as an in-progress duplicate.
        val claim = claimMessage(context, expectedIdentity, message.batchNo, payload, claimedRetry)
        if (claim == null) {
            CoreLogger.i(
                TAG,
                "stage=dispatch_ignored batchNo=${message.batchNo} reason=duplicate state=processing",
            )
            return false
        }
        if (!RealDataPushDataService.start(
                context.applicationContext,
                message,
                trigger,
                shopId,
                expectedIdentity,
                claim.processingAttemptId,
            )) {
            // A failed start is completed with success=false. The batch therefore stays retryable
            // while the identity is still current, and is closed otherwise.
            completeTargetedBatch(
                context,
                expectedIdentity,
                message.batchNo,
                success = false,
                processingAttemptId = claim.processingAttemptId,
            )
            CoreLogger.w(
                TAG,
                "stage=targeted_service_start_failed batchNo=${message.batchNo} route=${route.name}",
            )
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=targeted_service_enqueued batchNo=${message.batchNo} route=${route.name} " +
                "shopId=$shopId",
        )
        return true
    }

    /**
     * Follows the same order as dispatchDataMessage (recheck, claim, start, complete on failure),
     * but has no route or dataId checks and logs nothing on a failed start.
     */
    private fun dispatchBusinessMessage(
        context: Context,
        message: BackendPushMessage,
        trigger: String,
        shopId: Long,
        payload: String,
        expectedIdentity: BackendPushIdentity,
        claimedRetry: BackendPushRetryEntry?,
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        if (
            expectedIdentity.shopId != shopId ||
            !BackendPushRolePolicy.isCurrentIdentity(context, expectedIdentity)
        ) {
            CoreLogger.w(
                TAG,
                "stage=dispatch_rejected batchNo=${message.batchNo} " +
                    "reason=trusted_identity_changed_before_business_enqueue",
            )
            return false
        }
        val claim = claimMessage(context, expectedIdentity, message.batchNo, payload, claimedRetry)
        if (claim == null) {
            CoreLogger.i(
                TAG,
                "stage=dispatch_ignored batchNo=${message.batchNo} reason=duplicate state=processing " +
                    "type=${message.type.name}",
            )
            return false
        }
        if (!RealDataPushBusinessService.start(
                context.applicationContext,
                message,
                trigger,
                shopId,
                expectedIdentity,
                claim.processingAttemptId,
            )) {
            completeTargetedBatch(
                context,
                expectedIdentity,
                message.batchNo,
                success = false,
                processingAttemptId = claim.processingAttemptId,
            )
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=business_service_enqueued batchNo=${message.batchNo} type=${message.type.name} " +
                "action=${message.action.name} shopId=$shopId",
        )
        return true
    }

    private fun toBackendPushMessageOrNull(jsonObject: JSONObject): BackendPushMessage? {
        // The type is parsed first because resolving the action depends on it. The payment
        // protocol may derive the action from content when no explicit action is present.
        val type = BackendPushMessageType.fromValue(jsonObject.getString("type")) ?: return null
        val action = BackendPushPaymentProtocol.resolveAction(
            type = type,
            explicitAction = jsonObject.getString("action"),
            content = jsonObject.get("content"),
        ) ?: return null
        val batchNo = jsonObject.getString("batchNo").orEmpty().trim()
        if (batchNo.isBlank()) return null

        // Missing optional fields become empty strings after trimming, so later comparisons and
        // logs never see null.
        return BackendPushMessage(
            type = type,
            action = action,
            target = jsonObject.getString("target").orEmpty().trim(),
            api = jsonObject.getString("api").orEmpty().trim(),
            batchNo = batchNo,
            dataId = jsonObject.get("dataId").toProtocolText(),
            content = jsonObject.get("content").toProtocolText(),
            env = jsonObject.getString("env").orEmpty().trim(),
            createTime = jsonObject.get("createTime").toProtocolText(),
        )
    }

    private fun isCurrentShopMessage(jsonObject: JSONObject, currentShopId: Long): Boolean {
        // Content may be an embedded object or a JSON string. If it is neither, or cannot be
        // parsed, it contributes no shop ids.
        val content = when (val rawContent = jsonObject.get("content")) {
            is JSONObject -> rawContent
            is String -> runCatching { JSON.parseObject(rawContent) }.getOrNull()
            else -> null
        }
        // Every occurrence is collected, and an invalid value adds null, which never equals the
        // current shop. For example, with current shop 7, shopId "7" at the top level and shop_id
        // 7 in content match, but shopId "abc" causes a mismatch. A payload with no shop keys is
        // accepted.
        val incomingShopIds = SHOP_ID_KEYS.flatMap { key ->
            buildList {
                if (jsonObject.containsKey(key)) add(jsonObject.positiveLong(key))
                if (content?.containsKey(key) == true) add(content.positiveLong(key))
            }
        }
        return incomingShopIds.isEmpty() || incomingShopIds.all { it == currentShopId }
    }

    private fun JSONObject.positiveLong(key: String): Long? {
        val value = get(key) ?: return null
        // A trailing L or l is stripped, so "12L" gives 12. Zero, negative and non-numeric values
        // become null.
        val text = value.toString().trim().removeSuffix("L").removeSuffix("l")
        return text.toLongOrNull()?.takeIf { it > 0L }
    }

    private fun Any?.toProtocolText(): String {
        return when (this) {
            // Null becomes an empty string, and JSON objects and arrays are serialized back to
            // JSON text instead of using their default string form.
            null -> ""
            is JSONObject -> toJSONString()
            is JSONArray -> toJSONString()
            else -> toString()
        }.trim()
    }

    private fun String.toPositiveProtocolIdOrNull(): Long? {
        val normalized = trim().removeSuffix("L").removeSuffix("l")
        return normalized.toLongOrNull()?.takeIf { it > 0L }
    }

    private fun isBatchCompleted(identity: BackendPushIdentity, batchNo: String): Boolean {
        // The key includes the identity, so the same batchNo under a different binding is not
        // treated as a duplicate.
        val key = backendPushRetryKey(identity, batchNo)
        synchronized(processedBatchNos) {
            return processedBatchNos.contains(key)
        }
    }

    // A persisted retry keeps its claim only while the store still owns it; a live message is
    // enqueued through the retry coordinator.
    private fun claimMessage(
        context: Context,
        identity: BackendPushIdentity,
        batchNo: String,
        payload: String,
        claimedRetry: BackendPushRetryEntry?,
    ): BackendPushRetryEntry? {
        if (claimedRetry != null) {
            // The claimed entry is reused as the claim only while the store still owns it.
            // Otherwise null is returned and the caller ignores the message.
            return claimedRetry.takeIf { BackendPushRetryStore.ownsClaim(context, it) }
        }
        // Live messages get a new retry entry. That entry's processingAttemptId is later passed to
        // the service and to completeTargetedBatch.
        return BackendPushRetryCoordinator.enqueueValidated(context, identity, batchNo, payload)
    }

    // Caches the batch on success and completes its retry entry; a failure stays retryable only
    // while the identity is still current.
    internal fun completeTargetedBatch(
        context: Context,
        expectedIdentity: BackendPushIdentity,
        batchNo: String,
        success: Boolean,
        processingAttemptId: String?,
    ) {
        val retryKey = backendPushRetryKey(expectedIdentity, batchNo)
        val identityStillCurrent = BackendPushRolePolicy.isCurrentIdentity(context, expectedIdentity)
        // Success always completes the entry. A failure completes it only when the identity has
        // changed, so no retry runs under a stale binding. A failure with the identity still
        // current leaves the entry retryable.
        val completionAllowed = success || !identityStillCurrent
        synchronized(processedBatchNos) {
            if (success && identityStillCurrent) {
                // Once the set holds 1000 keys, it is emptied before the new key is added, leaving
                // a size of 1. Earlier batches are then no longer detected as duplicates by this
                // cache.
                if (processedBatchNos.size >= MAX_BATCH_CACHE_SIZE) processedBatchNos.clear()
                processedBatchNos.add(retryKey)
            }
        }
        // The error text is empty when completion is allowed, and otherwise records why the entry
        // stays open.
        val completed = BackendPushRetryCoordinator.complete(
            context = context,
            expectedIdentity = expectedIdentity,
            batchNo = batchNo,
            success = completionAllowed,
            processingAttemptId = processingAttemptId,
            error = if (completionAllowed) "" else "targeted_handler_failed_or_identity_changed",
        )
        // retryAllowed is true only when completion was not allowed and the coordinator reported
        // that the call was applied.
        CoreLogger.i(
            TAG,
            "stage=targeted_batch_completed shopId=${expectedIdentity.shopId} " +
                "generation=${expectedIdentity.bindingGeneration} batchNo=$batchNo " +
                "attemptId=$processingAttemptId success=$completionAllowed applied=$completed " +
                "retryAllowed=${!completionAllowed && completed}",
        )
    }
}
