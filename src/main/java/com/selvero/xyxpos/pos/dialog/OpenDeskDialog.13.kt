package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode

// Selectable remark tag chip: a rounded, bordered box with the tag label.
@Composable
private fun OpenDeskRemarkChip(
    state: OpenDeskRemarkTagUiState,
    onClick: () -> Unit
) {
    // Clip comes before background so the fill takes the rounded corners, and the border reuses
    // the same shape so the outline matches them. Clickable sits before padding, so the padding
    // area also responds to taps. A selected chip gets a 1.5 border instead of 1.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.sdp))
            .background(if (state.selected) Color(0xFFFFECDD) else Color.White)
            .border(
                width = if (state.selected) 1.5f.sdp else 1.sdp,
                color = if (state.selected) Color(0xFFFF8A3D) else Color(0xFFE7EAF1),
                shape = RoundedCornerShape(16.sdp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 18.sdp, vertical = 14.sdp),
        contentAlignment = Alignment.TopStart
    ) {
        // The label colour follows the same selected flag as the fill and border.
        Text(
            text = state.label,
            color = if (state.selected) Color(0xFFFF6A00) else Color(0xFF596171),
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Preview state of the open-desk dialog for the given right panel mode.
private fun baseOpenDeskState(
    mode: OpenDeskRightPanelMode
): OpenDeskDialogUiState {
    // Every field is fixed sample data; only mode differs between calls.
    return OpenDeskDialogUiState(
        title = "开桌",
        deskId = 1L,
        deskName = "A01 / 大厅 / 4人桌",
        capacity = "4",
        searchHint = "输入手机号/会员号",
        staffHint = "请选择服务人员",
        remarkHint = "请选择桌台备注",
        note = "靠窗安静一点，先上儿童餐具",
        mode = mode,
        members = openDeskPreviewMembers,
        staffs = openDeskPreviewStaffs,
        remarkTags = openDeskPreviewRemarkTags
    )
}
