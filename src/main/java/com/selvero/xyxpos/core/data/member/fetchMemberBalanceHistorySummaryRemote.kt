/*
 * Collects a member's full balance history by paging through the balance list 200 records at a
 * time, up to 100 pages, and then summarizes it.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun fetchMemberBalanceHistorySummaryRemote(
    memberId: Long
): MemberBalanceHistorySummary {
    val shopId = ShopDataScope.requireCurrentShopId()
    val pageSize = 200
    val maxPageCount = 100
    val items = mutableListOf<MemberBalanceRecordEntity>()
    var page = 1
    while (page <= maxPageCount) {
        val pageItems = MemberRemoteRepository.fetchMemberBalanceList(
            current = page,
            size = pageSize,
            vipId = memberId
        )
        ShopDataScope.requireUnchanged(shopId)
        items += pageItems
        // A short page means the history is complete.
        if (pageItems.size < pageSize) break
        page += 1
    }
    // If all 100 pages come back full, page ends at 101 with 20000 items, and the history is
    // rejected instead of summarized from a possibly cut-off list.
    if (page > maxPageCount && items.size >= pageSize * maxPageCount) {
        error("会员历史储值流水超过安全分页上限")
    }
    return items.toMemberBalanceHistorySummary()
}
