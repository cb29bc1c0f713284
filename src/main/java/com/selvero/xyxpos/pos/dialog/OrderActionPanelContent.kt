/*
 * Two stateless composables for an order action dialog. OrderActionPanelContent draws a fixed
 * header, a scrollable slot for caller content, a divider, and a footer with a print-kitchen
 * toggle and a confirm button, with a close button drawn over the top-right corner.
 * OrderActionReasonSection shows preset reason chips and a custom remark field driven by an
 * OperationReasonSelectionUiState. Neither keeps its own state. Every change goes out through
 * callbacks, so the caller must store the new values and pass them back in before anything on
 * screen updates.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R

/**
 * Stacks a header of 86.sdp, the body, a divider and the footer from top to bottom. Only the body
 * stretches, so the header and footer stay fixed while the body scrolls. printKitchen and
 * confirmEnabled are read-only inputs that only the caller changes. The three lambdas report a
 * toggle, a close and a confirm, and change nothing locally.
 */
@Composable
internal fun OrderActionPanelContent(
    title: String,
    confirmEnabled: Boolean,
    printKitchen: Boolean,
    onPrintKitchenChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    subtitle: String? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The outer Box lets the close button be aligned to TopEnd on top of the Column, so it takes
    // no space in the column layout.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.sdp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The end padding of 100.sdp keeps the title and subtitle out of the area where
                // the close button is drawn.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.sdp, top = 24.sdp, end = 100.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.sdp),
                ) {
                    Text(
                        text = title,
                        color = Color(0xFF19191C),
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 42.ssp,
                    )
                    // The title has no weight, so Row measures it first at its full width. The
                    // subtitle then gets only the leftover width and is cut to one line with an
                    // ellipsis.
                    if (subtitle != null) {
                        Text(
                            text = subtitle,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF6A7282),
                            fontSize = 30.ssp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 42.ssp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // weight(1f) gives the body all the height left after the header, divider and footer.
            // verticalScroll makes content taller than that scroll inside it. The padding comes
            // after the scroll, so it is applied to the scrolled content and moves with it.
            // Children of body are spaced 28.sdp apart.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.sdp),
                verticalArrangement = Arrangement.spacedBy(28.sdp),
            ) {
                body()
            }

            // A 1.sdp grey rule between the scrolling body and the fixed footer.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.sdp)
                    .background(Color(0xFFE4E4E4)),
            )

            // The footer stays pinned below the divider. Its two rows are spaced 4.sdp apart.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp)
                    .padding(top = 8.sdp, bottom = 20.sdp),
                verticalArrangement = Arrangement.spacedBy(4.sdp),
            ) {
                // The whole row, not just the indicator, is the tap target. A tap passes the
                // negation of the current printKitchen, so the checkbox only flips after the
                // caller feeds the new value back in.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.sdp)
                        .clickable { onPrintKitchenChanged(!printKitchen) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    CoreDialogCheckboxIndicator(
                        printKitchen,
                        null,
                        checkedColor = Color(0xFFFF5C00),
                    )
                    Spacer(modifier = Modifier.width(12.sdp))
                    Text(
                        text = stringResource(R.string.pos_action_print_kitchen),
                        color = Color(0xFF19191C),
                        fontSize = 22.ssp,
                        lineHeight = 28.ssp,
                    )
                }

                // When confirmEnabled is false, the fill turns grey and clickable is disabled, so
                // onConfirm cannot fire. The padding comes after clickable, so the padded area is
                // part of the tap target.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72.sdp)
                        .background(
                            color = if (confirmEnabled) Color(0xFFFF5C00) else Color(0xFFE4E4E4),
                            shape = CircleShape,
                        )
                        .clickable(
                            enabled = confirmEnabled,
                            role = Role.Button,
                            onClick = onConfirm,
                        )
                        .padding(horizontal = 24.sdp, vertical = 18.sdp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour follows confirmEnabled in the same way as the fill: white
                    // on orange, or grey on grey.
                    CoreActionButtonText(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                        color = if (confirmEnabled) Color.White else Color(0xFF9C9C9C),
                        fontSize = 24.ssp,
                        fontWeight = FontWeight.Medium,
                        style = TextStyle(lineHeight = 36.ssp),
                    )
                }
            }
        }

        // The offsets centre the button on a point, assuming the button lays out at
        // closeButtonSize. Example at a 1:1 sdp scale: the size is 48, so x = 24 - 40 = -16 and y
        // = 45 - 24 = 21. That puts the centre 40 in from the right edge and 45 down, close to the
        // middle of the 86-high header.
        val closeButtonSize = 48.sdpAtLeast(48.dp)
        CoreDialogCloseButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(
                    x = closeButtonSize / 2 - 40.sdp,
                    y = 45.sdp - closeButtonSize / 2,
                ),
            backgroundColor = Color.Transparent,
            contentColor = Color(0xFF19191C),
            size = 32.dp,
            iconSize = 32.dp,
        )
    }
}

/**
 * Shows preset reasons as selectable chips above a free-text remark field, all read from state.
 * Chip taps send state.togglePreset(reason) to onChange. Edits to the text field send
 * state.updateCustomReason(text). When enabled is false, chips ignore taps and typed changes are
 * dropped.
 */
@Composable
internal fun OrderActionReasonSection(
    reasons: List<String>,
    state: OperationReasonSelectionUiState,
    enabled: Boolean,
    onChange: (OperationReasonSelectionUiState) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(14.sdp),
            )
            .padding(horizontal = 28.sdp, vertical = 36.sdp),
        verticalArrangement = Arrangement.spacedBy(20.sdp),
    ) {
        // The red " *" after the label marks the reason as required. This section does not check
        // that a reason was chosen.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = stringResource(id = R.string.pos_reason_for_selection),
                color = Color(0xFF364153),
                fontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
                lineHeight = 28.ssp,
            )
            Text(
                text = " *",
                color = Color(0xFFFB2C36),
                fontSize = 20.ssp,
                lineHeight = 28.ssp,
            )
        }

        // With an empty reasons list, no FlowRow is laid out and only the custom remark field
        // shows.
        if (reasons.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalArrangement = Arrangement.spacedBy(12.sdp),
            ) {
                // A chip counts as selected only when custom input is not flagged and
                // selectedReason equals the chip's text. If two presets have the same text, both
                // show as selected.
                reasons.forEach { reason ->
                    val selected = !state.customSelected && state.selectedReason == reason
                    // The background and border come before clickable and padding. This makes the
                    // whole padded pill clickable and draws the outline around the padding.
                    Text(
                        text = reason,
                        modifier = Modifier
                            .background(
                                color = if (selected) {
                                    Color(0xFFFFF7ED)
                                } else {
                                    Color.White
                                },
                                shape = CircleShape,
                            )
                            .border(
                                width = (if (selected) 1.5f else 1f).sdp,
                                color = if (selected) {
                                    Color(0xFFFF5C00)
                                } else {
                                    Color(0xFFD1D5DC)
                                },
                                shape = CircleShape,
                            )
                            .clickable(enabled = enabled) {
                                // The new state is whatever togglePreset returns. This composable
                                // keeps nothing, so the highlight changes only after the caller
                                // stores that state and passes it back.
                                onChange(state.togglePreset(reason))
                            }
                            .padding(horizontal = 20.sdp, vertical = 13.sdp),
                        color = if (selected) Color(0xFFFF5C00) else Color(0xFF364153),
                        fontSize = 18.ssp,
                        lineHeight = 30.ssp,
                    )
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.sdp)) {
            Text(
                text = stringResource(R.string.pos_custom_remark),
                color = Color(0xFF4A5565),
                fontSize = 16.ssp,
                lineHeight = 24.ssp,
            )

            // The field is controlled by state.customReason. When enabled is false, onValueChange
            // drops the edit, so the shown text snaps back to the stored value. Focus and the
            // cursor are not blocked here.
            CoreManagedBasicTextField(
                value = state.customReason,
                onValueChange = { next ->
                    if (enabled) {
                        onChange(state.updateCustomReason(next))
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.sdp)
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(14.sdp),
                    )
                    .border(
                        width = 1.sdp,
                        color = Color(0xFFD1D5DC),
                        shape = RoundedCornerShape(14.sdp),
                    ),
                textStyle = TextStyle(
                    color = Color(0xFF19191C),
                    fontSize = 18.ssp,
                    lineHeight = 28.ssp,
                ),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.padding(
                            horizontal = 16.sdp,
                            vertical = 12.sdp,
                        ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder shows whenever the text is blank, including
                        // whitespace-only text. It sits in the same Box before innerTextField, so
                        // the cursor draws on top of it.
                        if (state.customReason.isBlank()) {
                            Text(
                                text = stringResource(R.string.pos_please_enter_a_custom_reason),
                                color = Color(0x800A0A0A),
                                fontSize = 18.ssp,
                                lineHeight = 28.ssp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
        }
    }
}
