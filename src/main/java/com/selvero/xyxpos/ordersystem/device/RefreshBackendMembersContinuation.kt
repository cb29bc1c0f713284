/*
 * Refreshes a shop's device directory from the backend while this device leads directory sync, and
 * stores the visible list together with its leader fence. invoke holds an exclusive request slot
 * keyed by the token and fence. Inside it, the code fetches and parses the list, writes
 * preferences under the repository mutex, and then reconciles caches of devices missing from the
 * response. requireCurrent runs again after each wait or blocking step, so a cancelled caller, a
 * lost leadership or a failed origin check stops the work before anything is written.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreRequestBudget
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

/**
 * Holds the shop token, origin check and API service for one refresh; each invoke reads the leader
 * fence again.
 */
internal class RefreshBackendMembersContinuation(
  private val token: ShopDataScopeToken,
  private val validateOrigin: () -> Unit,
  private val service: BaseApiService
) {
  suspend operator fun invoke(scope: CoroutineScope): List<DeviceRemoteInfo> {
    val caller = scope.coroutineContext
    // Throws IllegalArgumentException when no directory leader fence exists, before any request is
    // sent.
    val fence = requireNotNull(OrderSyncTaskService.deviceDirectoryLeader())
    requireCurrent(caller, token, fence, validateOrigin)
    // The token and fence pair is the key for runExclusive; the check is repeated inside because
    // waiting for the slot can outlast leadership.
    return DeviceDirectoryRepository.requests.runExclusive(token to fence) {
      requireCurrent(caller, token, fence, validateOrigin)
      // The blocking network read runs within CoreRequestBudget.within(10_000); the check after it
      // discards a response that arrives once the caller is no longer current.
      val bytes = CoreRequestBudget.within(10_000) { service.getDeviceListByShopId().blockingFirst().string() }
      requireCurrent(caller, token, fence, validateOrigin)
      val remote = parseAuthoritativeDeviceList(CoreResponseBodyParser.requireSuccess(bytes).body, token.shopId)
      DeviceDirectoryRepository.mutex.withLock {
        requireCurrent(caller, token, fence, validateOrigin)
        // Serial numbers in the unbind store are hidden from the stored list but still count as
        // present during cache reconciliation below.
        val excluded = CoreDeviceUnbindStore.read(DeviceDirectoryRepository.context, token.shopId).map { it.getString("sn") }.toSet()
        val visible = remote.filterNot { it.sn in excluded }
        val array = visible.map { it.toJsonObject() }
        val preferences = CorePreferenceStorage.preferences(DeviceDirectoryRepository.context, CoreSyncEnvironment.preferencesName("master_device_directory"))
        val encoded = JSON.toJSONString(array)
        // Counts as a change when the encoded list differs or hasCurrentBackendSnapshot rejects
        // this fence, so the same names under a new epoch still republish.
        val changed = preferences.getString("names:${token.shopId}", null) != encoded ||
          !DeviceDirectoryRepository.hasCurrentBackendSnapshot(preferences, token, fence)
        // Names, leader serial and epoch go into one edit, so they are written together.
        val edit = preferences.edit().putString("names:${token.shopId}", encoded)
          .putString("namesLeader:${token.shopId}", fence.leaderSn)
          .putLong("namesEpoch:${token.shopId}", fence.epoch)
        // The edit is built earlier but applied only here, after a final check, so a scope change
        // in between drops the write.
        ShopDataScope.withUnchanged(token) {
          requireCurrent(caller, token, fence, validateOrigin)
          edit.apply()
          if (changed) {
            DeviceDirectoryRepository.publication = DeviceDirectoryRepository.Publication(DeviceDirectoryRepository.snapshot)
          }
        }
        // Notification happens outside withUnchanged but still under the mutex, and only when the
        // content or the fence changed.
        if (changed) {
          CoreDeviceDirectory.notifyChanged()
        }
      }
      // Built from the full response rather than the visible list, so unbound devices keep their
      // caches.
      val present = remote.mapTo(HashSet()) { it.sn }
      DeviceDirectoryRepository.reconcileAbsentDeviceCaches(present, token, fence) {
        requireCurrent(caller, token, fence, validateOrigin)
      }
      // Returns the unfiltered backend list, including devices hidden by the unbind store.
      remote
    }
  }

  internal companion object {
    // Fails unless the caller is still active, this device still leads the shop and the origin is still valid.
    internal fun requireCurrent(
      caller: CoroutineContext,
      token: ShopDataScopeToken,
      fence: SyncLeaderFenceToken,
      validateOrigin: () -> Unit
    ) {
      // Cancellation is checked first, so a cancelled caller throws before the leadership and
      // origin checks run.
      caller.ensureActive()
      DeviceDirectoryRepository.requireMaster(token, fence)
      validateOrigin()
    }
  }
}
