/*
 * Converts open-desk information between three shapes: a desk record merged over a fallback, an
 * order page state, and a start-order page state. toSyncedOpenDeskInfo and toOrderOpenDeskInfo
 * each build a StartOrderOpenDeskInfoUiState. withOpenDeskInfo merges such a value into the page
 * state, keeping earlier values where the new ones are blank. It also keeps the page's waiterName
 * in step with the resolved staff text.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

internal fun DeskRecordEntity?.toSyncedOpenDeskInfo(fallback: StartOrderOpenDeskInfoUiState): StartOrderOpenDeskInfoUiState {
    // When a record exists, its member id wins even if null, so a record without a member clears
    // the fallback's member.
    val resolvedMemberId = if (this != null) this.memberId else fallback.memberId
    val entityMemberId = this?.memberId
    val recordMemberText = this?.memberText.orEmpty()
    // Example: record member 7 with blank text and fallback member 7 "Ann" gives "Ann". If the
    // member ids differ, the text is "".
    val resolvedMemberText = when {
        resolvedMemberId == null -> ""
        entityMemberId == resolvedMemberId && recordMemberText.isNotBlank() -> recordMemberText
        fallback.memberId == resolvedMemberId -> fallback.memberText
        else -> ""
    }
    val resolvedStaffId = when {
        // The fallback id survives only if there is no record or the record's staff text equals
        // the fallback's. A blank record text therefore drops the id, yet still shows the fallback
        // text.
        this != null && this.serviceStaffText != fallback.serviceStaffText -> null
        else -> fallback.serviceStaffId
    }
    val synchronizedStaffText = this?.serviceStaffText.orEmpty()
    val resolvedStaffText =
        synchronizedStaffText.ifBlank { fallback.serviceStaffText }
    return StartOrderOpenDeskInfoUiState(
        memberId = resolvedMemberId,
        memberText = resolvedMemberText,
        serviceStaffId = resolvedStaffId,
        serviceStaffText = resolvedStaffText,
        guestCountText = this?.dinerNumber?.takeIf { it > 0 }?.toString()
            ?: fallback.guestCountText,
        remarkText = this?.openDeskRemarkText ?: fallback.remarkText,
        // Only records without a desk keep their id as the quick-order record id.
        quickOrderDeskRecordId = if (this == null) {
            fallback.quickOrderDeskRecordId
        } else {
            this.id.takeIf { this.deskId == null }
        },
    )
}

internal fun StartOrderPageUiState.withOpenDeskInfo(
    openDeskInfo: StartOrderOpenDeskInfoUiState,
    orderServiceStaffAuthoritative: Boolean = false,
): StartOrderPageUiState {
    val previous = this.openDeskInfo

    // Unless the order's staff is authoritative, blank values fall back to the previous selection, then to the waiter name.
    val resolvedServiceStaffText = when {
        // With authoritative staff the text is taken as given, even when blank.
        orderServiceStaffAuthoritative -> openDeskInfo.serviceStaffText
        openDeskInfo.serviceStaffText.isNotBlank() -> openDeskInfo.serviceStaffText
        previous.serviceStaffText.isNotBlank() -> previous.serviceStaffText
        else -> waiterName
    }
    // A missing staff id is taken from the previous selection with the same text, or from a logged-in account of that name.
    val resolvedServiceStaffId = when {
        orderServiceStaffAuthoritative -> openDeskInfo.serviceStaffId
        openDeskInfo.serviceStaffId != null -> openDeskInfo.serviceStaffId
        else -> previous
            .takeIf { it.serviceStaffText == resolvedServiceStaffText }
            ?.serviceStaffId
            ?: PosStaffSession.getLoginStaffAccounts()
                .firstOrNull { it.name == resolvedServiceStaffText }
                ?.id
    }

    val resolvedOpenDeskInfo = StartOrderOpenDeskInfoUiState(
        memberId = openDeskInfo.memberId,
        memberText = openDeskInfo.resolveMemberText(previous.memberId, previous.memberText),
        serviceStaffId = resolvedServiceStaffId,
        serviceStaffText = resolvedServiceStaffText,
        guestCountText = openDeskInfo.guestCountText.ifBlank { previous.guestCountText },
        remarkText = openDeskInfo.remarkText,
        quickOrderDeskRecordId = openDeskInfo.quickOrderDeskRecordId,
    )
    return copy(
        openDeskInfo = resolvedOpenDeskInfo,
        waiterName = if (orderServiceStaffAuthoritative) {
            resolvedOpenDeskInfo.serviceStaffText
        } else {
            resolvedOpenDeskInfo.serviceStaffText.ifBlank { waiterName }
        },
    )
}

internal fun OrderPageUiState.toOrderOpenDeskInfo(): StartOrderOpenDeskInfoUiState {
    return StartOrderOpenDeskInfoUiState(
        memberId = memberId,
        memberText = memberTitle.takeIf { memberId != null }.orEmpty(),
        serviceStaffId = serviceStaffId,
        serviceStaffText = waiterName,
        guestCountText = settlementDinerCount.coerceAtLeast(1).toString(),
        remarkText = orderRemarkText,
        quickOrderDeskRecordId = quickOrderDeskRecordId,
    )
}

// A blank member text reuses the previous text only when it belongs to the same member.
private fun StartOrderOpenDeskInfoUiState.resolveMemberText(
    previousMemberId: Long?,
    previousText: String?,
): String {
    // Without a member the text is always empty, whatever was entered.
    val currentMemberId = memberId ?: return ""
    return memberText.ifBlank { previousText.takeIf { previousMemberId == currentMemberId }.orEmpty() }
}
