package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Member center screen: resolves the current shop id and shows either a loading or
// unavailable message, or the member content.
@Composable
fun MemberCenterScreen(
    state: MemberCenterUiState = MemberRuntimeData.emptyMemberCenterUiState(),
    onBack: () -> Unit = {},
    onAction: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState) -> Unit = { _, _ -> },
) {
    val initialShopId = remember {
        // With no current id, a ready cache means the shop id is absent, not pending. Only the
        // pending case triggers the background load.
        ShopDataScope.currentShopIdOrNull() ?: if (ShopInfoManager.isShopInfoCacheReady()) {
            SHOP_ID_MISSING
        } else {
            SHOP_ID_LOADING
        }
    }
    val currentShopId by produceState(
        initialValue = initialShopId,
    ) {
        // When the id was known or missing at first composition, no load runs and the value stays
        // as remembered.
        if (initialShopId == SHOP_ID_LOADING) {
            // 先等待一帧，再在 IO 线程读取当前店铺 ID。
            withFrameNanos { }
            value = withContext(Dispatchers.IO) {
                loadCurrentShopId()
            }
        }
    }
    val shopId = currentShopId
    // Both sentinels take this branch, so a non-positive id never reaches the content. This relies
    // on SHOP_ID_LOADING being below SHOP_ID_MISSING.
    if (shopId <= SHOP_ID_MISSING) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (shopId == SHOP_ID_LOADING) {
                    stringResource(R.string.pos_member_list_loading)
                } else {
                    stringResource(R.string.pos_shop_information_missing_member_query_unavailable)
                },
                color = MemberCenterStyle.captionTextColor,
                fontSize = 20.ssp,
            )
        }
        // Returning here keeps MemberCenterScreenContent from ever getting a non-positive shop id.
        return
    }
    MemberCenterScreenContent(
        state = state,
        shopId = shopId,
        onBack = onBack,
        onAction = onAction,
    )
}

/**
 * Must stay below SHOP_ID_MISSING and at or below zero, because the check in MemberCenterScreen
 * uses <= SHOP_ID_MISSING.
 */
private const val SHOP_ID_LOADING = -1L

private const val SHOP_ID_MISSING = 0L

private const val MEMBER_LIST_PAGE_SIZE = 20

private const val MEMBER_SEARCH_DEBOUNCE_MILLIS = 600L
