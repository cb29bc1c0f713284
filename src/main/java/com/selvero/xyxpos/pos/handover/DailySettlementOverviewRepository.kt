/*
 * Builds the daily-settlement overview on the IO dispatcher by combining the handover runtime
 * scope, the current staff account and the settlement detail state. It captures a shop scope token
 * first and checks that the runtime scope is active and belongs to the same shop. After the slower
 * loads it checks both again, so a shop switch or an ended runtime scope during loading throws
 * instead of returning stale data. A failed staff lookup is logged and becomes null, so the
 * profile fields fall back to empty strings, while cancellation is rethrown.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.handover.DailySettlementOverviewUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftProfileUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDailySettlementOverview(businessDate: String?): DailySettlementOverviewUiState = withContext(Dispatchers.IO) {
    val token = ShopDataScope.captureToken()
    // A missing runtime scope throws IllegalArgumentException before any data is read.
    val runtimeScope = ShiftHandoverRuntimeCache.currentRuntimeScope()
        ?: throw IllegalArgumentException("日结缺少登录会话")
    ensureShiftHandoverRuntimeScopeActive(runtimeScope)
    require(runtimeScope.shopId == token.shopId) { "日结登录门店不匹配" }
    // A staff account whose id differs from the runtime scope's staff id is discarded, so the
    // profile shows blanks rather than another person's details.
    val session = loadDailySettlementStaff(token)
        ?.takeIf { it.id == runtimeScope.staffId }
    val detailState = buildRuntimeDailySettlementDetailUiState(
        includeMemberBalance = ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover,
        businessDate = businessDate,
        staffName = session?.name.orEmpty()
    )
    // These re-checks come after the detail state is built, so anything that changed during the
    // loads is caught before the UI state is assembled.
    ShopDataScope.requireUnchanged(token)
    ensureShiftHandoverRuntimeScopeActive(runtimeScope)
    DailySettlementOverviewUiState(
        profile = ShiftProfileUiState(
            name = session?.name.orEmpty(),
            role = session?.role.orEmpty(),
            avatarUrl = session?.avatarUrl
        ),
        // Daily settlement shift ids carry a "daily:" prefix
        businessDate = detailState.shiftId.removePrefix("daily:"),
        detail = detailState
    )
}

internal suspend fun loadDailySettlementStaff(token: ShopDataScopeToken): PosStaffAccount? =
    try {
        PosStaffSession.loadCurrentStaff()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the shop scope changed meanwhile, this throws and replaces the null fallback.
        ShopDataScope.requireUnchanged(token)
        CoreLogger.e("DailySettlement", "读取日结员工展示信息失败 token=$token", e)
        null
    }
