package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

@Composable
private fun OpenDeskDialogContent(
    state: OpenDeskDialogUiState,
    formKey: String,
    showRightPanel: Boolean,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    submitText: String,
    titleAction: (@Composable () -> Unit)?,
    formSlot: @Composable () -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTextChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onSearch: () -> Unit,
    onCustomerPick: () -> Unit,
    onClearAll: () -> Unit,
    onConfirmDraft: () -> Unit,
    onMemberSelected: (OpenDeskMemberUiState) -> Unit,
    onStaffSelected: (OpenDeskStaffUiState) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkInput: (String) -> Unit,
) {
    // 中文注释：开台弹窗的自适应结构。
    // 横屏：
    // - 保持顶部标题栏和底部大按钮
    // - 中间内容横向排布。
    //
    // 竖屏：
    // - 标题区固定在顶部并自适应宽度
    // - 表单和右侧面板整体按纵向排布
    // - 底部大按钮依然固定。
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(93.sdp)
                .padding(horizontal = 40.sdp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A blank or whitespace-only title falls back to the string resource.
            Text(
                text = state.title.ifBlank { stringResource(R.string.pos_open_table) },
                color = Color(0xFF19191C),
                fontSize = 30.ssp,
                fontWeight = FontWeight.SemiBold,
            )
            // The spacer sits inside the check, so no gap is left when there is no table info.
            if (state.tableInfo.isNotBlank()) {
                Spacer(modifier = Modifier.width(28.sdp))
                Text(
                    text = state.tableInfo,
                    color = Color(0xFF414752),
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The 40.sdp gap is added only when a title action is supplied.
            titleAction?.let {
                Spacer(modifier = Modifier.width(40.sdp))
                it()
            }
            // The weighted spacer takes all the free width, pushing the close button to the row's
            // end.
            Spacer(modifier = Modifier.weight(1f))
            // offset only moves where the button is drawn, not its layout slot. It shifts 32.sdp
            // right into the row's 40.sdp end padding and 14.5.sdp up.
            CoreDialogCloseButton(
                onClose,
                modifier = Modifier.offset(32.sdp, (-14.5f).sdp)
            )
        }
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(1.sdp)
            .background(Color(0xFFEDEEF3)))
        val uiMetrics = LocalComposeWindowMetrics.current
        // 竖屏下开台弹窗改为单列可滚动。
        val isPortraitLayout = uiMetrics.isPortrait
        // One lambda feeds both layouts. Its two panels are placed by whichever parent calls it:
        // stacked in the portrait Column, side by side in the landscape Row.
        val formContent: @Composable () -> Unit = {
            OpenDeskFormPanel(
                state,
                formKey,
                formSlot,
                onPrimary,
                onSecondary,
                onTextChange,
                onRemarkChange,
                onSearch,
                onCustomerPick,
                onClearAll,
                onConfirmDraft,
            )
            OpenDeskRightPanel(
                state,
                showRightPanel,
                onTextChange,
                onMemberSelected,
                onStaffSelected,
                onRemarkTagSelected,
                onRemarkInput,
            )
        }
        if (isPortraitLayout) {
            // weight(1f) must come before verticalScroll: it bounds the column to the height left
            // between the header and the submit button, so the button stays pinned and the form
            // scrolls instead of growing without limit. The padding comes after the scroll, so it
            // scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 40.sdp, vertical = 24.sdp),
                verticalArrangement = Arrangement.spacedBy(40.sdp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                formContent()
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 40.sdp, vertical = 40.sdp),
                horizontalArrangement = Arrangement.spacedBy(40.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                formContent()
            }
        }
        // Clicks are disabled while state.isSubmitting is true, so repeated taps cannot send a
        // second submit. The lighter colour shows that state. Because padding comes before
        // clickable, the 40.sdp side margins do not respond to taps.
        Surface(
            modifier = Modifier
                .padding(horizontal = 40.sdp)
                .fillMaxWidth()
                .height(80.sdp)
                .clickable(
                    enabled = !state.isSubmitting,
                    onClick = onSubmit,
                ),
            shape = RoundedCornerShape(40.sdp),
            color = if (state.isSubmitting) Color(0xFFFFA370) else Color(0xFFFF5C00),
        ) {
            // Surface passes its minimum size down to this Box, so Center alignment centres the
            // text across the whole button.
            Box(
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = submitText,
                    color = Color.White,
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(modifier = Modifier.height(40.sdp))
    }
}
