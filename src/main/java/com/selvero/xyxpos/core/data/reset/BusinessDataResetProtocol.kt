/*
 * Serializes a reset request into a versioned JSON string and parses it back, rejecting bodies
 * whose version differs, whose requestId does not equal the caller's business key, or whose
 * timestamp or master data version is not positive.
 */
package com.selvero.xyxpos.core.data.reset

import org.json.JSONObject

object BusinessDataResetProtocol {
    private const val VERSION = 3

    fun encode(payload: Payload): String {
        require(payload.requestId.isNotBlank() && payload.issuedAtMillis > 0L && payload.masterDataVersion > 0L)
        return JSONObject()
            .put("version", VERSION)
            .put("requestId", payload.requestId)
            .put("issuedAtMillis", payload.issuedAtMillis)
            .put("masterDataVersion", payload.masterDataVersion)
            .toString()
    }

    fun requireValid(body: String, businessKey: String): Payload {
        val json = JSONObject(body)
        // getInt throws if the field is missing, and any version other than 3 fails before the
        // other fields are read.
        require(json.getInt("version") == VERSION)
        val payload = Payload(
            requestId = json.getString("requestId"),
            issuedAtMillis = json.getLong("issuedAtMillis"),
            masterDataVersion = json.getLong("masterDataVersion"),
        )
        require(payload.requestId == businessKey && payload.requestId.isNotBlank())
        require(payload.issuedAtMillis > 0L && payload.masterDataVersion > 0L)
        return payload
    }

    data class Payload(
        val requestId: String,
        val issuedAtMillis: Long,
        val masterDataVersion: Long,
    )
}
