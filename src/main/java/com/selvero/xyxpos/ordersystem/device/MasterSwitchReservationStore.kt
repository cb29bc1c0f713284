/*
 * Keeps one master-switch reservation per shop as a JSON record in preferences, plus a handoff
 * session under a "handoff:" key. The record holds an id, a candidate, an expiry and an optional
 * exported flag. reserve creates or refreshes a record, and release removes it. The owner checks
 * in requireOwner, markExported, wasExported and saveHandoff all require the stored id and
 * candidate to match the caller's. Every method locks this instance, and a failed commit throws,
 * so a call that returns has persisted its change.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

import org.json.JSONObject

class MasterSwitchReservationStore(context: Context) {
    private val preferences: SharedPreferences = CorePreferenceStorage.preferences(
        context,
        CoreSyncEnvironment.preferencesName("master_switch_reservations")
    )

    /**
     * Only checks that a stored record's expiry is later than now; the id and candidate are
     * ignored, and a missing record gives false.
     */
    @Synchronized
    fun active(shopId: Long): Boolean =
        preferences.getString(shopId.toString(), null)?.let { JSONObject(it).getLong("expires") > System.currentTimeMillis() } == true


    @Synchronized
fun requireOwner(shopId: Long, id: String, candidate: String, allowExpired: Boolean = false) {
        ownerRecord(shopId, id, candidate, allowExpired)
    }
    /**
     * Writes only while the transaction ID and next leader SN own a live reservation for that
     * shop, and overwrites any earlier handoff.
     */
    @Synchronized
    internal fun saveHandoff(session: MasterSwitchHandoffSession) {
        requireOwner(session.next.shopId, session.transactionId, session.next.leaderSn)
        check(
            preferences.edit()
                .putString("handoff:${session.next.shopId}", session.encode().toString())
                .commit()
        )
    }

    @Synchronized
    internal fun handoff(shopId: Long): MasterSwitchHandoffSession? =
        preferences.getString("handoff:$shopId", null)?.let { MasterSwitchHandoffSession.decode(JSONObject(it), shopId) }

    /**
     * Removes the stored session only when it equals the given one, so finishing a stale session
     * leaves a newer handoff in place.
     */
    @Synchronized
    internal fun finishHandoff(session: MasterSwitchHandoffSession) {
        if (handoff(session.next.shopId) == session) {
            check(preferences.edit().remove("handoff:${session.next.shopId}").commit())
        }
    }

    /**
     * The flag lives in the reservation record itself, so a later reserve with the same id keeps
     * it.
     */
    @Synchronized
fun markExported(shopId: Long, id: String, candidate: String) {
        val key = shopId.toString()
        val record = ownerRecord(shopId, id, candidate, false)
        if (record.optBoolean("exported")) return
        check(preferences.edit().putString(key, record.put("exported", true).toString()).commit())
    }
    /**
     * Allows an expired record, so the flag can still be read after the reservation lapses.
     */
    @Synchronized
    fun wasExported(shopId: Long, id: String, candidate: String): Boolean =
        ownerRecord(shopId, id, candidate, true).optBoolean("exported")

    /**
     * Another id blocks while its expiry is at or after now, and an expired one is replaced. The
     * same id must keep its candidate and only gets a new expiry, e.g. now = 1_000_000 gives
     * expires = 1_300_000.
     */
    @Synchronized
    fun reserve(shopId: Long, id: String, candidate: String, now: Long) {
        val key = shopId.toString()
        val existing = preferences.getString(key, null)?.let(::JSONObject)
        if (existing != null && existing.getString("id") != id && existing.getLong("expires") >= now) {
            error("MASTER_SWITCH_IN_PROGRESS")
        }
        val record = if (existing != null && existing.getString("id") == id) {
            if (existing.getString("candidate") != candidate) {
                error("MASTER_SWITCH_PREPARATION_CHANGED shopId=$shopId id=$id candidate=$candidate current=$existing")
            }
            existing
        } else {
            JSONObject().put("id", id).put("candidate", candidate)
        }
        // The reservation stays valid for five minutes.
        check(
            preferences.edit()
                .putString(key, record.put("expires", now + 5 * 60_000).toString())
                .commit()
        )
    }

    /**
     * Returns true whenever it does not throw; a missing record or one held by another id counts
     * as already released.
     */
    @Synchronized
    fun release(shopId: Long, id: String, candidate: String): Boolean {
        val key = shopId.toString()
        val record = preferences.getString(key, null)?.let(::JSONObject) ?: return true
        if (record.getString("id") != id) return true
        if (record.getString("candidate") != candidate) {
            error("MASTER_SWITCH_PREPARATION_CHANGED shopId=$shopId id=$id candidate=$candidate current=$record")
        }
        check(preferences.edit().remove(key).commit())
        return true
    }

    /**
     * A missing record throws IllegalArgumentException and a mismatch throws
     * IllegalStateException. A record expiring exactly now already fails here, though reserve
     * still treats it as blocking.
     */
    private fun ownerRecord(shopId: Long, id: String, candidate: String, allowExpired: Boolean): JSONObject {
        val raw = preferences.getString(shopId.toString(), null)
            ?: throw IllegalArgumentException("MASTER_SWITCH_PREPARATION_MISSING shopId=$shopId id=$id candidate=$candidate")
        val record = JSONObject(raw)
        if (
            record.getString("id") != id ||
            record.getString("candidate") != candidate ||
            (!allowExpired && record.getLong("expires") <= System.currentTimeMillis())
        ) {
            error("MASTER_SWITCH_PREPARATION_CHANGED shopId=$shopId id=$id candidate=$candidate allowExpired=$allowExpired current=$raw")
        }
        return record
    }

}
