/*
 * Decides whether a scanned self-pay order may be handled here, based on the table display area
 * settings. It reads the local order for the current shop and the area settings, then checks the
 * shop scope against the token captured before those reads. isSelfPayOrderAreaAllowed runs the
 * check inside a new coroutineScope, with the activity as the settings source.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.OrderReceiveAreaPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.input.SelfPayOrderQrParseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 自助点餐扫码前的"区域可见性"预检查。
 *
 *  - 本地没有这条单 → 放行；
 *  - 否则按桌台显示区域设置判断该单是否可见。
 */
internal class SelfPayOrderAllowedCheck(
    private val result: SelfPayOrderQrParseResult,
    private val activity: BasePosActivity
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val shopToken = ShopDataScope.captureToken()
        val orderEntity = CoreDatabaseManager.getDatabase()
            .orderInfoDao()
            .getByIdForShop((result as SelfPayOrderQrParseResult.Valid).orderId, shopToken.shopId)
        val areaSettings = TableDisplayAreaSettingsStore.read(activity)
        ShopDataScope.requireUnchanged(shopToken)
        return orderEntity == null || OrderReceiveAreaPolicy.isVisible(
            areaSettings,
            orderEntity.orderSource,
            orderEntity.orderType,
            orderEntity.deskAreaId
        )
    }
}

internal suspend fun BasePosActivity.isSelfPayOrderAreaAllowed(result: SelfPayOrderQrParseResult): Boolean =
    coroutineScope { SelfPayOrderAllowedCheck(result, this@isSelfPayOrderAreaAllowed)(this) }
