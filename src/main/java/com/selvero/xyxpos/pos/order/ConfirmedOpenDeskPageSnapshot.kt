/*
 * Stores the fields of a confirmed open-desk page in a Bundle and allows reuse only while
 * everything they depend on is unchanged. capture builds a snapshot from an open desk record with
 * no order, toBundle writes it out, and fromBundle reads it back. fromBundle keeps the result only
 * if isCurrentFor passes. Each reuse rechecks the process identity, the bound shop and its
 * generation, and the order revision.
 */
package com.selvero.xyxpos.pos.order

import android.os.Bundle
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import java.util.UUID

data class ConfirmedOpenDeskPageSnapshot private constructor(
    val scope: ShopDataScopeToken,
    val deskId: Long,
    val recordId: Long,
    val orderRevision: Long,
    val info: StartOrderOpenDeskInfoUiState,
    private val processIdentity: String
) {
    /**
     * Passes only for a desk page with no order id. For example, targetDeskId 12 with
     * targetOrderId null matches a snapshot of desk 12 with recordId 5, but it still needs the
     * same process, shop, generation and order revision.
     */
    fun isCurrentFor(
        targetDeskId: Long?,
        targetOrderId: Long?
    ): Boolean {
        return targetOrderId == null &&
            targetDeskId != null &&
            targetDeskId == deskId &&
            recordId > 0L &&
            processIdentity == currentProcessIdentity &&
            matchesPublishedScope(scope) &&
            orderRevision == OrderSyncBridge.currentOrderRevision()
    }

    /**
     * memberId is written only when present, and fromBundle turns a missing or non-positive value
     * back into null.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putLong(keyShopId, scope.shopId)
        putLong(keyGeneration, scope.generation)
        putLong(keyDeskId, deskId)
        putLong(keyRecordId, recordId)
        putLong(keyOrderRevision, orderRevision)
        putString(keyProcessIdentity, processIdentity)
        info.memberId?.let { putLong(keyMemberId, it) }
        putString(keyMemberText, info.memberText)
        putString(keyStaffText, info.serviceStaffText)
        putString(keyGuests, info.guestCountText)
        putString(keyRemark, info.remarkText)
    }

    companion object {
        // Random per process, so snapshots restored in another process never match.
        private val currentProcessIdentity = UUID.randomUUID().toString()

        /**
         * A shop must be bound and match the token's shop and generation. The generation is read
         * before and after the shop id, so a rebinding between the two reads fails the check.
         */
        private fun matchesPublishedScope(scope: ShopDataScopeToken): Boolean {
            val currentGeneration = ShopDataScope.bindingGenerationState.value
            val currentShop = ShopInfoManager.currentBoundShopIdOrNull()
            return currentShop != null &&
                scope.shopId == currentShop &&
                scope.generation == currentGeneration &&
                currentGeneration == ShopDataScope.bindingGenerationState.value
        }

        fun capture(
            record: DeskRecordEntity,
            scope: ShopDataScopeToken
        ): ConfirmedOpenDeskPageSnapshot? {
            val deskId = record.deskId
            val recordId = record.id
            // A record qualifies only if it belongs to the token's shop, has positive desk and
            // record ids, has no positive order id and has a blank close time. A null order id
            // counts as 0 and passes, while 88 fails.
            val valid = matchesPublishedScope(scope) && record.deptId == scope.shopId &&
                deskId != null && deskId > 0L &&
                recordId != null && recordId > 0L &&
                (record.orderId ?: 0L) <= 0L &&
                record.closeTime.isNullOrBlank()
            if (!valid) {
                CoreLogger.w(
                    "ConfirmedOpenDeskPage",
                    "开台快照不可复用 scope=$scope record=$record"
                )
                return null
            }
            // The order revision is taken now, so any later change to it makes the snapshot stale.
            // A null diner count becomes empty guest text.
            return ConfirmedOpenDeskPageSnapshot(
                scope = scope,
                deskId = deskId,
                recordId = recordId,
                orderRevision = OrderSyncBridge.currentOrderRevision(),
                info = StartOrderOpenDeskInfoUiState(
                    memberId = record.memberId,
                    memberText = record.memberText.orEmpty(),
                    serviceStaffText = record.serviceStaffText.orEmpty(),
                    guestCountText = record.dinerNumber?.toString().orEmpty(),
                    remarkText = record.openDeskRemarkText.orEmpty()
                ),
                processIdentity = currentProcessIdentity
            )
        }

        fun fromBundle(
            bundle: Bundle?,
            deskId: Long?,
            orderId: Long?
        ): ConfirmedOpenDeskPageSnapshot? {
            bundle ?: return null
            // Absent values read as 0, so a bundle without a record id never passes the recordId
            // check. The snapshot is dropped unless it is current for the given desk and order.
            val snapshot = ConfirmedOpenDeskPageSnapshot(
                scope = ShopDataScopeToken(
                    shopId = bundle.getLong(keyShopId),
                    generation = bundle.getLong(keyGeneration)
                ),
                deskId = bundle.getLong(keyDeskId),
                recordId = bundle.getLong(keyRecordId),
                orderRevision = bundle.getLong(keyOrderRevision),
                info = StartOrderOpenDeskInfoUiState(
                    memberId = bundle.getLong(keyMemberId).takeIf { it > 0L },
                    memberText = bundle.getString(keyMemberText).orEmpty(),
                    serviceStaffText = bundle.getString(keyStaffText).orEmpty(),
                    guestCountText = bundle.getString(keyGuests).orEmpty(),
                    remarkText = bundle.getString(keyRemark).orEmpty()
                ),
                processIdentity = bundle.getString(keyProcessIdentity).orEmpty()
            )
            return snapshot.takeIf { it.isCurrentFor(deskId, orderId) }
        }

        private const val keyShopId = "shopId"
        private const val keyGeneration = "generation"
        private const val keyDeskId = "deskId"
        private const val keyRecordId = "recordId"
        private const val keyOrderRevision = "orderRevision"
        private const val keyMemberId = "memberId"
        private const val keyMemberText = "memberText"
        private const val keyStaffText = "staffText"
        private const val keyGuests = "guests"
        private const val keyRemark = "remark"
        private const val keyProcessIdentity = "processIdentity"
    }
}
