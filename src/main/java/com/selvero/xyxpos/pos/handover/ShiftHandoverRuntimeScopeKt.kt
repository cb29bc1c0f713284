/*
 * Builds and rechecks the scope a shift handover runs under. resolveShiftHandoverRuntimeScope
 * reads the shop token, login session, local sync node and current shift on the IO dispatcher and
 * fails on any mismatch between them. It returns a scope that has already passed both checks
 * below. ensureShiftHandoverRuntimeScopeActive later re-runs the session check on a held scope.
 * requireShiftHandoverScopeMatchesShift compares the scope with a given shift snapshot.
 */
@file:JvmName("ShiftHandoverRuntimeScopeKt")

package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveShiftHandoverRuntimeScope(): ShiftHandoverRuntimeScope {
    return withContext(Dispatchers.IO) {
        val shopToken = ShopDataScope.captureToken()
        val shopId = shopToken.shopId
        val session = PosStaffSession.loadCurrentLoginSession()
            ?: throw IllegalArgumentException("当前员工登录会话为空，禁止加载交班数据")
        require(session.shopId == shopId) {
            "员工登录门店不匹配：expected=$shopId, actual=${session.shopId}"
        }
        val sn = session.sn.trim()
        require(sn.isNotBlank()) { "当前员工登录会话缺少同步节点，禁止加载交班数据" }
        val currentNodeSn = OrderSyncBridge.currentLocalSn().trim()
        require(currentNodeSn == sn) {
            "当前同步节点与员工登录节点不匹配：expected=$sn, actual=$currentNodeSn"
        }
        // When loadCurrentShift returns null, the snapshot from ensureCurrentShift is used
        // instead.
        val shift = PosShiftSession.loadCurrentShift()
            ?: PosShiftSession.ensureCurrentShift()
        ShiftHandoverRuntimeScope(
            shopToken = shopToken,
            staffId = session.staffId,
            sessionId = session.sessionId,
            sn = sn,
            shiftId = shift.shiftId,
            shiftStartAtMillis = shift.startAtMillis,
        ).also { scope ->
            requireShiftHandoverScopeMatchesShift(scope, shift)
            // Checked right after building, so a scope is returned only if shop and session still
            // match it.
            requireShiftHandoverScopeActive(scope)
        }
    }
}

internal suspend fun ensureShiftHandoverRuntimeScopeActive(scope: ShiftHandoverRuntimeScope) {
    withContext(Dispatchers.IO) {
        requireShiftHandoverScopeActive(scope)
    }
}

internal fun requireShiftHandoverScopeMatchesShift(
    scope: ShiftHandoverRuntimeScope,
    shift: PosShiftSessionSnapshot,
) {
    require(
        shift.shopId == scope.shopId &&
            shift.staffId == scope.staffId &&
            shift.shiftId == scope.shiftId &&
            shift.startAtMillis in 1L..scope.shiftStartAtMillis
    ) {
        "当前班次已离开交班页面作用域，拒绝提交过期数据"
    }
}

private fun requireShiftHandoverScopeActive(scope: ShiftHandoverRuntimeScope) {
    ShopDataScope.requireUnchanged(scope.shopToken)
    // A missing session throws IllegalArgumentException, the same type require raises for a
    // mismatch.
    val session = PosStaffSession.peekCurrentLoginSession()
        ?: throw IllegalArgumentException("当前员工登录会话已结束，拒绝继续使用旧交班作用域")
    require(
        session.shopId == scope.shopId &&
            session.staffId == scope.staffId &&
            session.sessionId == scope.sessionId &&
            session.sn.trim() == scope.sn
    ) {
        "当前员工登录会话已变化，拒绝继续使用旧交班作用域"
    }
}
