package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState

// Member login row of the form panel: an input with a search action while no member is
// logged in, otherwise the logged-in member with an exit action.
@Composable
private fun OpenDeskMemberLoginContent(
    state: OpenDeskDialogUiState,
    memberLoginInput: String,
    onMemberLoginInputChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onSearchMember: () -> Unit,
    onExitMember: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(28), vertical = sdp(30)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width label shrinks from 20 to 16 ssp to stay on one line.
        CoreAutoSizeText(
            stringResource(CoreR.string.core_common_member_login),
            Modifier.width(sdp(128)),
            Color(0xFF31333A),
            ssp(20),
            ssp(16),
            maxLines = 1,
        )
        Spacer(Modifier.width(sdp(16)))
        // A blank memberLoginValue means no member is logged in, so the editable input and search
        // action are shown. Otherwise the member and an exit action are shown.
        if (state.memberLoginValue.isBlank()) {
            // The focus requester is attached only in this branch, so the field can be focused
            // only while no member is logged in.
            CoreManagedBasicTextField(
                memberLoginInput,
                onMemberLoginInputChange,
                Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(
                    color = Color(0xFF31333A),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                ),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (memberLoginInput.isBlank()) {
                            // Falls back to the bundled prompt when the state supplies a blank
                            // placeholder. The placeholder shows only while the input is blank.
                            val placeholder = state.memberLoginPlaceholder.ifBlank {
                                stringResource(R.string.pos_enter_phone_member_no)
                            }
                            CoreAutoSizeText(
                                placeholder,
                                color = Color(0xFFB1B6C2),
                                fontSize = ssp(20),
                                minFontSize = ssp(16),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The inner text field is drawn after the placeholder in the same
                        // start-aligned Box, so typed text and caret sit over it. It must always
                        // be called, or the field shows no editable text.
                        innerTextField()
                    }
                },
            )
            Spacer(Modifier.width(sdp(12)))
            // A 1×40 divider separates the input from the search action.
            Box(
                Modifier
                    .width(sdp(1))
                    .height(sdp(40))
                    .background(Color(0xFFFF8A4A))
            )
            Spacer(Modifier.width(sdp(12)))
            OpenDeskMemberActionButton(stringResource(CoreR.string.core_common_search), onSearchMember)
        } else {
            Text(
                text = state.memberLoginValue,
                modifier = Modifier.weight(1f),
                color = Color(0xFF4B4F59),
                fontSize = ssp(20),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(sdp(16)))
            OpenDeskMemberActionButton(stringResource(CoreR.string.core_common_exit), onExitMember)
        }
    }
}

@Composable
private fun OpenDeskFieldCard(
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(100))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(sdp(14)),
        color = Color(0xFFF9FAFB),
    ) {
        content()
    }
}
