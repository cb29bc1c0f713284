/*
 * Builds the state for the open-table dialog from a desk entity. It first makes sure a current
 * staff member exists, then lists the logged-in staff accounts with the current one marked as
 * selected, and turns the shop notes into remark tags. The dialog starts with one guest, on the
 * guest count keyboard.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState
import com.selvero.xyxpos.pos.bean.opendesk.createOpenDeskRemarkTags

/**
 * Whether the dialog shows depends only on isEnabledForTablePage.
 */
fun DeskInfoEntity.shouldShowOpenDeskDialog(): Boolean {
    return isEnabledForTablePage()
}

suspend fun DeskInfoEntity.toOpenDeskDialogUiState(): OpenDeskDialogUiState {
    // Suspends until a current staff account is available, and its id decides which list entry is
    // selected.
    val currentStaff = PosStaffSession.ensureCurrentStaff()
    val staffList = buildOpenDeskStaffList(currentStaff)
    val remarkList = createOpenDeskRemarkTags(ShopInfoManager.peekShopNotes())
    // 优先取已选中的员工，没有时取列表第一个
    val selectedStaff = staffList.firstOrNull { it.selected } ?: staffList.firstOrNull()
    return OpenDeskDialogUiState(
        title = "",
        tableId = id,
        tableInfo = name.orEmpty(),
        guestCount = "1",
        remarkValue = "",
        serviceStaffValue = selectedStaff?.name.orEmpty(),
        memberLoginValue = "",
        rightPanelMode = OpenDeskRightPanelMode.GuestCountKeyboard,
        staffs = staffList,
        remarkTags = remarkList,
        remarkInputPlaceholder = ""
    )
}

/**
 * Entries keep the order of the logged-in accounts, and an entry whose id matches the current
 * staff gets the start avatar color and selected true, while all others get the end color.
 */
private fun buildOpenDeskStaffList(currentStaff: PosStaffAccount): List<OpenDeskStaffUiState> {
    return PosStaffSession.getLoginStaffAccounts().map { account ->
        OpenDeskStaffUiState(
            name = account.name,
            role = account.role,
            avatarText = account.avatarText,
            avatarColor = Color(if (account.id == currentStaff.id) account.avatarStartColor else account.avatarEndColor),
            avatarUrl = account.avatarUrl,
            selected = account.id == currentStaff.id,
            id = account.id
        )
    }
}
