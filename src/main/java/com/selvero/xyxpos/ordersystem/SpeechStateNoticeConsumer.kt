/*
 * Drains kitchen-display state notices from a channel until it closes, passing each snapshot with
 * its shop scope token to the notice center, but only when this device is a sub-device.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.kds.KdsNoticeCenter
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.channels.Channel

internal suspend fun PosApplication.consumeStateNotices(
  stateNotices: Channel<
    Pair<KdsStateSnapshot, ShopDataScopeToken>
  >,
) {
  for ((snapshot, token) in stateNotices) {
    if (OrderSyncTaskService.currentLocalDeviceType() != SyncDeviceType.SUB_DEVICE) continue
    try {
      KdsNoticeCenter.acceptState(this, snapshot, token)
    } catch (e: Exception) {
      CoreLogger.e("KdsNotice", "实时厨房提醒失败 fact=${snapshot.encode()}", e)
    }
  }
}
