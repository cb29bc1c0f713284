/*
 * Keeps the member center screen's state in one process-wide object, so it outlives any single
 * screen instance. ensureShop should run before the fields are read, so that values left from
 * another shop are dropped.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState

internal object MemberCenterScreenSession {
    private var shopId: Long? = null
    var uiState: MemberCenterUiState? = null
    var selectedMemberId: Long? = null
    var query: String = ""
    var selectedTabName: String = MemberCenterDetailTab.defaultVisibleTab.name
    var currentKeyword: String = ""
    var currentPage: Int = 0
    var memberListEndReached: Boolean = false
    var contentReady: Boolean = false
    var benefitsRuleExpanded: Boolean = false

    /**
     * Returns early when the shop is unchanged, keeping the state. Otherwise it stores the new
     * shop and resets all nine public fields. The first call always resets, because shopId starts
     * as null.
     */
    fun ensureShop(currentShopId: Long) {
        if (shopId == currentShopId) {
            return
        }
        shopId = currentShopId
        uiState = null
        contentReady = false
        selectedMemberId = null
        query = ""
        selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
        benefitsRuleExpanded = false
        currentKeyword = ""
        currentPage = 0
        memberListEndReached = false
    }
}
