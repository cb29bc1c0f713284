package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState

// Remark panel: a scrollable column with a wrapping row of tag chips, a caption, and a
// tappable text field that focuses the input and shows the keyboard.
@Composable
private fun OpenDeskRemarkPanel(
    modifier: Modifier = Modifier,
    tags: List<OpenDeskRemarkTagUiState>,
    remarkText: String,
    placeholder: String,
    onTagClick: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkTextChange: (String) -> Unit,
) {
    val remarkFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the keyboard controller so the lambda picks up a new controller while staying the
    // same instance between recompositions.
    val focusRemarkInput = remember(keyboardController) {
        {
            remarkFocusRequester.requestFocus()
            keyboardController?.show()
            // show() on a nullable controller yields Unit?, so the explicit Unit makes this lambda
            // a () -> Unit that fits onClick.
            Unit
        }
    }

    // Tag rows plus the fixed-height field can be taller than the panel, so the column scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no tags, both the chip row and its 24.sdp spacer are skipped, so the caption starts
        // at the top.
        if (tags.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                verticalArrangement = Arrangement.spacedBy(14.sdp()),
            ) {
                // Each chip's click lambda is remembered per tag and callback, so it is rebuilt
                // only when either one changes.
                tags.forEach { tag ->
                    OpenDeskRemarkChip(
                        state = tag,
                        onClick = remember(onTagClick, tag) { { onTagClick(tag) } },
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.sdp()))
        }

        Text(
            text = stringResource(R.string.pos_custom_notes),
            color = Color(0xFF6B7280),
            fontSize = 16.ssp(),
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(12.sdp()))
        // The whole 96.sdp box is clickable, so a tap anywhere on it, including the 20.sdp padding
        // around the text, focuses the field and raises the keyboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.sdp())
                .clickable(onClick = focusRemarkInput),
            shape = CoreRemarkFieldStyle.shape(),
            color = CoreRemarkFieldStyle.containerColor,
            border = BorderStroke(1.sdp(), CoreRemarkFieldStyle.borderColor),
        ) {
            CoreManagedBasicTextField(
                value = remarkText,
                onValueChange = remember(onRemarkTextChange) {
                    { nextValue ->
                        onRemarkTextChange(OrderProcessDescriptionPolicy.limitReasonInput(nextValue))
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(remarkFocusRequester)
                    .padding(20.sdp()),
                textStyle = TextStyle(
                    color = CoreRemarkFieldStyle.textColor,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                ),
                decorationBox = { innerTextField ->
                    if (remarkText.isBlank()) {
                        // The placeholder is shown only while remarkText is blank, and
                        // innerTextField is always drawn after it.
                        Text(
                            text = placeholder,
                            color = CoreRemarkFieldStyle.placeholderColor,
                            fontSize = 24.ssp(),
                        )
                    }
                    innerTextField()
                },
            )
        }
    }
}

/**
 * Pill-shaped tag chip whose fill and text colour follow state.selected, with the label kept to
 * one ellipsized line.
 */
@Composable
private fun OpenDeskRemarkChip(
        state: OpenDeskRemarkTagUiState,
        onClick: () -> Unit,
) {
    Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(100.sdp()),
            color = if (state.selected) Color(0xFFD7E2FF) else Color.White,
            border = BorderStroke(1.sdp(), Color(0xFF9AAED6)),
    ) {
        Text(
                text = state.label,
                color =
                        if (state.selected) {
                            Color(0xFF131E33)
                        } else {
                            Color(0xFF68789C)
                        },
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier =
                        Modifier.padding(
                                horizontal = 18.sdp(),
                                vertical = 10.sdp(),
                        ),
        )
    }
}
