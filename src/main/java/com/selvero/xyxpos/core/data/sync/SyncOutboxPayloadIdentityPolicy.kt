/*
 * Decides whether two outbox payload JSON strings carry the same business fact. Order-sync tasks
 * match by their derived command identity. Business-message envelopes match by deep JSON equality
 * after per-send fields and some type-specific fields are stripped. Two helpers build on that
 * check: one tells whether differing source SNs are tolerated, and the other merges audit-request
 * target lists. Any parse failure counts as a mismatch.
 */
package com.selvero.xyxpos.core.data.sync

import org.json.JSONArray
import org.json.JSONObject

internal object SyncOutboxPayloadIdentityPolicy {

    private const val BUSINESS_MESSAGE_PROTOCOL = "xyxpos_business_message"
    private const val VERSION = "version"
    private const val CREATED_AT_MILLIS = "createdAtMillis"
    private const val TYPE = "type"
    private const val SOURCE_SN = "sourceSn"
    private const val SOURCE_ENDPOINT = "sourceEndpoint"
    private const val TARGET_SNS = "targetSns"
    private const val MASTER_DATA_VERSION = "masterDataVersion"
    private const val BODY = "body"
    private const val AUDITOR_NAME = "auditorName"
    private const val REASON = "reason"
    /**
     * Only for these types may the source SN, source endpoint and the body's auditorName and
     * reason differ between matching payloads.
     */
    private val CROSS_SOURCE_STABLE_AUDIT_TYPES = setOf(
        "ORDER_AUDIT_RESULT",
        "ORDER_AUDIT_STATUS_CHANGED"
    )

    fun isSameBusinessFact(
        existingPayloadJson: String,
        candidatePayloadJson: String
    ): Boolean {
        // Identical text returns true without parsing; any exception below, such as invalid JSON
        // or a missing body, yields false.
        if (existingPayloadJson == candidatePayloadJson) return true
        return runCatching {
            val existing = JSONObject(existingPayloadJson)
            val candidate = JSONObject(candidatePayloadJson)

            if (
                existing.optString("taskType") == "order_sync" &&
                candidate.optString("taskType") == "order_sync"
            ) {
                // A payload matches only if its own commandId equals the identity derived from it,
                // and both derived identities are equal.
                val existingBusinessKey = OrderSnapshotCommandIdentity.fromJson(existingPayloadJson)
                val candidateBusinessKey = OrderSnapshotCommandIdentity.fromJson(candidatePayloadJson)
                existing.optString("commandId") == existingBusinessKey &&
                    candidate.optString("commandId") == candidateBusinessKey &&
                    existingBusinessKey == candidateBusinessKey
            } else if (
                existing.optString("protocol") == BUSINESS_MESSAGE_PROTOCOL &&
                candidate.optString("protocol") == BUSINESS_MESSAGE_PROTOCOL &&
                existing.opt(VERSION) is Number &&
                candidate.opt(VERSION) is Number &&
                existing.opt(CREATED_AT_MILLIS) is Number &&
                candidate.opt(CREATED_AT_MILLIS) is Number
            ) {
                // Normalizing puts audit bodies back as strings, so those bodies are then compared
                // as text, not key by key.
                if (isCrossSourceStableAuditType(existing, candidate)) {
                    normalizeCrossSourceAuditIdentity(existing)
                    normalizeCrossSourceAuditIdentity(candidate)
                }
                if (
                    existing.optString(TYPE) in setOf(
                        "HANDOVER_CHANGED",
                        "MEMBER_RECHARGE_CHANGED"
                    ) &&
                    candidate.optString(TYPE) == existing.optString(TYPE)
                ) {
                    // Parsing the body into an object lets the final deep comparison ignore key
                    // order inside it; the source endpoint is also dropped for these types.
                    existing.put(BODY, JSONObject(existing.getString(BODY)))
                    candidate.put(BODY, JSONObject(candidate.getString(BODY)))
                    existing.remove(SOURCE_ENDPOINT)
                    candidate.remove(SOURCE_ENDPOINT)
                }
                // A data reset ignores its sender endpoint and issue time: two resets that differ
                // only in sourceEndpoint and the body's issuedAtMillis match.
                if (
                    existing.optString(TYPE) == "BUSINESS_DATA_RESET" &&
                    candidate.optString(TYPE) == "BUSINESS_DATA_RESET"
                ) {
                    existing.remove(SOURCE_ENDPOINT)
                    candidate.remove(SOURCE_ENDPOINT)
                    listOf(existing, candidate).forEach { envelope ->
                        val body = JSONObject(envelope.getString(BODY))
                        body.remove("issuedAtMillis")
                        envelope.put(BODY, body)
                    }
                }
                // These fields vary per send and are ignored; sourceSn stays, so outside the audit
                // types two payloads from different sources never match.
                existing.remove(VERSION)
                candidate.remove(VERSION)
                existing.remove(CREATED_AT_MILLIS)
                candidate.remove(CREATED_AT_MILLIS)
                existing.remove(TARGET_SNS)
                candidate.remove(TARGET_SNS)
                existing.remove(MASTER_DATA_VERSION)
                candidate.remove(MASTER_DATA_VERSION)
                jsonObjectEquals(existing, candidate)
            } else {
                false
            }
        }.getOrDefault(false)
    }

    /**
     * True only for a matching pair of one of the two cross-source audit types; malformed JSON
     * gives false.
     */
    fun allowsSourceSnVariance(
        existingPayloadJson: String,
        candidatePayloadJson: String
    ): Boolean = runCatching {
        isCrossSourceStableAuditType(
            JSONObject(existingPayloadJson),
            JSONObject(candidatePayloadJson)
        ) && isSameBusinessFact(existingPayloadJson, candidatePayloadJson)
    }.getOrDefault(false)

    /**
     * Returns the existing payload with the union of both targetSns lists, or null when the facts
     * differ, the type is not ORDER_AUDIT_REQUEST, the existing list is empty, the candidate adds
     * nothing, or parsing fails.
     */
    fun expandAuditRequestTargets(
        existingPayloadJson: String,
        candidatePayloadJson: String
    ): String? {
        if (!isSameBusinessFact(existingPayloadJson, candidatePayloadJson)) return null
        return runCatching {
            val existing = JSONObject(existingPayloadJson)
            val candidate = JSONObject(candidatePayloadJson)
            if (existing.getString(TYPE) != "ORDER_AUDIT_REQUEST") return@runCatching null
            val existingTargets = existing.getJSONArray(TARGET_SNS)
            // runCatching is inline, so this returns from the whole function.
            if (existingTargets.length() == 0) return null
            val candidateTargets = candidate.getJSONArray(TARGET_SNS)
            val targets = linkedSetOf<String>()
            for (index in 0 until existingTargets.length()) {
                targets += existingTargets.getString(index)
            }
            // Example: existing [A, B] and candidate [B, C] give [A, B, C]; size 3 exceeds 2, so
            // the merged list is written. A candidate of [A] keeps size 2 and yields null.
            val initialSize = targets.size
            for (index in 0 until candidateTargets.length()) {
                targets += candidateTargets.getString(index)
            }
            if (targets.size == initialSize) return null
            existing.put(TARGET_SNS, JSONArray(targets.toList())).toString()
        }.getOrNull()
    }

    private fun isCrossSourceStableAuditType(
        existing: JSONObject,
        candidate: JSONObject
    ): Boolean {
        val type = existing.optString(TYPE)
        return type in CROSS_SOURCE_STABLE_AUDIT_TYPES &&
            candidate.optString(TYPE) == type
    }

    private fun normalizeCrossSourceAuditIdentity(envelope: JSONObject) {
        envelope.remove(SOURCE_SN)
        envelope.remove(SOURCE_ENDPOINT)
        val body = JSONObject(envelope.getString(BODY))
        body.remove(AUDITOR_NAME)
        body.remove(REASON)
        envelope.put(BODY, body.toString())
    }

    /**
     * Key sets must match exactly; key order is ignored.
     */
    private fun jsonObjectEquals(first: JSONObject, second: JSONObject): Boolean {
        val firstKeys = first.keys().asSequence().toSet()
        val secondKeys = second.keys().asSequence().toSet()
        if (firstKeys != secondKeys) return false
        return firstKeys.all { key -> jsonValueEquals(first.get(key), second.get(key)) }
    }

    private fun jsonArrayEquals(first: JSONArray, second: JSONArray): Boolean {
        if (first.length() != second.length()) return false
        return (0 until first.length()).all { index ->
            jsonValueEquals(first.get(index), second.get(index))
        }
    }

    /**
     * Nested objects and arrays recurse, and JSONObject.NULL matches itself; other values use
     * equals, so a string never matches a number.
     */
    private fun jsonValueEquals(first: Any?, second: Any?): Boolean = when {
        first is JSONObject && second is JSONObject -> jsonObjectEquals(first, second)
        first is JSONArray && second is JSONArray -> jsonArrayEquals(first, second)
        first == JSONObject.NULL && second == JSONObject.NULL -> true
        else -> first == second
    }
}
