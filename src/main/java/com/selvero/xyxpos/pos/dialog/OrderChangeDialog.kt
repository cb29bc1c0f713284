/*
 * Shows a modal panel for the change at checkout. It fills an editable amount from the change due,
 * lets the cashier edit it with an on-screen keypad, and hands the parsed amount back through
 * onConfirm. The public entry point only sizes the dialog scope and passes everything to a private
 * composable that owns the edit state. That state is one TextFieldValue shared by the text field
 * and the keypad handlers, and the validity flag and the confirm button read it on every
 * recomposition. When readOnly is true, the back key, the scrim, the close button, the field, the
 * keypad and the confirm button all do nothing.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R

import java.math.BigDecimal

/**
 * Passes all four arguments unchanged to the private content. The 661f width given to
 * CoreDialogContentScope is the same figure the card uses as 661.sdp().
 */
@Composable
fun OrderChangeDialog(
    changeAmount: BigDecimal,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit
) {
    CoreDialogContentScope(
        widthDp = 661f
    ) {
        OrderChangeDialogWindowContent(changeAmount, readOnly, onDismiss, onConfirm)
    }
}

/**
 * Builds the scrim, the card and the keypad, and works out from the current text whether the
 * amount is valid and can be confirmed.
 */
@Composable
private fun OrderChangeDialogWindowContent(
    changeAmount: BigDecimal,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit
) {
    // Keyed on changeAmount, so a new amount from the caller discards any edits and restarts from
    // the new formatted value. The cursor goes after the last character, so a text of length n
    // gets TextRange(n) and keypad presses append to it.
    val state = remember(changeAmount) {
        val text = CoreMoneyFormatter.formatNumber(changeAmount)
        mutableStateOf(TextFieldValue(text, TextRange(text.length)))
    }
    // Parsed again on every recomposition, so parsed and enabled always follow the latest edit
    // from either the field or the keypad.
    val parsed = CoreMoneyInput.parse(state.value.text)
    // Zero counts as valid, so the cashier can confirm an amount of no change. A null parse or a
    // negative value disables confirming and shows the error text further down.
    val enabled = parsed != null && parsed >= BigDecimal.ZERO

    // One gate for the back key, the scrim tap and the close button, so none of them can dismiss
    // while readOnly is true.
    fun dismissIfAllowed() {
        if (!readOnly) {
            onDismiss()
        }
    }

    // The handler is registered whatever readOnly is. In read-only mode a back press is therefore
    // taken here and does nothing, rather than falling through to other back handlers.
    BackHandler(onBack = ::dismissIfAllowed)
    // Shared by the field's focusRequester modifier and the decoration box's click handler, which
    // focuses the field when its rounded border is tapped.
    val inputFocusRequester = remember { FocusRequester() }
    // Full-screen translucent scrim. A tap on it dismisses through the same readOnly gate.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x3319191C))
            .clickable(onClick = ::dismissIfAllowed),
        contentAlignment = Alignment.Center
    ) {
        val metrics = LocalComposeWindowMetrics.current
        Column(
            modifier = Modifier
                .width(661.sdp())
                .heightIn(max = metrics.fitHeight(1000.sdp(), 24.sdp()))
                .background(Color.White, RoundedCornerShape(20.sdp()))
                .consumeDialogContentClicks()
                .padding(start = 34.sdp(), end = 40.sdp(), bottom = 24.sdp())
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.sdp())
                    .padding(start = 7.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.pos_change_title),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF19191C),
                    fontSize = 32.ssp(),
                    lineHeight = 48.ssp(),
                    fontWeight = FontWeight.Medium
                )
                // Disabled rather than hidden in read-only mode, and its click still goes through
                // dismissIfAllowed.
                CoreDialogCloseButton(
                    onClick = ::dismissIfAllowed,
                    enabled = !readOnly,
                    backgroundColor = Color.Transparent,
                    contentColor = Color(0xFF19191C),
                    iconSize = 32.dp
                )
            }
            Spacer(Modifier.fillMaxWidth().height(1.sdp()).background(Color(0xFFE8E8E8)))

            // weight(1f, fill = false) lets this block shrink and scroll when the card reaches its
            // height cap, so the title row above and the confirm button below stay on screen. When
            // there is room, the block only takes its natural height.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(31.sdp()))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.sdp()),
                    horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(R.string.pos_change_due),
                        color = Color(0xB319191C),
                        fontSize = 24.ssp(),
                        lineHeight = 36.ssp()
                    )
                    // Shows the original changeAmount, not the edited text, so this reference
                    // figure stays fixed while the cashier types.
                    Text(
                        text = CoreMoneyFormatter.format(changeAmount),
                        color = Color(0xFFFF5C00),
                        fontSize = 24.ssp(),
                        lineHeight = 36.ssp()
                    )
                }

                Spacer(Modifier.height(16.sdp()))
                // The field is composed with null as its text input service. The keypad below
                // writes to the same state directly instead of going through the field.
                val hiddenTextInputService = LocalTextInputService provides null
                CompositionLocalProvider(hiddenTextInputService) {
                    // Edits typed into the field pass through CoreMoneyInput::filter as its
                    // inputFilter. The keypad handler calls the same filter itself, so both ways
                    // of input are held to one rule.
                    CoreManagedBasicTextField(
                        value = state.value,
                        onValueChange = { state.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 78.sdp())
                            .focusRequester(inputFocusRequester),
                        enabled = !readOnly,
                        singleLine = true,
                        textStyle = TextStyle(
                            color = Color.Black,
                            fontSize = 48.ssp(),
                            lineHeight = 72.ssp(),
                            fontWeight = FontWeight.Medium
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.sdp(), Color(0xFFE4E4E4), CircleShape)
                                    .clickable(enabled = !readOnly) { inputFocusRequester.requestFocus() }
                                    .padding(horizontal = 22.sdp(), vertical = 3.sdp()),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                innerTextField()
                            }
                        },
                        inputFilter = CoreMoneyInput::filter
                    )
                }

                Spacer(Modifier.height(28.sdp()))
                Column(verticalArrangement = Arrangement.spacedBy(16.sdp())) {
                    // Draws ChangeKeypadRows one row at a time. Each key gets weight(1f), so the
                    // three keys share the row width equally after the 8-sdp gaps.
                    ChangeKeypadRows.forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { key ->
                                val isBackspace = key.isEmpty()
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(80.sdpAtLeast(44f))
                                        .background(
                                            color = Color(if (isBackspace) 0xFFFFF1EF else 0xFFF8F9FD),
                                            shape = CircleShape
                                        )
                                        .clickable(
                                            enabled = !readOnly,
                                            role = Role.Button
                                        ) {
                                            // Edits act on the current selection, taken through
                                            // min and max so that a backward selection is handled
                                            // the same way as a forward one.
                                            val oldSelection = state.value.selection
                                            var start = oldSelection.min
                                            val end = oldSelection.max
                                            // With a collapsed cursor, backspace widens the range
                                            // by one character to the left. At position 0 the
                                            // coercion keeps start at 0, so the replace removes
                                            // nothing. With a selection, backspace removes only
                                            // the selected text.
                                            if (isBackspace && start == end) {
                                                start = (start - 1).coerceAtLeast(0)
                                            }
                                            val insertion = if (isBackspace) "" else key
                                            // Replaces the selected range with the key's
                                            // character, or with nothing for backspace. For
                                            // example, "125" with the cursor at 2 and backspace
                                            // gives range 1..2 and the text "15". With "12" fully
                                            // selected, key "3" gives "3".
                                            val nextText = state.value.text.replaceRange(start, end, insertion).toString()
                                            val filtered = CoreMoneyInput.filter(nextText)
                                            // Checked on the unfiltered text. Pressing "." on
                                            // "12.5" makes "12.5." with two dots, so the whole
                                            // press is dropped and text and cursor stay as they
                                            // were. A dot that replaces a selection holding the
                                            // old dot is accepted, because that dot is removed
                                            // first: ".5" selected in "12.5" gives "12.".
                                            val hasDuplicateDot = key == "." && nextText.count { it == '.' } > 1
                                            if (!hasDuplicateDot) {
                                                // The cursor lands just after the inserted
                                                // character, or at start after a backspace. It is
                                                // capped at the filtered length because the filter
                                                // may return shorter text. For example, deleting
                                                // from "125" at cursor 2 leaves "15" with the cursor
                                                // at 1.
                                                val cursor = (start + insertion.length).coerceAtMost(filtered.length)
                                                state.value = TextFieldValue(filtered, TextRange(cursor))
                                            }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (isBackspace) {
                                        Icon(
                                            imageVector = Icons.Outlined.Close,
                                            contentDescription = stringResource(R.string.pos_backspace),
                                            modifier = Modifier.size(32.sdp()),
                                            tint = Color(0xFFFF5C00)
                                        )
                                    } else {
                                        Text(
                                            text = key,
                                            color = Color(0xFF19191C),
                                            fontSize = 28.ssp(),
                                            lineHeight = 42.ssp(),
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Shown whenever enabled is false. The confirm button below uses the same flag, so
                // an invalid amount both shows this message and disables the button.
                if (!enabled) {
                    Text(
                        text = stringResource(R.string.pos_please_enter_a_valid_amount),
                        modifier = Modifier.padding(top = 12.sdp()),
                        color = Color(0xFFFF5C00),
                        fontSize = 20.ssp(),
                        lineHeight = 28.ssp()
                    )
                }
                Spacer(Modifier.height(24.sdp()))
            }

            // Confirmable only when the amount is valid and the dialog is not read-only. The click
            // passes the value parsed in this composition, and the null-safe let means a null
            // parse calls nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.sdpAtLeast(44f))
                    .background(
                        color = if (enabled && readOnly.not()) Color(0xFFFF5C00) else Color(0xFFE2E2E2),
                        shape = CircleShape
                    )
                    .clickable(
                        enabled = enabled && readOnly.not(),
                        role = Role.Button
                    ) { parsed?.let(onConfirm) }
                    .padding(horizontal = 24.sdp(), vertical = 12.sdp()),
                contentAlignment = Alignment.Center
            ) {
                CoreActionButtonText(
                    text = stringResource(R.string.pos_change_and_complete_checkout),
                    color = Color.White,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                    style = TextStyle(
                        lineHeight = 36.ssp()
                    )
                )
            }
        }
    }
}

/**
 * Four rows of three keys in phone-keypad order. The bottom row holds the decimal point, zero, and
 * the empty string that the key loop treats as backspace.
 */
private val ChangeKeypadRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9"),
    listOf(".", "0", "")
)
