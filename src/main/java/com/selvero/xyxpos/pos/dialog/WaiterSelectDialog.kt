/*
 * Shows a modal dialog for picking a waiter from a two-column grid of staff cards, and hands the
 * chosen card to a suspend save callback supplied by the caller. WaiterSelectDialog owns the
 * state. It preselects the card whose name matches currentStaffName, locks the dialog with a
 * submitting flag while the save runs, and closes only when the save reports success.
 * WaiterSelectDialogContent holds no state of its own: it draws the header, divider and grid (or
 * an empty view) from the values passed down and sends clicks back up. A preview runs the dialog
 * with three sample staff and a callback that returns true.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState
import com.selvero.xyxpos.pos.order.orderActionWithNotice

/**
 * 服务员选择弹窗。
 *
 * 这里只负责展示员工卡片和触发保存动作，卡片复用开台页的 OpenDeskStaffCard。
 * 保存由外部传入的 suspend 回调处理，弹窗内部只负责提交中的锁定和关闭时机。
 */
@Composable
fun WaiterSelectDialog(
    staffList: List<WaiterStaffItemUiState>,
    currentStaffName: String,
    onDismiss: () -> Unit,
    onSelect: suspend (WaiterStaffItemUiState) -> Boolean,
    submissionContext: String = "",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var submitting by remember { mutableStateOf(false) }
    // Starts as the id of the first staff whose name equals currentStaffName, or null if nothing
    // matches. For example, the preview's current name matches the entry with id 1L. Because
    // remember has no keys, this runs only on first composition, so later changes to staffList or
    // currentStaffName do not reset it.
    var selectedStaffId by remember { mutableStateOf(staffList.firstOrNull { it.name == currentStaffName }?.id) }
    // The dialog host, the scrim tap and the close button all route through this lambda. This way,
    // none of them can close the dialog while a save is still running.
    val requestDismiss = {
        if (!submitting) onDismiss()
    }
    // The submitting check drops taps that arrive while a save is in flight. The tapped card is
    // highlighted at once, before the callback answers.
    val onStaffSelected: (WaiterStaffItemUiState) -> Unit = { staff ->
        if (!submitting) {
            selectedStaffId = staff.id
            submitting = true
            // The save runs in the composition's coroutine scope, so the click handler returns
            // immediately and the UI stays responsive.
            scope.launchIsolated {
                // The call is wrapped in orderActionWithNotice with a log label that includes
                // submissionContext and the staff id. The wrapper is also given a save-failed
                // string resource.
                try {
                    // 保存失败时按未保存处理，弹窗保持打开
                    val saved = orderActionWithNotice(
                        context,
                        "修改服务员 $submissionContext staffId=${staff.id}",
                        com.selvero.xyxpos.pos.R.string.pos_save_failed_please_try_again,
                    ) { onSelect(staff) }.getOrDefault(false)
                    // getOrDefault(false) turns a failed result into false. So the dialog closes
                    // only when the callback itself returns true; any other outcome leaves it open
                    // for another try.
                    if (saved) {
                        onDismiss()
                    }
                } finally {
                    // This runs after success, failure or an exception. It re-enables the cards
                    // and the close button, so a failed save does not leave the dialog locked.
                    submitting = false
                }
            }
        }
    }
    AutoSizeDialog(requestDismiss) {
        // Back press is ignored, while an outside tap still goes through requestDismiss. The panel
        // uses fixed 900 by 700 dp sizing with 16 dp corners on a white background.
        BaseDialog(
            onDismiss = requestDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                scrimColor = Color(0xB3121119),
                dismissOnBackPress = false,
                widthDp = 900f,
                heightDp = 700f,
                cornerRadiusDp = 16f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // Only plain values and the two lambdas are passed down. All state changes happen in
            // WaiterSelectDialog.
            WaiterSelectDialogContent(
                staffList = staffList,
                currentStaffName = currentStaffName,
                selectedStaffId = selectedStaffId,
                submitting = submitting,
                onDismiss = requestDismiss,
                onSelect = onStaffSelected,
            )
        }
    }
}

/**
 * 弹窗内容：头部为标题和关闭按钮，下方“员工”区域拉伸填充剩余空间。
 */
@Composable
private fun WaiterSelectDialogContent(
    staffList: List<WaiterStaffItemUiState>,
    currentStaffName: String,
    selectedStaffId: Long?,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSelect: (WaiterStaffItemUiState) -> Unit,
) {
    // Three parts are stacked: a header of fixed height, a one-unit divider, and a Surface whose
    // weight(1f) takes all remaining height for the staff area.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 头部：标题、当前员工和关闭按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(104))
                .padding(horizontal = sdp(32)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title column take the free width, which pushes the close button
            // to the right end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.core_common_server),
                    fontSize = ssp(30),
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF19191C),
                )
                // 当前员工名称不为空时展示辅助文案
                if (currentStaffName.isNotBlank()) {
                    // The name is inserted into a format string and limited to one ellipsized
                    // line, so a long name cannot push the header taller.
                    Text(
                        text = stringResource(
                            com.selvero.xyxpos.pos.R.string.pos_current_format,
                            currentStaffName,
                        ),
                        fontSize = ssp(16),
                        color = Color(0xFF6A7282),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The offset moves the button right and up toward the panel corner. It is disabled
            // while submitting, matching the guard in requestDismiss.
            CoreDialogCloseButton(
                onClick = onDismiss,
                modifier = Modifier.offset(x = sdp(24), y = sdp(-20)),
                enabled = !submitting,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(1))
                .background(Color(0xFFEDEEF3)),
        )
        // Padding comes after weight, so the rounded light-grey area is inset by 32 on every side
        // within the space it was given.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(sdp(32)),
            shape = RoundedCornerShape(sdp(14)),
            color = Color(0xFFF9FAFB),
        ) {
            // An empty list shows the empty-state view instead of an empty grid.
            if (staffList.isEmpty()) {
                CoreEmptyView(
                    modifier = Modifier.fillMaxSize(),
                    title = stringResource(com.selvero.xyxpos.pos.R.string.pos_no_waiter_yet),
                    subtitle = stringResource(com.selvero.xyxpos.pos.R.string.pos_there_are_currently_no_waiters_to_choose_from),
                )
            } else {
                // The grid always has two columns. Card width follows from the dialog width minus
                // the padding and the 16-unit gap.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(sdp(24)),
                    verticalArrangement = Arrangement.spacedBy(sdp(16)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                ) {
                    // Items are keyed by staff id, so ids must be unique within staffList. A card
                    // is marked selected only when its id equals a non-null selectedStaffId, so no
                    // card is highlighted when nothing matched the current name.
                    items(
                        staffList,
                        key = { staff -> staff.id },
                    ) { staff ->
                        OpenDeskStaffCard(
                            modifier = Modifier.fillMaxWidth(),
                            staff = OpenDeskStaffUiState(
                                name = staff.name,
                                role = staff.role,
                                avatarText = staff.avatarText,
                                avatarColor = staff.avatarColor,
                                avatarUrl = staff.avatarUrl,
                                selected = selectedStaffId != null && staff.id == selectedStaffId,
                                id = staff.id,
                            ),
                            onClick = { onSelect(staff) },
                            enabled = !submitting,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the dialog in the IDE preview with sample data.
 */
@Preview(
    name = "WaiterSelectDialog",
    showBackground = true,
    backgroundColor = 0xFFEAF0F8,
    widthDp = 338,
    heightDp = 311,
)
@Composable
private fun WaiterSelectDialogPreview() {
    // remember keeps the same sample list across recompositions, so the dialog's remembered
    // selection sees stable input.
    val previewStaffList = remember {
        listOf(
            WaiterStaffItemUiState(id = 1L, name = "张小华", role = "服务员", avatarText = "张", avatarColor = Color(0xFFFF8A4A)),
            WaiterStaffItemUiState(id = 2L, name = "李晓梅", role = "收银员", avatarText = "李", avatarColor = Color(0xFF7C8EF2)),
            WaiterStaffItemUiState(id = 3L, name = "王五服务主管", role = "服务员", avatarText = "王", avatarColor = Color(0xFF3FBF94)),
        )
    }
    OrderSystemTheme {
        // The current name matches the first sample, so that card starts highlighted. onSelect
        // returns true at once, so a tap takes the success path, which here calls an empty
        // onDismiss.
        WaiterSelectDialog(
            staffList = previewStaffList,
            currentStaffName = "张小华",
            onDismiss = {},
            onSelect = { true },
        )
    }
}
