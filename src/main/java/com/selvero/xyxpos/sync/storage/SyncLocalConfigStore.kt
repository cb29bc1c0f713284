/*
 * Persists this device's sync identity (display name, device type, LAN ports) and per-shop master
 * state in one SharedPreferences file. Master entries are keyed by CoreSyncEnvironment.current
 * plus shop id, so a change of environment or shop reads a different set of entries. A first
 * master claim is written as sn, epoch and a pending JSON record. loadMasterState hides that claim
 * until confirmFirstMasterProposal removes the pending record, and abandonFirstMasterProposal
 * rolls it back. Master writes stage their edit, then run a caller's validate callback before
 * commit, so a throwing check stops the write.
 */
package com.selvero.xyxpos.sync.storage

import android.content.Context
import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState

import org.json.JSONObject

class SyncLocalConfigStore(context: Context) {
    private val preferencesContext = context.applicationContext
    private val preferences = CorePreferenceStorage.preferences(
        context = preferencesContext,
        name = PREFS_NAME
    )

    /**
     * Counts as saved only when display_name exists and device_type parses to a known
     * SyncDeviceType. For example, a stored "  pos " trims and uppercases to POS and counts, while
     * blank or unknown text does not; any failure logs a warning.
     */
    fun hasSavedConfig(): Boolean {
        val hasDisplayName = preferences.contains(KEY_DISPLAY_NAME)
        val hasDeviceType = preferences.contains(KEY_DEVICE_TYPE)
        val storedName = preferences.getString(KEY_DISPLAY_NAME, "").orEmpty()
        val storedDeviceType = preferences.getString(KEY_DEVICE_TYPE, "").orEmpty()
        val hasAssignedDeviceType = hasDeviceType && parseStoredDeviceType(storedDeviceType) != null
        val saved = hasDisplayName && hasAssignedDeviceType
        if (!saved) {
            CoreLogger.w(
                tag = "SyncLocalConfig",
                message = "hasSavedConfig=$saved" +
                    " prefsName=$PREFS_NAME" +
                    " hasDisplayName=$hasDisplayName" +
                    " displayName=\"$storedName\"" +
                    " hasDeviceType=$hasDeviceType" +
                    " hasAssignedDeviceType=$hasAssignedDeviceType" +
                    " deviceType=\"$storedDeviceType\" " +
                    if (hasDisplayName) "" else " display_name 未写入 SharedPreferences (设备未完成同步初始化)"
            )
        }
        return saved
    }

    /**
     * Each field falls back on its own. A missing or blank name yields defaultDisplayName, an
     * unparseable type yields POS, and missing ports yield 18961 and 18962. The channel is fixed
     * to LAN regardless of the stored channel_type, and sn comes from DeviceIdentifierUtils rather
     * than from preferences.
     */
    fun load(defaultDisplayName: String): SyncLocalDeviceConfig {
        return SyncLocalDeviceConfig(
            sn = DeviceIdentifierUtils.getDeviceSn(preferencesContext),
            displayName = preferences.getString(KEY_DISPLAY_NAME, defaultDisplayName)
                .orEmpty()
                .trim()
                .ifBlank { defaultDisplayName },
            channelType = SyncChannelType.LAN,
            deviceType = parseStoredDeviceType(
                    preferences.getString(KEY_DEVICE_TYPE, SyncDeviceType.POS.name)
                ) ?: SyncDeviceType.POS,
            lanBroadcastPort = preferences.getInt(KEY_LAN_BROADCAST_PORT, DEFAULT_LAN_BROADCAST_PORT),
            lanTcpPort = preferences.getInt(KEY_LAN_TCP_PORT, DEFAULT_LAN_TCP_PORT)
        )
    }

    /**
     * Returns null unless hasSavedConfig passes, so a stored type without a display name is
     * ignored (and logged).
     */
    fun loadDeviceTypeOrNull(): SyncDeviceType? {
        if (!hasSavedConfig()) return null
        return parseStoredDeviceType(preferences.getString(KEY_DEVICE_TYPE, ""))
    }

    /**
     * apply() writes in the background and reports nothing; saveCommitted uses commit() to return
     * whether the write succeeded.
     */
    fun save(config: SyncLocalDeviceConfig) {
        configEditor(config).apply()
    }

    fun saveCommitted(config: SyncLocalDeviceConfig): Boolean {
        return configEditor(config).commit()
    }

    /**
     * Every save records channel LAN and deletes the broker, topic, username and password entries.
     */
    private fun configEditor(config: SyncLocalDeviceConfig): SharedPreferences.Editor {
        return preferences.edit()
            .putString(KEY_DISPLAY_NAME, config.displayName)
            .putString(KEY_CHANNEL_TYPE, SyncChannelType.LAN.name)
            .remove(KEY_BROKER_URI)
            .remove(KEY_TOPIC_PREFIX)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .putString(KEY_DEVICE_TYPE, config.deviceType.name)
            .putInt(KEY_LAN_BROADCAST_PORT, config.lanBroadcastPort)
            .putInt(KEY_LAN_TCP_PORT, config.lanTcpPort)
    }

    /**
     * Removes only device_type; the display name stays, so hasSavedConfig turns false until a type
     * is saved again.
     */
    fun clearDeviceAssignmentForShopChange(): Boolean {
        return preferences.edit()
            .remove(KEY_DEVICE_TYPE)
            .commit()
    }

    /**
     * Defaults to the current shop. A null shop yields null, while a zero or negative id throws
     * IllegalArgumentException.
     */
    fun loadMasterState(shopId: Long? = ShopDataScope.currentShopIdOrNull()): SyncMasterState? {
        if (shopId == null) return null
        require(shopId > 0)
        val sn = preferences.getString(masterSnKey(shopId), "").orEmpty()
        val since = preferences.getLong(masterSinceKey(shopId), 0L)
        // A missing sn or a since of 0 means no master has been recorded for this shop and
        // environment.
        if (sn.isBlank() || since <= 0) return null
        // A first-master proposal that is still awaiting confirmation is not reported as master state.
        if (pendingMatches(shopId, sn, since)) return null
        return SyncMasterState(shopId, sn, since)
    }

    /**
     * Matches enum names case-insensitively after trimming; null, blank or unknown text yields
     * null.
     */
    private fun parseStoredDeviceType(rawType: String?): SyncDeviceType? {
        val normalized = rawType.orEmpty().trim()
        if (normalized.isBlank()) return null
        val upperName = normalized.uppercase()
        return SyncDeviceType.entries.firstOrNull { it.name == upperName }
    }

    fun saveMasterState(
        state: SyncMasterState,
        validateBeforeCommit: () -> Unit = {}
    ): Boolean {
        // Rejected without any write when the state belongs to another environment or to a shop
        // outside ShopDataScope, or has a blank sn or a non-positive timestamp.
        if (state.environment != CoreSyncEnvironment.current ||
            !ShopDataScope.contains(state.shopId) ||
            state.sn.isBlank() ||
            state.masterSinceMillis <= 0
        ) return false
        val editor = preferences.edit()
            .putString(masterSnKey(state.shopId), state.sn)
            .putLong(masterSinceKey(state.shopId), state.masterSinceMillis)
        // Runs after the edit is staged; if it throws, commit is never reached and nothing is
        // stored.
        validateBeforeCommit()
        return editor.commit()
    }

    /**
     * Stores sn, since and the pending record in one commit, so they appear together. For example,
     * sn "A" with epoch 1000 stores pending {"sn":"A","epoch":1000}, and loadMasterState returns
     * null for that shop until it is confirmed.
     */
    fun saveFirstMasterProposal(state: SyncMasterState, validate: () -> Unit): Boolean {
        require(state.shopId > 0 && state.masterSinceMillis > 0 && state.sn.isNotBlank())
        ShopDataScope.requireUnchanged(state.shopId)
        val pending = JSONObject()
            .put("sn", state.sn)
            .put("epoch", state.masterSinceMillis)
            .toString()
        val editor = preferences.edit()
            .putString(masterSnKey(state.shopId), state.sn)
            .putLong(masterSinceKey(state.shopId), state.masterSinceMillis)
            .putString(pendingKey(state.shopId), pending)
        validate()
        return editor.commit()
    }

    fun confirmFirstMasterProposal(state: SyncMasterState, validate: () -> Unit): Boolean {
        // If another write has replaced sn or since after the proposal, this throws
        // IllegalStateException and leaves the pending record in place.
        check(
            preferences.getString(masterSnKey(state.shopId), null) == state.sn &&
                preferences.getLong(masterSinceKey(state.shopId), 0) == state.masterSinceMillis
        ) { "MASTER_PROPOSAL_SUPERSEDED state=$state" }
        val editor = preferences.edit().remove(pendingKey(state.shopId))
        validate()
        return editor.commit()
    }

    fun hasUnconfirmedFirstMasterProposal(state: SyncMasterState): Boolean {
        return pendingMatches(state.shopId, state.sn, state.masterSinceMillis)
    }

    fun abandonFirstMasterProposal(state: SyncMasterState, validate: () -> Unit): Boolean {
        // No matching pending record means there is nothing to undo, so it reports success without
        // writing.
        if (!pendingMatches(state.shopId, state.sn, state.masterSinceMillis)) return true
        val editor = preferences.edit().remove(pendingKey(state.shopId))
        // The master keys are removed only while they still hold this proposal's values, so a
        // newer master for the same shop survives while the stale pending record is dropped.
        if (preferences.getString(masterSnKey(state.shopId), null) == state.sn &&
            preferences.getLong(masterSinceKey(state.shopId), 0) == state.masterSinceMillis
        ) editor.remove(masterSnKey(state.shopId)).remove(masterSinceKey(state.shopId))
        validate()
        return editor.commit()
    }

    // True when the stored pending proposal names exactly this sn and epoch.
    private fun pendingMatches(shopId: Long, sn: String, epoch: Long): Boolean {
        // A malformed pending string makes JSONObject throw JSONException, which reaches callers
        // including loadMasterState.
        val raw = preferences.getString(pendingKey(shopId), null) ?: return false
        val data = JSONObject(raw)
        return data.getString("sn") == sn && data.getLong("epoch") == epoch
    }

    private fun pendingKey(shopId: Long): String =
        "master_pending_confirmation.${CoreSyncEnvironment.current}.$shopId"

    /**
     * A null shop is a no-op that reports success.
     */
    fun clearMasterState(shopId: Long? = ShopDataScope.currentShopIdOrNull()): Boolean {
        if (shopId == null) return true
        require(shopId > 0)
        return preferences.edit()
            .remove(masterSnKey(shopId))
            .remove(masterSinceKey(shopId))
            .remove(pendingKey(shopId))
            .commit()
    }

    /**
     * A non-positive shop id returns false without writing. Unlike clearMasterState, this also
     * drops the device type.
     */
    fun clearForDeviceUnbind(shopId: Long): Boolean {
        if (shopId <= 0) return false
        return preferences.edit()
            .remove(KEY_DEVICE_TYPE)
            .remove(masterSnKey(shopId))
            .remove(masterSinceKey(shopId))
            .remove(pendingKey(shopId))
            .commit()
    }

    private fun masterSnKey(shopId: Long): String = "master_sn.${CoreSyncEnvironment.current}.$shopId"

    private fun masterSinceKey(shopId: Long): String =
        "master_since_millis.${CoreSyncEnvironment.current}.$shopId"

    companion object {
        private const val PREFS_NAME = "sync_local_device_config"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_CHANNEL_TYPE = "channel_type"
        private const val KEY_BROKER_URI = "broker_uri"
        private const val KEY_TOPIC_PREFIX = "topic_prefix"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_DEVICE_TYPE = "device_type"
        private const val KEY_LAN_BROADCAST_PORT = "lan_broadcast_port"
        private const val KEY_LAN_TCP_PORT = "lan_tcp_port"
        /**
         * load uses these only when no port has ever been stored.
         */
        private const val DEFAULT_LAN_BROADCAST_PORT = 18_961
        private const val DEFAULT_LAN_TCP_PORT = 18_962
    }
}
