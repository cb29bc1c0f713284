/*
 * Builds the shop header for a queue receipt from two sources: the shop info and the payee-bill
 * runtime config. Each source is kept only when it belongs to the token's shop. The scope token is
 * checked before and after both reads. Any read failure is logged and treated as missing, except
 * cancellation, which is rethrown. The closing time comes from the shop's businessTime through
 * closingTime.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import org.json.JSONArray

data class DiningQueueReceiptShopInfo(
    val shopId: Long,
    val name: String,
    val address: String?,
    val phone: String?,
    val closingTime: String?,
    val timeZone: String?
) {
    companion object {
        /**
         * Accepts 24-hour times with an optional ":00" seconds part, such as "09:00" or
         * "21:30:00", but rejects "24:00" and "21:30:15".
         */
        private val shopHoursPattern = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9](?::00)?")

        fun load(
            token: ShopDataScopeToken,
            ticket: DiningQueueTicket? = null
        ): DiningQueueReceiptShopInfo? {
            ShopDataScope.requireUnchanged(token)
            val info = try {
                // Info whose id differs from the token's shop id is discarded, as if none were
                // stored.
                ShopInfoManager.loadShopInfo()?.takeIf { it.id == token.shopId }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the broad Throwable catch below does not swallow it.
                throw error
            } catch (error: Throwable) {
                CoreLogger.e("DiningQueue", "读取排队小票门店资料失败 token=$token ticket=$ticket", error)
                null
            }
            val payeeBill = try {
                ShopRuntimeConfigManager.payeeBill()?.takeIf { it.deptId == token.shopId }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.e("DiningQueue", "读取排队小票打印抬头失败 token=$token ticket=$ticket", error)
                null
            }
            // Checked again because the shop scope may have changed while the two reads ran.
            ShopDataScope.requireUnchanged(token)
            // Either source alone is enough. Without info the name is empty and address, closing
            // time and time zone are null. Without the payee bill the phone is null.
            if (info == null && payeeBill == null) return null
            return DiningQueueReceiptShopInfo(
                shopId = token.shopId,
                name = info?.name.orEmpty(),
                address = info?.address?.trim()?.takeIf(String::isNotEmpty),
                phone = payeeBill?.phone?.trim()?.takeIf(String::isNotEmpty),
                closingTime = closingTime(token.shopId, info?.businessTime),
                timeZone = info?.timeZone
            )
        }

        // businessTime is a JSON array of [opening, closing]; the closing time is returned as HH:mm.
        private fun closingTime(shopId: Long, raw: String?): String? {
            val value = raw?.takeIf(String::isNotBlank) ?: return null
            return runCatching {
                val array = JSONArray(value)
                // Exactly two entries are required. For example, ["09:00","21:30:00"] passes and
                // yields "21:30", while a one-element array fails here.
                require(array.length() == 2)
                val start = array.getString(0).trim()
                val end = array.getString(1).trim()
                require(start.matches(shopHoursPattern) && end.matches(shopHoursPattern))
                // Drops an optional ":00" seconds suffix, so both "21:30" and "21:30:00" become
                // "21:30".
                end.take(5)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(
                    "DiningQueue",
                    "排队小票营业时间格式无效 shopId=$shopId businessTime=$value",
                    error
                )
                null
            }
        }
    }
}
