/*
 * Requests a detail refresh for a member only while the token still belongs to the current shop
 * and the active shop data scope.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun memberCenterDetailRefreshEffect(
    token: ShopDataScopeToken,
    currentShopId: Long,
    memberId: Long,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>
) {
    // Both checks must hold. A token from another shop, or one no longer equal to the captured
    // scope token (including a null capture), leaves the detail unrefreshed.
    if (token.shopId == currentShopId &&
        ShopDataScope.captureTokenOrNull() == token
    ) {
        requestMemberDetailRefresh(
            selectedMemberId = selectedMemberId,
            memberDetailRefreshTrigger = memberDetailRefreshTrigger,
            memberId = memberId
        )
    }
}
