/*
 * Lists the views the open-desk right-side panel can switch between.
 */
package com.selvero.xyxpos.pos.bean.opendesk

enum class OpenDeskRightPanelMode {
    GuestCountKeyboard,
    MemberScanHint,
    MemberList,
    StaffList,
    RemarkEditor
}
