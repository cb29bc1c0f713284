/*
 * Fetches one page of balance records and converts each JSON record into an entity tagged with the
 * current shop id. The page number and size are raised to at least 1. Optional text filters are
 * trimmed and sent as null when blank. The reply is parsed only after the captured shop scope is
 * confirmed unchanged.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText

internal suspend fun fetchMemberBalanceListRemote(
    current: Int,
    size: Int,
    vipId: Long?,
    type: String?,
    beginDate: String?,
    endDate: String?,
    action: String?
): List<MemberBalanceRecordEntity> {
    val requestShopScope = ShopDataScope.captureToken()
    val shopId = requestShopScope.shopId
    val responseText = MemberRemoteRepository.apiService.getMemberBalanceList(
        current = current.coerceAtLeast(1),
        size = size.coerceAtLeast(1),
        vipId = vipId,
        type = type?.trim()?.takeIf { it.isNotBlank() },
        beginDate = beginDate?.trim()?.takeIf { it.isNotBlank() },
        endDate = endDate?.trim()?.takeIf { it.isNotBlank() },
        action = action?.trim()?.takeIf { it.isNotBlank() }
    ).awaitNetworkText()
    // This checks the whole captured token, not just the id, against the current scope.
    ShopDataScope.requireUnchanged(requestShopScope)
    val envelope = CoreResponseBodyParser.requireSuccess(responseText)
    val records = with(MemberRemoteRepository) { envelope.body.findMemberBalanceRecordArray() }
    val items = ArrayList<MemberBalanceRecordEntity>(records.size)
    // Entries that come back null, or that the converter turns into null, are skipped, so the list
    // can be shorter than the records array.
    for (index in 0 until records.size) {
        val item = records.getJSONObject(index)
            ?.let { record -> with(MemberRemoteRepository) { record.toMemberBalanceRecordEntity(shopId) } }
        if (item != null) {
            items += item
        }
    }
    // A missing vipId is logged as 0 and missing filters as empty text.
    CoreLogger.i(
        "mMember",
        "会员交易明细返回 code=${envelope.code} ok=${envelope.ok} success=${envelope.success} current=$current size=$size vipId=${vipId ?: 0L} type=${type.orEmpty()} action=${action.orEmpty()} count=${items.size}"
    )
    return items
}
