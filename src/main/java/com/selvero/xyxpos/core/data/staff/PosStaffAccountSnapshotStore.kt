/*
 * Keeps each shop's staff accounts as a JSON array in private SharedPreferences and mirrors one
 * scope's list in memory. replace writes both copies, load fills memory from preferences, and peek
 * reads memory only. peek therefore stays empty until load or replace has run for that token.
 * clearRevision lets a load that began before a clear discard its result.
 */
package com.selvero.xyxpos.core.data.staff

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicReference

object PosStaffAccountSnapshotStore {
    private const val TAG = "PosStaffSnapshot"
    private const val PREFERENCE_NAME = "pos_staff_account_snapshot"
    private const val KEY_PREFIX = "accounts_"
    private val snapshotLock = Any()
    /**
     * Incremented by each clear; load compares it before and after its unlocked read.
     */
    private var clearRevision = 0L

    /**
     * Holds one scope at a time, paired with its token.
     */
    private val memorySnapshot = AtomicReference<Pair<ShopDataScopeToken, List<PosStaffAccount>>?>()

    /**
     * Empty when nothing is cached or another token is cached, e.g. right after switching shops.
     */
    fun peek(token: ShopDataScopeToken): List<PosStaffAccount> {
        return memorySnapshot.get()
            ?.takeIf { it.first == token }
            ?.second
            .orEmpty()
    }

    fun clearMemory() {
        synchronized(snapshotLock) {
            clearRevision += 1L
            memorySnapshot.set(null)
        }
    }

    fun clearPersisted() {
        synchronized(snapshotLock) {
            clearMemory()
            // Clears every shop's snapshot; a failed commit throws IllegalStateException.
            check(preferences().edit().clear().commit()) { "清除旧绑定登录员工快照失败" }
        }
    }

    fun replace(token: ShopDataScopeToken, accounts: List<PosStaffAccount>) {
        synchronized(snapshotLock) {
            // Same id order as load, so stored and restored lists match.
            val sorted = accounts.sortedBy { it.id }
            val array = com.alibaba.fastjson.JSONArray()
            sorted.forEach { array.add(it.toJsonObject()) }
            // apply writes asynchronously, so memory below updates before the disk write finishes.
            preferences().edit()
                .putString(scopedKey(token.shopId), array.toJSONString())
                .apply()
            memorySnapshot.set(token to sorted)
        }
    }

    fun load(token: ShopDataScopeToken) {
        val loadTokenRevision: Long
        synchronized(snapshotLock) {
            if (memorySnapshot.get()?.first == token)
                return
            // If the captured revision is 3 and a clear bumps it to 4 during the unlocked read,
            // the restored list is dropped.
            loadTokenRevision = clearRevision
        }
        val shopId = token.shopId
        // A missing or blank entry leaves memory untouched, so peek stays empty.
        val persisted = preferences().getString(scopedKey(shopId), null)
            ?.takeIf { it.isNotBlank() }
            ?: return
        val restored = runCatching {
            (com.alibaba.fastjson.JSON.parseArray(persisted) ?: JSONArray())
                .mapNotNull { it as? JSONObject }
                .mapNotNull { it.toPosStaffAccount() }
                .sortedBy { it.id }
        }.getOrElse { error ->
            CoreLogger.e(TAG, "离线员工快照解析失败 shopId=$shopId", error)
            // A corrupt snapshot is cached as empty, so later loads for this token skip reparsing.
            emptyList()
        }
        ShopDataScope.withUnchanged(token) {
            synchronized(snapshotLock) {
                // Skip if a clear happened meanwhile or another load already filled this scope
                if (clearRevision != loadTokenRevision || memorySnapshot.get()?.first == token)
                    return@withUnchanged
                memorySnapshot.set(token to restored)
            }
        }
    }

    private fun preferences(): SharedPreferences = CoreDatabaseManager.applicationContext
        .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * shopId 42 gives accounts_42.
     */
    private fun scopedKey(shopId: Long): String = "$KEY_PREFIX$shopId"

    private fun PosStaffAccount.toJsonObject(): JSONObject = JSONObject()
        .fluentPut("id", id)
        .fluentPut("name", name)
        .fluentPut("avatarText", avatarText)
        .fluentPut("avatarUrl", avatarUrl)
        .fluentPut("role", role)
        .fluentPut("avatarStartColor", avatarStartColor)
        .fluentPut("avatarEndColor", avatarEndColor)
        .fluentPut("jobNumber", jobNumber)
        .fluentPut("phone", phone)
        .fluentPut("shortPassword", shortPassword)
        .fluentPut("roleId", roleId)

    private fun JSONObject.toPosStaffAccount(): PosStaffAccount? {
        val id = getLongValue("id")
        val name = getString("name")?.trim().orEmpty()
        // Invalid entries drop out via the caller's mapNotNull instead of failing the whole list.
        if (id <= 0L || name.isBlank())
            return null
        return PosStaffAccount(
            id = id,
            name = name,
            avatarText = getString("avatarText").orEmpty().ifBlank { "--" },
            role = getString("role").orEmpty(),
            avatarStartColor = getLongValue("avatarStartColor"),
            avatarEndColor = getLongValue("avatarEndColor"),
            avatarUrl = getString("avatarUrl")?.trim()?.takeIf { it.isNotBlank() },
            jobNumber = getString("jobNumber").orEmpty(),
            phone = getString("phone").orEmpty(),
            shortPassword = getString("shortPassword").orEmpty(),
            roleId = getLong("roleId")?.takeIf { it > 0L }
        )
    }
}
