/*
 * Draws the right-hand panel of a member top-up screen. It holds an amount field, a gift/total
 * summary strip, an on-screen number pad, a confirm button and a print-receipt checkbox. The
 * caller owns all the state. Each pad key computes the next amount string through
 * applyRechargeInput or deleteLastRechargeDigit and hands it to onAmountChange. The caller is
 * expected to pass it back in as amountText. While isRecharging is true, the pad, the field and
 * the checkbox are disabled and the button label changes. The button's clickability comes only
 * from confirmEnabled. The gift and total texts are shown exactly as given, with no arithmetic
 * done here.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeKeyUiState

/**
 * Stateless: every shown value arrives as a parameter and every edit leaves through a callback.
 * Pad presses build on the amountText from the last composition, so if the caller does not feed
 * the new string back, each tap starts again from the old value.
 */
@Composable
fun MemberRechargeRightPanel(
    amountText: String,
    giftAmountText: String,
    totalReceivedText: String,
    printReceipt: Boolean,
    isRecharging: Boolean,
    confirmEnabled: Boolean,
    modifier: Modifier = Modifier,
    onAmountChange: (String) -> Unit,
    onPrintRechargeReceiptChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 40.sdp, vertical = 30.sdp),
    ) {
        // weight(1f) gives this scroll area all the height left over once the confirm button and
        // checkbox are measured. That keeps those two pinned at the bottom of the panel whatever
        // the pad's height.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // Keep the content at least this tall; shorter panels scroll instead of squeezing the pad.
            val scrollableHeight = maxHeight
            val minimumVisibleFramHeight = 500.sdp
            // Worked example: a maxHeight of 620.sdp gives a contentHeight of 620.sdp, which fills
            // exactly with no scrolling. A maxHeight of 420.sdp gives 500.sdp, so the inner column
            // overflows by 80.sdp and the verticalScroll parent lets that part scroll.
            val contentHeight = if (scrollableHeight > minimumVisibleFramHeight) {
                scrollableHeight
            } else {
                minimumVisibleFramHeight
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // This column needs a fixed height because the pad below uses weight(1f). Inside a
                // verticalScroll parent the height would otherwise be unbounded, leaving no finite
                // space for the weight to split.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(contentHeight)
                ) {
                    Text(
                        text = stringResource(R.string.pos_top_up_amount),
                        color = Color(0xFF19191C),
                        fontSize = 22.ssp,
                        fontWeight = FontWeight.Medium,
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 22.sdp)
                            .height(78.sdp)
                            .background(Color.White, CoreButtonTokens.pillShape)
                            .border(1.sdp, Color(0xFFE4E4E4), CoreButtonTokens.pillShape)
                            .padding(horizontal = 32.sdp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // readOnly is set, so the number pad below is the intended way to change
                        // the amount. The field still shares the same onAmountChange callback.
                        CoreManagedBasicTextField(
                            value = amountText,
                            onValueChange = onAmountChange,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isRecharging,
                            readOnly = true,
                            singleLine = true,
                            textStyle = TextStyle(
                                color = Color(0xFF19191C),
                                fontSize = 32.ssp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 48.ssp,
                            ),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The "0" hint is drawn only when amountText is empty or
                                    // whitespace. innerTextField then has nothing visible to draw,
                                    // so the hint and real text never overlap in this Box.
                                    if (amountText.isBlank()) {
                                        Text(
                                            text = "0",
                                            color = Color(0xFF19191C),
                                            fontSize = 32.ssp,
                                            lineHeight = 48.ssp,
                                        )
                                    }
                                    innerTextField()
                                }
                            },
                        )
                    }

                    // The two summary halves split the strip's width equally through weight. The
                    // second one is emphasized, which pushes its label and value to the right end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.sdp)
                            .height(62.sdp)
                            .background(Color(0xFFF6F6F6), RoundedCornerShape(10.sdp))
                            .padding(horizontal = 18.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MemberRechargeAmountSummary(
                            label = stringResource(R.string.pos_gift_amount),
                            value = giftAmountText,
                            modifier = Modifier.weight(1f),
                        )
                        MemberRechargeAmountSummary(
                            label = stringResource(R.string.pos_total_received),
                            value = totalReceivedText,
                            modifier = Modifier.weight(1f),
                            emphasized = true,
                        )
                    }

                    // The pad takes whatever height remains in the fixed-height column after the
                    // title, amount field and summary strip.
                    MemberRechargeNumberPad(
                        amountText = amountText,
                        isRecharging = isRecharging,
                        onAmountChange = onAmountChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(
                                start = 20.sdp,
                                top = 16.sdp,
                                end = 20.sdp,
                            ),
                    )
                }
            }
        }

        // The label switches to the recharging string while a top-up runs. Clickability, however,
        // follows confirmEnabled alone: if that stays true while isRecharging is true, the button
        // can still be pressed.
        MemberRechargeConfirmButton(
            text = stringResource(if (isRecharging) R.string.pos_recharging else R.string.pos_top_up),
            enabled = confirmEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.sdp),
            onClick = onConfirm,
        )
        MemberRechargePrintReceiptCheckbox(
            checked = printReceipt,
            enabled = !isRecharging,
            onCheckedChange = onPrintRechargeReceiptChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.sdp),
        )
    }
}

/**
 * Shows a label followed by its orange value on one line each. emphasized moves the pair to the
 * row's end and enlarges the value from 18 to 21 ssp.
 */
@Composable
private fun MemberRechargeAmountSummary(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = if (emphasized) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Color(0xFF19191C),
            fontSize = 20.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 6.sdp),
            color = Color(0xFFFF5C00),
            fontSize = if (emphasized) 21.ssp else 18.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * A 4-by-3 key grid. Each click turns the current amountText into the next string and passes it to
 * onAmountChange, and every key is disabled while isRecharging is true.
 */
@Composable
private fun MemberRechargeNumberPad(
    amountText: String,
    isRecharging: Boolean,
    onAmountChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val clearText = stringResource(R.string.pos_cash_float_clear)
    // The rows are rebuilt on every composition. The bottom row is clear (with its localized
    // label), 0, and delete. Delete's empty displayText is never drawn, because its button shows a
    // backspace icon instead.
    val rows = listOf(
        listOf("1", "2", "3").map { MemberRechargeKeyUiState(it) },
        listOf("4", "5", "6").map { MemberRechargeKeyUiState(it) },
        listOf("7", "8", "9").map { MemberRechargeKeyUiState(it) },
        listOf(
            MemberRechargeKeyUiState(displayText = clearText, isClear = true),
            MemberRechargeKeyUiState("0"),
            MemberRechargeKeyUiState(displayText = "", isDelete = true),
        ),
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.sdp),
    ) {
        // Each row takes weight(1f), so the four rows share the pad height equally once the three
        // 16.sdp gaps are taken out.
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    MemberRechargeKeyButton(
                        text = key.displayText,
                        enabled = !isRecharging,
                        isDelete = key.isDelete,
                        isClear = key.isClear,
                        modifier = Modifier
                            .weight(1f),
                        onClick = {
                            onAmountChange(
                                when {
                                    // Clear sends an empty string, and the amount field then shows
                                    // its "0" hint.
                                    key.isClear -> ""
                                    // Clear and delete are checked before the digit branch.
                                    // Delete's displayText is "", so applyRechargeInput would
                                    // reject it and leave the amount unchanged.
                                    key.isDelete -> deleteLastRechargeDigit(amountText)
                                    else -> applyRechargeInput(amountText, key.displayText)
                                }
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Clipping to the pill shape comes before clickable, so the press ripple stays inside the rounded
 * outline. The delete key gets a tinted background and an icon, while clear uses smaller text than
 * the digits.
 */
@Composable
private fun MemberRechargeKeyButton(
    text: String,
    enabled: Boolean,
    isDelete: Boolean,
    isClear: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(CoreButtonTokens.pillShape)
            .background(
                color =  if (isDelete) Color(0xFFFFEFEB) else Color(0xFFF8F9FD),
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isDelete) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = stringResource(R.string.pos_backspace),
                modifier = Modifier.size(30.sdp),
                tint = Color(0xFFFF5C00),
            )
        } else {
            Text(
                text = text,
                color = Color(0xFF1E2939),
                fontSize = if (isClear) 24.ssp else 36.ssp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = if (isClear) 32.ssp else 54.ssp,
            )
        }
    }
}

/**
 * toggleable sits on the whole row, so tapping the label also flips the box. Role.Checkbox gives
 * accessibility services the checkbox semantics, which is why the check icon has no description of
 * its own. Only the label text greys out when disabled. The box's colours follow checked alone.
 */
@Composable
private fun MemberRechargePrintReceiptCheckbox(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(44.sdp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(18.sdp)
                .background(
                    color = if (checked) Color(0xFFFF5C00) else Color.White,
                    shape = RoundedCornerShape(2.sdp),
                )
                .border(
                    width = 1.sdp,
                    color = if (checked) Color(0xFFFF5C00) else Color(0xFF767676),
                    shape = RoundedCornerShape(2.sdp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(15.sdp),
                    tint = Color.White,
                )
            }
        }
        Text(
            text = stringResource(R.string.pos_print_top_up_receipt),
            modifier = Modifier.padding(start = 10.sdp),
            color = if (enabled) Color(0xFF626A78) else Color(0xFFB8BDC6),
            fontSize = 20.ssp,
        )
    }
}

/**
 * The container colour, the text colour and clickability all follow the single enabled flag, so a
 * disabled button ignores taps and looks inactive.
 */
@Composable
private fun MemberRechargeConfirmButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(72.sdp)
            .clip(CoreButtonTokens.pillShape)
            .background(
                color = if (enabled) CoreButtonTokens.primaryContainer else CoreButtonTokens.disabledContainer,
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) CoreButtonTokens.primaryContent else CoreButtonTokens.disabledContent,
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Drops the last character, then runs the rest through the same CoreMoneyInput.filter used for
 * typing, with the same 10-digit integer limit. Example: "125" becomes filter("12"). On an empty
 * string, dropLast(1) returns "", so pressing delete on an empty amount is harmless.
 */
private fun deleteLastRechargeDigit(amountText: String): String {
    return CoreMoneyInput.filter(amountText.dropLast(1), maxIntegerDigits = 10)
}

/**
 * Appends one pad key to the amount and reruns the money filter, capped at 10 integer digits.
 * Example: "12" plus "3" becomes filter("123", 10).
 */
private fun applyRechargeInput(amountText: String, key: String): String {
    // Anything other than a single digit returns the amount unchanged. That covers the clear label
    // and delete's empty text.
    if (key.length != 1 || !key.first().isDigit()) return amountText
    // "0" followed by "0" would give "00", so it is refused here and the amount stays "0". Other
    // leading-zero cases, such as "0" followed by "5", are left to the filter.
    if (amountText == "0" && key == "0") return amountText
    return CoreMoneyInput.filter(amountText + key, maxIntegerDigits = 10)
}
