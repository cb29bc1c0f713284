/*
 * Keeps a per-shop record of LAN devices in two parts. The first is a presence map from SN to
 * last-seen millis, which decides which devices count as online. The second is a list of known
 * devices carrying device id, IP text and display name. Both are stored as JSON arrays in
 * shop-specific SharedPreferences and mirrored in volatile caches tagged with their shop id, each
 * part behind its own lock. Every load and save drops SNs that CoreDeviceShopOwnershipStore
 * reports as foreign to the shop. Writes are skipped unless forced, the content changed, the shop
 * changed, or 10 seconds passed since the last write.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import org.json.JSONArray
import org.json.JSONObject

object CoreDeviceOnlineStore {
    /**
     * Combined with the shop id in preferences(), so each shop gets its own file holding both the
     * presence and known-device keys.
     */
    private const val PREFS_NAME = "core_device_online_state"
    private const val KEY_ONLINE_DEVICES = "online_devices"
    private const val KEY_DEVICE_PRESENCE = "device_presence"
    private const val KEY_SHOP_ID = "shop_id"
    private const val KEY_SN = "sn"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IP_TEXT = "ip_text"
    private const val KEY_LAST_SEEN_MILLIS = "last_seen_millis"
    // 扫描未见到设备时，仍保留其在线状态的宽限期。
    private const val DISCOVERY_MISS_GRACE_MILLIS = 5_000L
    // 在线状态超过 TTL 即丢弃。
    private const val DEVICE_ONLINE_TTL_MILLIS = 25_000L
    /**
     * Throttle window for writes where only timestamps changed, measured with
     * SystemClock.elapsedRealtime so wall-clock changes do not affect it.
     */
    private const val ONLINE_STATE_PERSIST_INTERVAL_MILLIS = 10_000L

    /**
     * Guards the four presence fields below, while knownDevicesLock guards the four known-device
     * fields; in this object the two locks are only taken one after the other, never nested.
     */
    private val devicePresenceLock = Any()
    private val knownDevicesLock = Any()

    /**
     * Presence cache, null until the first load; it is only used while cachedDevicePresenceShopId
     * equals the current shop, otherwise the shop's preferences are reread.
     */
    @Volatile
    private var cachedDevicePresence: Map<String, Long>? = null

    @Volatile
    private var cachedDevicePresenceShopId: Long? = null

    @Volatile
    private var lastDevicePresencePersistElapsedMillis: Long = 0L

    /**
     * When this differs from the shop being saved, the next save writes regardless of the
     * interval, so a shop switch is never throttled.
     */
    @Volatile
    private var lastDevicePresencePersistShopId: Long? = null

    /**
     * Known-device cache, reused only while cachedKnownDevicesShopId matches; saves update it even
     * when the preferences write is skipped, so in-process reads can be ahead of storage by up to
     * the persist interval.
     */
    @Volatile
    private var cachedKnownDevices: List<CoreOnlineDeviceInfo>? = null

    @Volatile
    private var cachedKnownDevicesShopId: Long? = null

    @Volatile
    private var lastKnownDevicesPersistElapsedMillis: Long = 0L

    @Volatile
    private var lastKnownDevicesPersistShopId: Long? = null

    /**
     * Ignores SNs owned by another shop, refreshes presence through markDeviceOnline, then upserts
     * the known-device entry; presence is updated before the known list, under separate locks.
     */
    fun markOnline(
        context: Context,
        sn: String,
        ipText: String,
        deviceId: Long? = null,
        nowMillis: Long = System.currentTimeMillis(),
        displayName: String = ""
    ) {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        if (sn in CoreDeviceShopOwnershipStore.foreignSns(context, currentShopId)) return
        CoreOfflineDeviceNotices.connected(sn)
        markDeviceOnline(context, sn, nowMillis)
        if (sn.isBlank()) return
        synchronized(knownDevicesLock) {
            val devices = loadKnownDevicesLocked(context, currentShopId).toMutableList()
            // Zero or negative ids are treated as unknown, so an earlier id can be kept below.
            val nextDeviceId = deviceId?.takeIf { it > 0L }
            val nextInfo = CoreOnlineDeviceInfo(
                shopId = currentShopId,
                sn = sn,
                deviceId = nextDeviceId,
                ipText = ipText,
                lastSeenMillis = nowMillis,
                displayName = displayName
            )
            // The newest of any duplicate entries for this SN supplies fallbacks for fields the
            // caller left null or blank.
            val previous = devices.filter { it.sn == sn }.maxByOrNull { it.lastSeenMillis }
            // 保留旧条目位置，重连不改变设备在名录中的顺序。
            val firstIndex = devices.indexOfFirst { it.sn == sn }.takeIf { it >= 0 } ?: devices.size
            devices.removeAll { it.sn == sn }
            devices.add(
                firstIndex.coerceAtMost(devices.size),
                nextInfo.copy(
                    deviceId = nextInfo.deviceId ?: previous?.deviceId,
                    ipText = ipText.ifBlank { previous?.ipText ?: "" },
                    displayName = displayName.ifBlank { previous?.displayName ?: "" }
                )
            )
            saveOnlineDevicesLocked(context, currentShopId, devices)
        }
    }

    /**
     * Replaces presence with the scan result plus devices still inside the grace period, then
     * bumps lastSeenMillis on known devices kept online; known devices are never removed here and
     * unseen ones keep their old timestamp.
     */
    fun retainOnlineSns(
        context: Context,
        onlineSns: Set<String>,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val retainedPresenceSns = replaceOnlineDevicePresence(context, onlineSns, nowMillis)
        val currentShopId = ShopDataScope.requireCurrentShopId()
        synchronized(knownDevicesLock) {
            val current = loadKnownDevicesLocked(context, currentShopId)
            // 只刷新仍在线设备的最后活跃时间。
            val retained = current.map { device ->
                if (device.sn in retainedPresenceSns) {
                    device.copy(lastSeenMillis = nowMillis)
                } else {
                    device
                }
            }
            saveOnlineDevicesLocked(context, currentShopId, retained)
        }
    }

    /**
     * Records the SN as seen now; blank or foreign SNs leave presence untouched and skip the
     * connected notice.
     */
    fun markDeviceOnline(context: Context, sn: String, nowMillis: Long = System.currentTimeMillis()) {
        if (sn.isBlank()) return
        if (sn in CoreDeviceShopOwnershipStore.foreignSns(
                context,
                ShopDataScope.requireCurrentShopId()
            )
        ) return
        CoreOfflineDeviceNotices.connected(sn)
        synchronized(devicePresenceLock) {
            val presence = loadDevicePresenceLocked(context, nowMillis).toMutableMap()
            presence[sn] = nowMillis
            saveDevicePresenceLocked(context, presence)
        }
    }

    /**
     * Does no ownership check and writes only when the SN was actually present; loading uses the
     * current wall clock for the TTL filter.
     */
    fun markDeviceOffline(context: Context, sn: String) {
        if (sn.isBlank()) return
        synchronized(devicePresenceLock) {
            val presence = loadDevicePresenceLocked(context).toMutableMap()
            if (presence.remove(sn) != null) {
                // 断开立即落盘。
                saveDevicePresenceLocked(context, presence, forcePersistence = true)
            }
        }
    }

    /**
     * Returns SNs seen within DEVICE_ONLINE_TTL_MILLIS and not foreign; a load that drops expired
     * entries also writes storage.
     */
    fun loadOnlineSns(context: Context, nowMillis: Long = System.currentTimeMillis()): Set<String> {
        synchronized(devicePresenceLock) {
            return loadDevicePresenceLocked(context, nowMillis).keys.toSet()
        }
    }

    /**
     * Only rewrites ipText for devices already known; SNs absent from the list, blank addresses
     * and unchanged addresses are ignored, and whether storage is written depends on
     * saveOnlineDevicesLocked.
     */
    fun updatePeerAddresses(context: Context, peerAddresses: Map<String, String>) {
        if (peerAddresses.isEmpty()) return
        val currentShopId = ShopDataScope.requireCurrentShopId()
        synchronized(knownDevicesLock) {
            val updated = loadKnownDevicesLocked(context, currentShopId).map { device ->
                val address = peerAddresses[device.sn].orEmpty()
                if (address.isBlank() || address == device.ipText) device else device.copy(ipText = address)
            }
            saveOnlineDevicesLocked(context, currentShopId, updated)
        }
    }

    /**
     * A forced write happens only if an entry was removed; presence is cleared afterwards under
     * the other lock.
     */
    fun removeKnownDevice(context: Context, sn: String) {
        if (sn.isBlank()) return
        val currentShopId = ShopDataScope.requireCurrentShopId()
        synchronized(knownDevicesLock) {
            val current = loadKnownDevicesLocked(context, currentShopId)
            val retained = current.filterNot { it.sn == sn }
            if (retained.size != current.size) saveOnlineDevicesLocked(context, currentShopId, retained, forcePersistence = true)
        }
        markDeviceOffline(context, sn)
    }

    /**
     * With no current shop only the in-memory state is reset. Otherwise the first block clears the
     * whole shop file, presence and known devices alike. Setting both caches to empty for this
     * shop stops later loads from rereading the preferences file.
     */
    fun clear(context: Context) {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        synchronized(devicePresenceLock) {
            cachedDevicePresence = emptyMap()
            cachedDevicePresenceShopId = currentShopId
            lastDevicePresencePersistElapsedMillis = 0L
            lastDevicePresencePersistShopId = currentShopId
            currentShopId?.let { shopId -> preferences(context, shopId).edit().clear().apply() }
        }
        synchronized(knownDevicesLock) {
            cachedKnownDevices = emptyList()
            cachedKnownDevicesShopId = currentShopId
            lastKnownDevicesPersistElapsedMillis = 0L
            lastKnownDevicesPersistShopId = currentShopId
            currentShopId?.let { shopId -> preferences(context, shopId).edit().remove(KEY_ONLINE_DEVICES).apply() }
        }
    }

    fun loadKnownDevices(context: Context): List<CoreOnlineDeviceInfo> {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        return synchronized(knownDevicesLock) { loadKnownDevicesLocked(context, currentShopId) }
    }

    /**
     * Reads stored JSON directly, bypassing the cache, so throttled unsaved changes are not
     * visible. The scope token is checked between each step, and unlike loadKnownDevicesLocked a
     * parse failure is logged and rethrown instead of becoming an empty list.
     */
    fun loadKnownDeviceAddresses(
        context: Context,
        token: ShopDataScopeToken,
        excludedSn: String
    ): List<String> {
        ShopDataScope.requireUnchanged(token)
        val raw = preferences(context, token.shopId)
            .getString(KEY_ONLINE_DEVICES, "[]")
            .orEmpty()
        ShopDataScope.requireUnchanged(token)
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        ShopDataScope.requireUnchanged(token)
        val addresses = try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val row = array.optJSONObject(index)
                val sn = row?.opt(KEY_SN) as? String
                // Going through toString accepts a shop id stored as either a number or a numeric
                // string.
                val rowShopId = row?.opt(KEY_SHOP_ID)?.toString()?.toLongOrNull()
                if (row == null || sn.isNullOrBlank() || rowShopId == null) {
                    logSyncFailure(
                        "LanSyncLocator",
                        "跳过无归属探测地址 token=$token index=$index",
                        "row=${array.opt(index)}",
                        IllegalArgumentException("历史探测地址缺少真实SN或店铺")
                    )
                    return@mapNotNull null
                }
                // Rows of another shop, the excluded SN or a foreign SN are skipped silently; only
                // rows missing SN or shop are logged.
                if (rowShopId != token.shopId || sn == excludedSn || sn in foreignSns) return@mapNotNull null
                row.opt(KEY_IP_TEXT) as? String
            }.filter { it.isNotBlank() }.distinct()
        } catch (error: Exception) {
            logSyncFailure(
                "LanSyncLocator",
                "历史探测地址正文读取失败 token=$token excludedSn=$excludedSn",
                raw,
                error
            )
            throw error
        }
        ShopDataScope.requireUnchanged(token)
        return addresses
    }

    /**
     * require fails with IllegalArgumentException when the current scope is not shopId. A cache
     * hit is refiltered against foreign SNs, with a forced write if anything went. On a miss, rows
     * are parsed and misowned rows are purged. Example for shop 7: rows A of shop 7, B of shop 9
     * and C of shop 0 give [A]; B is reported to the ownership store with owner 9, C is dropped
     * without an owner, and the cleaned list is rewritten.
     */
    private fun loadKnownDevicesLocked(context: Context, shopId: Long): List<CoreOnlineDeviceInfo> {
        val token = ShopDataScope.captureToken()
        require(token.shopId == shopId)
        // 读取时再次过滤，剔除归属其他店铺的设备。
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, shopId)
        val cached = cachedKnownDevices
            ?.takeIf { cachedKnownDevicesShopId == shopId }
        if (cached != null) {
            val filtered = cached.filterNot { it.sn in foreignSns }
            if (filtered.size != cached.size) saveOnlineDevicesLocked(
                context,
                shopId,
                filtered,
                forcePersistence = true
            )
            return filtered
        }
        val raw = preferences(context, shopId)
            .getString(KEY_ONLINE_DEVICES, "[]")
            .orEmpty()
        var cacheChanged = false
        val foreignOwners = mutableMapOf<String, Long>()
        val parsed = runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object rows are skipped without marking a change, so they vanish only
                    // when some later write rewrites the array.
                    val item = array.optJSONObject(index) ?: continue
                    val sn = item.optString(KEY_SN).orEmpty()
                    val lastSeenMillis = item.optLong(KEY_LAST_SEEN_MILLIS, 0L)
                    val recordShopId = item.optLong(KEY_SHOP_ID, 0L)
                    if (sn.isNotBlank() && (recordShopId != shopId || sn in foreignSns)) {
                        cacheChanged = true
                        if (recordShopId > 0L && recordShopId != shopId) foreignOwners[sn] =
                            recordShopId
                        CoreLogger.w(
                            "DeviceShopCleanup",
                            "删除跨店设备缓存 currentShop=$shopId row=$item"
                        )
                    }
                    if (sn.isBlank() || recordShopId != shopId || sn in foreignSns) continue
                    add(
                        CoreOnlineDeviceInfo(
                            shopId = recordShopId,
                            sn = sn,
                            deviceId = item.optLong(KEY_DEVICE_ID, 0L).takeIf { it > 0L },
                            ipText = item.optString(KEY_IP_TEXT).orEmpty(),
                            lastSeenMillis = lastSeenMillis,
                            displayName = item.optString("display_name").orEmpty()
                        )
                    )
                }
            }
        }.getOrElse {
            // On malformed JSON nothing is reported or rewritten and an empty list is cached, so
            // the stored text stays until a later save replaces it.
            foreignOwners.clear()
            cacheChanged = false
            emptyList()
        }
        // An SN is only reported as foreign-owned if no row for this shop carries the same SN.
        foreignOwners.filterKeys { sn -> parsed.none { it.sn == sn } }.forEach { (sn, ownerShopId) ->
            CoreDeviceShopOwnershipStore.observe(context, token, sn, ownerShopId)
        }
        cachedKnownDevices = parsed
        cachedKnownDevicesShopId = shopId
        if (cacheChanged) saveOnlineDevicesLocked(context, shopId, parsed, forcePersistence = true)
        return parsed
    }

    /**
     * Filters to this shop's non-foreign devices and always updates the cache. It writes when
     * forced, when hasSameStableDeviceIdentity finds a difference from the previous cache, when
     * there is no previous cache, or when the shop or interval rule calls for it.
     */
    private fun saveOnlineDevicesLocked(
        context: Context,
        shopId: Long,
        devices: List<CoreOnlineDeviceInfo>,
        forcePersistence: Boolean = false
    ) {
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, shopId)
        val retainedDevices = devices.filter { it.shopId == shopId && it.sn !in foreignSns }
        val previousDevices = cachedKnownDevices?.takeIf { cachedKnownDevicesShopId == shopId }
        val changed = previousDevices == null || !previousDevices.hasSameStableDeviceIdentity(
            retainedDevices
        )
        cachedKnownDevices = retainedDevices
        cachedKnownDevicesShopId = shopId
        val nowElapsedMillis = SystemClock.elapsedRealtime()
        // Example: last write at elapsed 100_000 and now 105_000 gives 5_000, under 10_000, so an
        // unchanged list is not written; at 110_000 it is.
        val shouldPersist = lastKnownDevicesPersistShopId != shopId || nowElapsedMillis - lastKnownDevicesPersistElapsedMillis >=
                ONLINE_STATE_PERSIST_INTERVAL_MILLIS
        if (!forcePersistence && !changed && !shouldPersist) return
        val array = JSONArray()
        retainedDevices.forEach { device ->
            array.put(
                JSONObject()
                    .put(KEY_SHOP_ID, device.shopId)
                    .put(KEY_SN, device.sn)
                    .put(KEY_DEVICE_ID, device.deviceId)
                    .put(KEY_IP_TEXT, device.ipText)
                    .put(KEY_LAST_SEEN_MILLIS, device.lastSeenMillis)
                    .put("display_name", device.displayName)
            )
        }
        preferences(context, shopId).edit()
            .putString(KEY_ONLINE_DEVICES, array.toString())
            .apply()
        lastKnownDevicesPersistElapsedMillis = nowElapsedMillis
        lastKnownDevicesPersistShopId = shopId
    }

    /**
     * 用一轮扫描结果刷新在线状态，返回刷新后的在线设备 SN。
     */
    private fun replaceOnlineDevicePresence(
        context: Context,
        onlineSns: Set<String>,
        nowMillis: Long
    ): Set<String> = synchronized(devicePresenceLock) {
        // 单次扫描可能只见到部分设备，未见到的设备在短宽限期内仍保留在线。
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(
            context,
            ShopDataScope.requireCurrentShopId()
        )
        // Blank SNs and SNs owned by another shop in the scan result are ignored.
        val currentShopDeviceSns = onlineSns.filter { sn ->
            sn.isNotBlank() && sn !in foreignSns
        }.toSet()
        val knownPresence = loadDevicePresenceLocked(context, nowMillis)
        // Example: now 20_000, A last seen 16_000 is kept (4_000 ≤ 5_000) and B at 14_000 is
        // dropped unless the scan saw it; the load already applied the wider 25_000 TTL.
        val retained = knownPresence
            .filterValues { lastSeenMillis ->
                nowMillis - lastSeenMillis <= DISCOVERY_MISS_GRACE_MILLIS
            }
            .toMutableMap()
        currentShopDeviceSns.forEach { sn -> retained[sn] = nowMillis }
        val snapshot = retained.toMap()
        saveDevicePresenceLocked(context, snapshot)
        snapshot.keys.toSet()
    }

    /**
     * Rows with a blank SN or a non-positive timestamp are skipped and malformed JSON gives an
     * empty map. The unfiltered map is cached, then entries that are foreign or older than the TTL
     * are removed. Example: now 60_000 and last seen 30_000 gives 30_000 > 25_000, so the entry is
     * dropped and the shrunken map is force-saved, replacing the cache.
     */
    private fun loadDevicePresenceLocked(
        context: Context,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, Long> {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val cached = cachedDevicePresence
            ?.takeIf { cachedDevicePresenceShopId == currentShopId }
        val presence = cached ?: run {
            val raw = preferences(context, currentShopId)
                .getString(KEY_DEVICE_PRESENCE, "[]")
                .orEmpty()
            runCatching {
                val array = JSONArray(raw)
                buildMap {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val sn = item.optString(KEY_SN).orEmpty()
                        val lastSeenMillis = item.optLong(KEY_LAST_SEEN_MILLIS, 0L)
                        if (sn.isNotBlank() && lastSeenMillis > 0L) {
                            put(sn, lastSeenMillis)
                        }
                    }
                }
            }.getOrElse {
                emptyMap()
            }
        }.also {
            cachedDevicePresence = it
            cachedDevicePresenceShopId = currentShopId
        }
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, currentShopId)
        // 剔除归属其他店铺或超过 TTL 的设备，有变化时立即落盘。
        val retained = presence.filter { (sn, lastSeenMillis) ->
            sn !in foreignSns &&
                nowMillis - lastSeenMillis <= DEVICE_ONLINE_TTL_MILLIS
        }
        if (retained.size != presence.size) {
            saveDevicePresenceLocked(context, retained, forcePersistence = true)
        }
        return retained
    }

    /**
     * Always replaces the cache for the current shop; the preferences file is written when forced,
     * when the SN set differs from the cached one, or when the shop or interval rule allows it.
     */
    private fun saveDevicePresenceLocked(
        context: Context,
        devicePresence: Map<String, Long>,
        forcePersistence: Boolean = false
    ) {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val previousPresence = cachedDevicePresence
            ?.takeIf { cachedDevicePresenceShopId == currentShopId }
        // With no cache for this shop the left side is null, which never equals a key set, so the
        // first save always writes.
        val presenceKeysChanged = previousPresence?.keys != devicePresence.keys
        cachedDevicePresence = devicePresence.toMap()
        cachedDevicePresenceShopId = currentShopId
        val nowElapsedMillis = SystemClock.elapsedRealtime()
        val shouldPersistTimestamp = lastDevicePresencePersistShopId != currentShopId || nowElapsedMillis - lastDevicePresencePersistElapsedMillis >=
                ONLINE_STATE_PERSIST_INTERVAL_MILLIS
        // 在线设备集合变化时立即落盘；仅时间戳变化时按间隔节流写入。
        if (!forcePersistence && !presenceKeysChanged && !shouldPersistTimestamp) return

        val array = JSONArray()
        devicePresence.forEach { (sn, lastSeenMillis) ->
            array.put(
                JSONObject()
                    .put(KEY_SN, sn)
                    .put(KEY_LAST_SEEN_MILLIS, lastSeenMillis)
            )
        }
        preferences(context, currentShopId).edit()
            .putString(KEY_DEVICE_PRESENCE, array.toString())
            .apply()
        lastDevicePresencePersistElapsedMillis = nowElapsedMillis
        lastDevicePresencePersistShopId = currentShopId
    }

    /**
     * One preferences file per shop id, its name passed through
     * CoreSyncEnvironment.preferencesName before reaching CorePreferenceStorage.
     */
    private fun preferences(context: Context, shopId: Long): SharedPreferences =
        CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("${PREFS_NAME}_$shopId")
        )
}
