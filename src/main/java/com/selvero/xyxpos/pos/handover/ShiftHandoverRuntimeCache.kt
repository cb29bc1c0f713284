/*
 * Keeps handover overview and detail UI states in memory for one active runtime scope at a time.
 * activateSession sets that scope and wipes both caches when the scope changes. Each read and
 * write checks the caller's session key against the scope, so states from another session are
 * neither returned nor stored. Writes are synchronized and replace whole immutable maps held in
 * volatile fields, so peeks read without the lock.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState

object ShiftHandoverRuntimeCache {
    /**
     * Overview entries are keyed by session key alone, and detail entries by shop, session, shift
     * and member balance flag. Past these counts, the oldest entry is evicted.
     */
    private const val MAX_OVERVIEW_CACHE_ENTRIES = 2
    private const val MAX_DETAIL_CACHE_ENTRIES = 16

    @Volatile
    private var activeRuntimeScope: ShiftHandoverRuntimeScope? = null

    @Volatile
    private var cachedStates: Map<String, ShiftHandoverUiState> = emptyMap()

    @Volatile
    private var cachedDetailStates: Map<String, ShiftHandoverDetailUiState> = emptyMap()

    fun currentSessionKey(): String? = activeRuntimeScope?.sessionKey

    internal fun currentRuntimeScope(): ShiftHandoverRuntimeScope? = activeRuntimeScope

    /**
     * Activating the same scope again keeps the caches, and a first activation with no previous
     * scope clears nothing.
     */
    @Synchronized
    internal fun activateSession(scope: ShiftHandoverRuntimeScope) {
        val previous = activeRuntimeScope
        if (previous != null && previous != scope) {
            clearAllLocked()
        }
        activeRuntimeScope = scope
    }

    fun peek(sessionKey: String?): ShiftHandoverUiState? {
        // A null or blank key, or a key other than the active session's, reads as a miss.
        val activeKey = sessionKey?.takeIf { it.isNotBlank() } ?: return null
        if (activeKey != activeRuntimeScope?.sessionKey) {
            return null
        }
        return cachedStates[activeKey]
    }

    @Synchronized
    fun update(sessionKey: String?, uiState: ShiftHandoverUiState) {
        val activeKey = sessionKey?.takeIf { it.isNotBlank() } ?: return
        if (activeKey != activeRuntimeScope?.sessionKey) {
            return
        }
        // The stored copy is flagged refreshing, content-ready and without an error, so any later peek
        // gets it in that state.
        cachedStates = putBounded(
            source = cachedStates,
            key = activeKey,
            value = uiState.copy(refreshing = true, contentReady = true, loadErrorMessage = null),
            maxEntries = MAX_OVERVIEW_CACHE_ENTRIES
        )
    }

    fun peekDetail(
        sessionKey: String?,
        shiftId: String?,
        includeMemberBalance: Boolean
    ): ShiftHandoverDetailUiState? {
        // The key is built from the active scope, so a non-active session or no scope at all gives
        // null and a miss.
        val cacheKey = detailKey(sessionKey, shiftId, includeMemberBalance) ?: return null
        return cachedDetailStates[cacheKey]
    }

    @Synchronized
    fun updateDetail(
        sessionKey: String?,
        shiftId: String?,
        includeMemberBalance: Boolean,
        uiState: ShiftHandoverDetailUiState
    ) {
        val cacheKey = detailKey(sessionKey, shiftId, includeMemberBalance) ?: return
        cachedDetailStates = putBounded(
            source = cachedDetailStates,
            key = cacheKey,
            value = uiState.copy(
                refreshing = true,
                contentReady = true,
                loadErrorMessage = null
            ),
            maxEntries = MAX_DETAIL_CACHE_ENTRIES
        )
    }

    @Synchronized
    fun clearForSession(sessionKey: String?) {
        val activeKey = sessionKey?.takeIf { it.isNotBlank() } ?: return
        // Clearing the active session drops everything, including the scope, so later updates are
        // ignored until activateSession runs again.
        if (activeRuntimeScope?.sessionKey == activeKey) {
            clearAllLocked()
            return
        }
        cachedStates = cachedStates - activeKey
        // Otherwise, detail keys containing ":key:" are removed: session A removes "S1:A:A:true".
        val keyPrefixToken = ":$activeKey:"
        cachedDetailStates = cachedDetailStates
            .filterKeys { cacheKey -> !cacheKey.contains(keyPrefixToken) }
    }

    @Synchronized
    fun clearForShopChange() {
        clearAllLocked()
    }

    private fun detailKey(
        sessionKey: String?,
        shiftId: String?,
        includeMemberBalance: Boolean
    ): String? {
        val ownerKey = detailOwnerKey(sessionKey, shiftId) ?: return null
        return "$ownerKey:$includeMemberBalance"
    }

    private fun detailOwnerKey(
        sessionKey: String?,
        shiftId: String?
    ): String? {
        val activeKey = sessionKey?.takeIf { it.isNotBlank() } ?: return null
        val runtimeScope = activeRuntimeScope ?: return null
        if (activeKey != runtimeScope.sessionKey) {
            return null
        }
        // A blank shift id falls back to the session key, so shop S1 and session A give the owner
        // key "S1:A:A".
        val activeShiftId = shiftId?.takeIf { it.isNotBlank() } ?: activeKey
        return "${runtimeScope.shopId}:$activeKey:$activeShiftId"
    }

    /**
     * Callers hold the monitor, and all three fields are reset together.
     */
    private fun clearAllLocked() {
        cachedStates = emptyMap()
        cachedDetailStates = emptyMap()
        activeRuntimeScope = null
    }

    // Re-inserts the key as newest and evicts the oldest entries beyond maxEntries.
    private fun <T> putBounded(
        source: Map<String, T>,
        key: String,
        value: T,
        maxEntries: Int
    ): Map<String, T> {
        val result = LinkedHashMap(source)
        result.remove(key)
        result[key] = value
        // A maxEntries below 1 counts as 1, so the newly put key always survives. With a limit of
        // 2 and keys a and b, putting c evicts a.
        while (result.size > maxEntries.coerceAtLeast(1)) {
            val oldestKey = result.keys.firstOrNull() ?: break
            result.remove(oldestKey)
        }
        return result.toMap()
    }
}
