/*
 * Shared building blocks for the order discount dialogs: a frame that hosts content in a dialog
 * window, or inline in previews, plus a header, a numeric keypad, a primary button, a
 * single-choice reason picker and a custom reason text field. None of these composables hold the
 * entered value themselves. The keypad reports each digit as a string and reports its two action
 * keys through separate callbacks. The reason picker only renders the
 * OperationReasonSelectionUiState it is given and passes replacement states to onStateChange, so
 * nothing changes on screen until the caller feeds the new state back. The custom reason field
 * appears only when that state allows it, and its input filter goes through
 * OrderProcessDescriptionPolicy.limitReasonInput.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R

/**
 * Used for action key labels in the keypad, while digit keys use OrderDiscountTextColor.
 */
internal val OrderDiscountAccentColor = Color(0xFFFF690A)

internal val OrderDiscountTextColor = Color(0xFF19191C)

internal val OrderDiscountSupportingTextColor = Color(0xFF6B7485)

/**
 * maxWidth and maxHeight are forwarded unchanged into BaseDialogConfig as maxWidthDp and
 * maxHeightDp. A null maxHeight is passed through as null rather than being replaced with a
 * default.
 */
@Composable
fun OrderDiscountDialogFrame(
    onDismiss: () -> Unit,
    maxWidth: Float = 900f,
    maxHeight: Float? = null,
    content: @Composable () -> Unit,
) {
    val isPreview = LocalInspectionMode.current

    // In inspection mode the surface is drawn inline instead of inside a dialog window.
    if (isPreview) {
        OrderDiscountDialogSurface(
            onDismiss = onDismiss,
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            content = content,
        )
    } else {
        // The same onDismiss goes both to the dialog window and to the surface inside it, so
        // either one can close the dialog through the caller.
        AutoSizeDialog(
            onDismiss = onDismiss,
        ) {
            OrderDiscountDialogSurface(
                onDismiss = onDismiss,
                maxWidth = maxWidth,
                maxHeight = maxHeight,
                content = content,
            )
        }
    }
}

@Composable
private fun OrderDiscountDialogSurface(
    onDismiss: () -> Unit,
    maxWidth: Float,
    maxHeight: Float?,
    content: @Composable () -> Unit,
) {
    // Back press dismisses but a tap on the scrim does not, so a stray touch outside the card
    // cannot discard a discount being entered. Padding and the white background are fixed for
    // every discount dialog.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0xB3121119),
            dismissOnClickOutside = false,
            maxWidthDp = maxWidth,
            maxHeightDp = maxHeight,
            contentPaddingDp = 16f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
        content = content,
    )
}

/**
 * height defaults to 72f and, like the title size and weight, is forwarded to CoreDialogHeader.
 * onDismiss becomes the header's close action.
 */
@Composable
fun OrderDiscountDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    height: Float = 72f,
) {
    CoreDialogHeader(
        title = title,
        onClose = onDismiss,
        height = height,
        titleFontSize = 32,
        titleFontWeight = FontWeight.SemiBold,
        dividerColor = Color(0xFFEDEEF3),
    )
}

/**
 * Lays out a 4 by 3 grid: digits 1 to 9, then a caller-labelled key, 0 and a delete key. Each
 * digit key calls onDigitClick with its own single-character string, for example "7", so the
 * caller must build up the number. The caller also decides what the bottom-left key means. The key
 * list is rebuilt on every recomposition, so the lambdas always capture the latest callbacks.
 */
@Composable
fun OrderDiscountNumericKeypad(
    bottomLeftKey: String,
    onDigitClick: (String) -> Unit,
    onBottomLeftClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    val clearText = stringResource(R.string.pos_delete)
    val keys = listOf(
        listOf(
            OrderNumericKeyUiState("1", onClick = { onDigitClick("1") }),
            OrderNumericKeyUiState("2", onClick = { onDigitClick("2") }),
            OrderNumericKeyUiState("3", onClick = { onDigitClick("3") }),
        ),
        listOf(
            OrderNumericKeyUiState("4", onClick = { onDigitClick("4") }),
            OrderNumericKeyUiState("5", onClick = { onDigitClick("5") }),
            OrderNumericKeyUiState("6", onClick = { onDigitClick("6") }),
        ),
        listOf(
            OrderNumericKeyUiState("7", onClick = { onDigitClick("7") }),
            OrderNumericKeyUiState("8", onClick = { onDigitClick("8") }),
            OrderNumericKeyUiState("9", onClick = { onDigitClick("9") }),
        ),
        listOf(
            OrderNumericKeyUiState(bottomLeftKey, isAction = true, onClick = onBottomLeftClick),
            OrderNumericKeyUiState("0", onClick = { onDigitClick("0") }),
            OrderNumericKeyUiState(clearText, isAction = true, onClick = onDeleteClick),
        ),
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        keys.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            ) {
                // weight(1f) splits each row into three equal-width keys. isAction switches the
                // background, the label colour and a smaller font for the bottom-left and delete
                // keys.
                row.forEach { key ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(72.sdp())
                            .background(
                                color = if (key.isAction) Color(0xFFFFF1EB) else Color(0xFFF5F6F8),
                                shape = RoundedCornerShape(12.sdp()),
                            )
                            .clickable(onClick = key.onClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = key.label,
                            color = if (key.isAction) OrderDiscountAccentColor else OrderDiscountTextColor,
                            fontSize = if (key.isAction) 22.ssp() else 28.ssp(),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * When enabled is false, clickable is disabled so onClick cannot fire, and both the container and
 * text colours switch to the disabled tokens.
 */
@Composable
fun OrderDiscountPrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = CoreButtonTokens.pillShape
    // clip(shape) comes before clickable so the press ripple stays inside the pill outline instead
    // of filling the rectangular bounds.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.sdpAtLeast(48f))
            .clip(shape)
            .background(
                color = if (enabled) CoreButtonTokens.primaryContainer else CoreButtonTokens.disabledContainer,
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (enabled) CoreButtonTokens.primaryContent else CoreButtonTokens.disabledContent,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Stateless picker: every tap calls onStateChange with a new state built from the current one
 * (togglePreset, selectCustom or updateCustomReason) and never mutates anything locally.
 * selectableGroup lets accessibility services treat the options as one radio group.
 */
@Composable
internal fun OperationReasonSingleSelection(
    reasons: List<String>,
    state: OperationReasonSelectionUiState,
    customHint: String,
    onStateChange: (OperationReasonSelectionUiState) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Computed once from the current state and reason list, so the text field's visibility follows
    // the state the caller passes in.
    val showCustomReasonInput = state.isCustomReasonInputVisible(reasons)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        if (reasons.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
            ) {
                // A preset shows as selected only when customSelected is false and selectedReason
                // equals its text. For example, with reasons ["A", "B"], selectedReason "B" and
                // customSelected false, only B is marked. If customSelected becomes true, no
                // preset is marked even if selectedReason still holds "B". Equal strings in the
                // list would both show as selected.
                reasons.forEach { reason ->
                    OperationReasonRadioOption(
                        text = reason,
                        selected = !state.customSelected && state.selectedReason == reason,
                        enabled = enabled,
                        onClick = { onStateChange(state.togglePreset(reason)) },
                    )
                }
            }
            // The "others" option is only drawn when there are preset reasons. With an empty list,
            // only the custom field can appear, and only if the state makes it visible.
            OperationReasonRadioOption(
                text = stringResource(R.string.pos_others),
                selected = state.customSelected,
                enabled = enabled,
                onClick = { onStateChange(state.selectCustom()) },
            )
        }
        if (showCustomReasonInput) {
            OrderDiscountCustomReasonField(
                value = state.customReason,
                hint = customHint,
                onValueChange = { onStateChange(state.updateCustomReason(it)) },
                enabled = enabled,
            )
        }
    }
}

/**
 * The whole row is the selectable target with the radio button role. The indicator gets onClick =
 * null, so a tap is handled once by the row rather than by a nested clickable, while enabled still
 * dims the indicator.
 */
@Composable
private fun OperationReasonRadioOption(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .defaultMinSize(minHeight = 52.sdp())
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 4.sdp(), vertical = 8.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
    ) {
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = null,
            modifier = Modifier.size(24.sdp()),
            enabled = enabled,
        )
        // The label shrinks from 22 down to 18 scaled sp to fit, wraps to at most two lines and
        // clips anything beyond. Its colour follows enabled to match the indicator.
        CoreAutoSizeText(
            text = text,
            color = Color(if (enabled) 0xFF364153 else 0xFF99A1AF),
            maxFontSize = 22.ssp(),
            minFontSize = 18.sspAtLeast(8f),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Start,
            maxLines = 2,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * Single-line reason input inside a fixed-height rounded box.
 */
@Composable
fun OrderDiscountCustomReasonField(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // remembered so the same FocusRequester stays attached through the focusRequester modifier
    // below across recompositions. Without that, requestFocus would target an instance that is not
    // attached to any field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val shape = CoreRemarkFieldStyle.shape()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88f.sdp())
            .background(CoreRemarkFieldStyle.containerColor, shape)
            .border(1.sdp(), CoreRemarkFieldStyle.borderColor, shape)
            .clickable(enabled = enabled) {
                focusRequester.requestFocus()
                keyboardController?.show()
            }
            .padding(horizontal = 18.sdp()),
        contentAlignment = Alignment.CenterStart,
    ) {
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = CoreRemarkFieldStyle.textColor,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Normal,
                lineHeight = 32.ssp(),
            ),
            inputFilter = { input ->
                OrderProcessDescriptionPolicy.limitReasonInput(input)
            },
        ) { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                // isBlank, not isEmpty, so whitespace-only input still shows the hint.
                // innerTextField is drawn after the hint, so typed text sits on top of it.
                if (value.isBlank()) {
                    Text(
                        text = hint,
                        color = CoreRemarkFieldStyle.placeholderColor,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Normal,
                        lineHeight = 32.ssp(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                innerTextField()
            }
        }
    }
}
