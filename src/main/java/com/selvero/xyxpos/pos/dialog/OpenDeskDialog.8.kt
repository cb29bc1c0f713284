package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode

// Right-hand panel of the open-desk dialog: shows the panel chosen by the state's
// right panel mode, with a thin progress bar over the top while loading.
@Composable
private fun OpenDeskRightPanel(
    state: OpenDeskDialogUiState,
    onGuestCountInput: (String) -> Unit,
    showProgress: Boolean,
    onMemberSelected: (Any) -> Unit,
    onStaffSelected: (Any) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onCustomRemarkChanged: (String) -> Unit,
) {
    // Box lets the progress bar overlay whichever panel is shown instead of taking layout space.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        when (state.rightPanelMode) {
            OpenDeskRightPanelMode.GuestCountKeyboard -> {
                OpenDeskGuestKeyboardPanel(onGuestCountInput)
            }

            // Each text falls back to its string resource when the state value is empty or
            // whitespace-only, so a blank value from state never shows an empty line.
            OpenDeskRightPanelMode.MemberScanHint -> {
                OpenDeskMemberScanPanel(
                    state.memberScanTitle.ifBlank { stringResource(R.string.pos_scan_customer_member_code) },
                    state.memberScanSubtitle.ifBlank { stringResource(R.string.pos_sign_in_instantly) },
                    state.memberScanFooter.ifBlank { stringResource(R.string.pos_scanner_or_built_in_scan_module) },
                )
            }

            OpenDeskRightPanelMode.MemberList -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = sdp(24), top = sdp(24), end = sdp(39)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.pos_member_3),
                        color = Color(0XFF364153),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(20)))
                    // weight(1f) gives the list only the height left after the title and spacer,
                    // so a long member list cannot push past the Column's bounds.
                    OpenDeskMemberListPanel(
                        Modifier.weight(1f),
                        state.members,
                        onMemberSelected,
                    )
                }
            }

            OpenDeskRightPanelMode.StaffList -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(sdp(24)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_server),
                        color = Color(0XFF364153),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(20)))
                    // Same weight rule as the member list: the staff list fills what the title and
                    // spacer leave.
                    OpenDeskStaffListPanel(
                        Modifier.weight(1f),
                        state.staffs,
                        onStaffSelected,
                    )
                }
            }

            OpenDeskRightPanelMode.RemarkEditor -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(sdp(24)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A blank label from state falls back to the default remarks title.
                    Text(
                        text = state.remarkLabel.ifBlank { stringResource(R.string.pos_table_remarks) },
                        color = Color(0XFF21242B),
                        fontSize = ssp(20),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(sdp(16)))
                    // Tags and custom text come straight from state; changes go back through the
                    // callbacks, so the panel shows only what state holds.
                    OpenDeskRemarkPanel(
                        Modifier.weight(1f),
                        state.remarkTags,
                        state.customRemark,
                        state.remarkInputPlaceholder.ifBlank { stringResource(R.string.pos_please_enter_table_remarks) },
                        onRemarkTagSelected,
                        onCustomRemarkChanged,
                    )
                }
            }
        }
        // Declared after the panel so it draws on top of it, pinned to the top edge; the panel
        // keeps its full size while loading rather than being pushed down.
        if (showProgress) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(3))
                    .align(Alignment.TopCenter),
                color = Color(0XFFFF5C00),
                trackColor = Color(0XFFFFE5D6),
            )
        }
    }
}
