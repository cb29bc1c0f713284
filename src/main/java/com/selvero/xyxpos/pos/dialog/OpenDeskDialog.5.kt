package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState

// Form panel of the open-desk dialog: guest count, member login, service staff and remark fields.
@Composable
private fun OpenDeskFormPanel(
    state: OpenDeskDialogUiState,
    memberInput: String,
    extraContent: (@Composable () -> Unit)?,
    onGuestFieldClick: () -> Unit,
    onMemberLoginClick: () -> Unit,
    onGuestCountChange: (String) -> Unit,
    onMemberInputChange: (String) -> Unit,
    onMemberSubmit: () -> Unit,
    onMemberClear: () -> Unit,
    onServiceStaffClick: () -> Unit,
    onRemarkClick: () -> Unit,
) {
    // Remembered so the same FocusRequester survives recomposition. The one handed to
    // memberLoginFields must be the one requested on card click.
    val memberFocusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = Modifier.width(sdp(600)),
        verticalArrangement = Arrangement.spacedBy(sdp(28)),
        horizontalAlignment = Alignment.Start,
    ) {
        OpenDeskFieldCard(onClick = onGuestFieldClick) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(28), vertical = sdp(26)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = stringResource(R.string.pos_number_of_people_dining),
                    color = Color(0xFF31333A),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                )
                // The asterisk marks the guest count as required.
                Text(
                    text = "*",
                    color = Color(0xFFFF5C00),
                    fontSize = ssp(20),
                )
                Spacer(modifier = Modifier.weight(1f))
                // Count changes go through onGuestCountChange as "-" or "+". This composable never
                // computes the new count itself.
                OpenDeskCountButton(
                    enabled = false,
                    onClick = { onGuestCountChange("-") },
                )
                Spacer(modifier = Modifier.width(sdp(20)))
                // guestCount is shown as the string held in state, unformatted.
                Text(
                    text = state.guestCount,
                    color = Color(0xFF19191C),
                    fontSize = ssp(30),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(sdp(20)))
                OpenDeskCountButton(
                    enabled = true,
                    onClick = { onGuestCountChange("+") },
                )
            }
        }

        // Caller-supplied content sits between the guest count card and the member card. When
        // null, nothing is drawn there.
        extraContent?.invoke()

        OpenDeskFieldCard(
            onClick = {
                onMemberLoginClick()
                // Focus the member input and raise the keyboard while no member is logged in
                if (state.memberLoginValue.isBlank()) {
                    memberFocusRequester.requestFocus()
                    // The keyboard controller can be null, in which case only focus is requested.
                    softwareKeyboardController?.show()
                }
            },
        ) {
            memberLoginFields(
                state,
                memberInput,
                onMemberInputChange,
                memberFocusRequester,
                onMemberSubmit,
                onMemberClear,
            )
        }

        // A blank serviceStaffValue shows the select-waiter prompt instead.
        OpenDeskSelectionField(
            label = stringResource(com.selvero.xyxpos.core.R.string.core_common_server),
            value = state.serviceStaffValue.ifBlank { stringResource(R.string.pos_select_waiter) },
            onClick = onServiceStaffClick,
        )

        // Selected tag labels are joined with "、", e.g. "A" and "B" selected show "A、B". With no
        // tag selected, the field falls back to remarkValue, then to the placeholder text.
        val selectedRemarks = state.remarkTags.filter { it.selected }.joinToString("、") { it.label }
        OpenDeskSelectionField(
            label = state.remarkLabel.ifBlank { stringResource(R.string.pos_table_remarks) },
            value = selectedRemarks.ifBlank {
                state.remarkValue.ifBlank {
                    stringResource(R.string.pos_please_select_table_remarks)
                }
            },
            onClick = onRemarkClick,
        )
    }
}
