/*
 * Works out an order's billing date. An existing non-blank date is returned unchanged; otherwise
 * the date is computed from the creation time, the cached business-time settings and the shop's
 * time zone. All shop data is read under a scope token, which is checked before and after loading.
 * When any input is not ready, it logs a warning and returns null instead of computing a date.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.businesstime.OrderBillingDateCalculator
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager

internal object OrderBillingDateResolver {
    fun resolve(
        billingDate: String?,
        createTime: String?,
        token: ShopDataScopeToken,
    ): String? {
        ShopDataScope.requireUnchanged(token)
        // A blank stored date is treated the same as a missing one.
        val existingBillingDate = billingDate?.takeIf(String::isNotBlank)
        if (existingBillingDate != null) {
            return existingBillingDate
        }
        val createdAtMillis = CoreTimeManager.parseStorageDateTimeMillis(createTime)
        // Shop info loaded for a different shop than the token's is treated as not loaded.
        val shopInfo = ShopInfoManager.loadShopInfo()?.takeIf { info ->
            info.id == token.shopId
        }
        val businessTimeSnapshot = ShopBusinessTimeRepository.loadCachedInCurrentThread(token)
        val shopTimeZone = shopInfo?.timeZone?.trim()
        val resolvedTimeZone = CoreTimeManager.resolveShopTimeZone(shopTimeZone)
        // The shop's time zone only counts as loaded when it resolves to itself.
        val timeZoneLoaded = !shopTimeZone.isNullOrBlank() && shopTimeZone == resolvedTimeZone.id
        // Checked again after the loads, in case the shop scope changed while they ran.
        ShopDataScope.requireUnchanged(token)
        if (
            createdAtMillis == null ||
            shopInfo == null ||
            businessTimeSnapshot == null ||
            !timeZoneLoaded
        ) {
            CoreLogger.w(
                tag = "OrderBillingDate",
                message = "营业日暂未生成 shopId=${token.shopId} createTime=$createTime " +
                    "shopLoaded=${shopInfo != null} timeZone=$shopTimeZone " +
                    "businessTimeLoaded=${businessTimeSnapshot != null}",
            )
            // Null means the date cannot be computed yet, for example when the time zone is blank
            // or the business-time cache is empty.
            return null
        }
        return OrderBillingDateCalculator.calculate(
            createAtMillis = createdAtMillis,
            details = businessTimeSnapshot.details,
            shopTimeZone = resolvedTimeZone,
        )
    }
}
