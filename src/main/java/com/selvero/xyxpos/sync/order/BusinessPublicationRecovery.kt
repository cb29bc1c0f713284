/*
 * Assembles named recovery steps that resume pending publications or confirmed operations across
 * several business areas for one shop data scope. Ad display devices get an empty list. Any other
 * device type gets the steps that ScopedBusinessRecovery builds from the labelled entries, with
 * each entry given the same token. A guard lambda calling ShopDataScope.requireUnchanged with that
 * token is also passed along.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverReportQueue
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

internal object BusinessPublicationRecovery {
    /**
     * Ten entries, each pairing a label with a function of the scope token. The handover report
     * entry reads CoreDatabaseManager.database only when its lambda runs, not when this object is
     * initialised.
     */
    private val runner = ScopedBusinessRecovery(listOf(
        "approval_terminal" to { token: ShopDataScopeToken -> OrderApprovalPublicationCoordinator.recover(token) },
        "recharge_confirmed" to { token: ShopDataScopeToken -> MemberRechargeLocalRepository.resumeConfirmedRecharges(token) },
        "recharge_publication" to { token: ShopDataScopeToken -> MemberRechargeLocalRepository.resumePendingPublications(token) },
        "goods_status" to { token: ShopDataScopeToken -> GoodsStatusCommands.resumePublications(token) },
        "handover" to { token: ShopDataScopeToken -> HandoverBusinessCommands.resumeConfirmed(token) },
        "handover_report" to { token: ShopDataScopeToken ->
            HandoverReportQueue.request(CoreDatabaseManager.database, token)
        },
        "shift_open" to { token: ShopDataScopeToken -> HandoverShiftOpenCoordinator.resumePending(token) },
        "role_permissions" to { token: ShopDataScopeToken -> RolePermissionCommands.resumePublication(token) },
        "shop_order_flow" to { token: ShopDataScopeToken -> TableClearSettingsSync.resumePublication(token) },
        "shift_cash" to { token: ShopDataScopeToken -> ShiftCashStore.resumePublications(token) }
    ))
    /**
     * Returns label and suspend-function pairs that take no arguments, because the token is bound
     * here.
     */
    fun steps(token: ShopDataScopeToken, deviceType: SyncDeviceType): List<Pair<String, suspend () -> Unit>> {
        // Ad display terminals run no business recovery steps.
        if (deviceType == SyncDeviceType.AD_DISPLAY) return emptyList()
        // The guard lambda captures the same token that the steps receive.
        return runner.steps(token) { ShopDataScope.requireUnchanged(token) }
    }
}
