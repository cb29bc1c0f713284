/*
 * Keeps one device roster per shop in a preference file, storing each as a JSON array string under
 * the shop id key. Every method checks the shop scope token before and after touching storage.
 * remove and merge first compute their result under rosterLock and return early when nothing would
 * change. Otherwise they create an editor outside the lock, recompute against the latest stored
 * string under the lock, and apply only inside ShopDataScope.withUnchanged.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import org.json.JSONArray

internal object DeviceRuntimeRosterStore {
    /**
     * Guards the decode in read and each compute-and-write step in remove and merge, so one
     * caller's rewrite can't interleave with another's.
     */
    private val rosterLock = Any()

    /**
     * Parses the raw JSON without rosterLock. A row counts as master only if its sn is non-blank,
     * its sn is not in the shop's foreign set, and its isHost is exactly true. Example: a single
     * row {sn A, isHost true} with A foreign gives false.
     */
    fun hasKnownMaster(context: Context, token: ShopDataScopeToken): Boolean {
        ShopDataScope.requireUnchanged(token)
        val preferences = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        )
        val devices = JSONArray(preferences.getString(token.shopId.toString(), "[]"))
        val foreignShareCodes = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        var hasMaster = false
        for (index in 0 until devices.length()) {
            val item = devices.getJSONObject(index)
            val shareCode = item.getString("sn")
            // A missing key, false, or a non-boolean value does not match true.
            if (shareCode.isNotBlank() && shareCode !in foreignShareCodes && item.opt("isHost") == true) {
                hasMaster = true
                break
            }
        }
        ShopDataScope.requireUnchanged(token)
        return hasMaster
    }

    /** The stored roster rows of the token's shop; the scope is checked before and after the read. */
    fun read(context: Context, token: ShopDataScopeToken): List<CoreDeviceRuntimeInfo> {
        ShopDataScope.requireUnchanged(token)
        val preferences = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        )
        val rows = synchronized(rosterLock) {
            decodeDeviceRoster(preferences.getString(token.shopId.toString(), null))
        }
        ShopDataScope.requireUnchanged(token)
        return rows
    }

    /**
     * Drops stored rows whose sn is in sns. An empty or unmatched set leaves storage untouched.
     */
    fun remove(context: Context, token: ShopDataScopeToken, sns: Set<String>) {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        val preferences = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        )
        preferences.getString(shopId.toString(), null)
        // This first pass only checks whether any row matches, returning before an editor is
        // created when none does.
        if (synchronized(rosterLock) {
                ShopDataScope.requireUnchanged(token)
                removeRetainedRows(preferences, shopId, sns) == null
            }
        ) {
            return
        }
        // The rows are recomputed under the lock because another caller may have changed them
        // since the first pass. If nothing matches any more, nothing is staged or applied.
        val editor = preferences.edit()
        synchronized(rosterLock) {
            ShopDataScope.requireUnchanged(token)
            removeRetainedRows(preferences, shopId, sns)?.let { updated ->
                editor.putString(shopId.toString(), updated.toString())
                ShopDataScope.withUnchanged(token) { editor.apply() }
            }
        }
    }

    /**
     * Returns the rows whose sn is not in shareCodes, or null when none was dropped, so null means
     * no write is needed. Example: stored A, B, C with {B} gives A, C; with {D} it gives null.
     */
    private fun removeRetainedRows(
        preferences: SharedPreferences,
        shopId: Long,
        shareCodes: Set<String>,
    ): JSONArray? {
        val currentRows = JSONArray(preferences.getString(shopId.toString(), "[]"))
        val updatedRows = JSONArray()
        for (index in 0 until currentRows.length()) {
            val item = currentRows.getJSONObject(index)
            if (item.getString("sn") !in shareCodes) updatedRows.put(item)
        }
        return if (updatedRows.length() == currentRows.length()) null else updatedRows
    }

    /**
     * Merges incoming devices with the stored roster through directory.mergeRoster, passing the
     * shop's foreign sns. It stores the encoding only when it differs from the stored string, then
     * returns the merged list.
     */
    fun merge(
        context: Context,
        token: ShopDataScopeToken,
        devices: List<CoreDeviceRuntimeInfo>,
        directory: DeviceDirectoryReadContext,
        validateBeforePublish: () -> Unit,
    ): List<CoreDeviceRuntimeInfo> {
        ShopDataScope.requireUnchanged(token)
        val preferences = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        )
        val shopId = token.shopId
        val key = shopId.toString()
        preferences.getString(key, null)
        val foreignShareCodes = CoreDeviceShopOwnershipStore.foreignSns(context, shopId)
        // Pairs the merged list with its encoding so callers can compare it with the stored string
        // byte for byte.
        fun mergeResult(rawRoster: String?): Pair<List<CoreDeviceRuntimeInfo>, String> {
            val stored = decodeDeviceRoster(rawRoster)
            directory.requireCurrent()
            val merged = directory.mergeRoster(devices, stored, foreignShareCodes)
            return merged to encodeDeviceRoster(merged)
        }
        // Dry run: if the merged encoding equals the stored string, the merged list is returned
        // with no editor. All checks, including validateBeforePublish, still run first.
        val unchangedResult = synchronized(rosterLock) {
            ShopDataScope.requireUnchanged(token)
            val currentRaw = preferences.getString(key, null)
            val (merged, encoded) = mergeResult(currentRaw)
            ShopDataScope.withUnchanged(token) {
                directory.requireCurrent()
                validateBeforePublish()
                if (currentRaw == encoded) merged else null
            }
        }
        if (unchangedResult != null) return unchangedResult
        validateBeforePublish()
        val editor = preferences.edit()
        validateBeforePublish()
        // The stored string may have changed since the dry run, so the merge is redone against the
        // latest value.
        return synchronized(rosterLock) {
            ShopDataScope.requireUnchanged(token)
            val currentRaw = preferences.getString(key, null)
            val (merged, encoded) = mergeResult(currentRaw)
            // The value is staged before the final checks. If any of them throws, apply never runs
            // and the staged value is not written.
            if (currentRaw != encoded) editor.putString(key, encoded)
            ShopDataScope.withUnchanged(token) {
                directory.requireCurrent()
                validateBeforePublish()
                if (currentRaw != encoded) editor.apply()
                merged
            }
        }
    }
}
