/*
 * Removes the given serial numbers from a shop's stored device directory, covering both the names
 * list and the saved snapshot, under the repository mutex. The new values are built first. They
 * are then applied, along with the in-memory snapshot, inside withUnchanged, so a changed shop
 * scope drops the write.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class RemoveDevicesContinuation(
  private val token: ShopDataScopeToken,
  private val sns: Set<String>
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val caller = scope.coroutineContext
    DeviceDirectoryRepository.mutex.withLock {
      // Fails early if the shop scope changed before the lock was acquired.
      ShopDataScope.requireUnchanged(token)
      val shopId = token.shopId
      val preferences = CorePreferenceStorage.preferences(DeviceDirectoryRepository.context, CoreSyncEnvironment.preferencesName("master_device_directory"))
      // A missing key reads as an empty array, and entries that are not JSON objects are dropped
      // from the rewritten list.
      val remaining = JSON.parseArray(preferences.getString("names:$shopId", "[]")).filterIsInstance<JSONObject>()
        .filterNot { sns.contains(it.getString("sn")) }
      val current = DeviceDirectoryRepository.readLastSnapshot(
        token,
      ) { caller.ensureActive() }?.takeIf { it.leader !in sns }
      val next = current?.let {
        // Keeps the old leader and epoch and filters only the devices; removing one of three
        // devices leaves a two-device snapshot under the same epoch.
        DeviceDirectorySnapshot.create(shopId, it.leader, it.epoch, it.devices("", emptySet()).filterNot { device -> device.sn in sns })
      }
      val edit = preferences.edit().putString("names:$shopId", JSON.toJSONString(remaining))
      // A null next removes the stored key, so the preferences and the in-memory snapshot are both
      // cleared.
      if (next == null) edit.remove("snapshot:$shopId") else edit.putString("snapshot:$shopId", next.json().toString())
      ShopDataScope.withUnchanged(token) {
        caller.ensureActive()
        edit.apply()
        DeviceDirectoryRepository.snapshot = next
      }
      // Notifies on every call, even when none of the serial numbers were present.
      CoreDeviceDirectory.notifyChanged()
    }
  }
}
