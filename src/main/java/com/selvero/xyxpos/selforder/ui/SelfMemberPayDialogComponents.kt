/*
 * Builds the Compose pieces of a member balance-payment dialog. SelfMemberPayDialogFrame draws a
 * dimmed full-screen backdrop with a centred white card, then shows the member's initial, a
 * "balance payment: amount" title and the caller's content lambda in one scrollable column. The
 * other public composables (detail panel, rows, divider, action button, insufficient-balance tip)
 * take no frame state and can be placed inside that content slot. SelfMemberPayBalanceRow keeps
 * its own show/hide flag, and that flag resets whenever its syncKey changes. All sizes go through
 * the sdp/ssp scaling helpers.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.selforder.R

@Composable
fun SelfMemberPayDialogFrame(
    memberName: String,
    amountText: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The window's available height is read here only to cap the card's height further down.
    val windowMetrics = LocalComposeWindowMetrics.current
    val dialogMaxHeight = windowMetrics.availableHeight

    // The translucent black backdrop covers the whole window, and a tap anywhere on it calls
    // onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .width(366.sdp())
                .wrapContentHeight()
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(9.sdp()),
            color = Color.White,
            shadowElevation = 6.sdp()
        ) {
            // The Box lets the close button overlay the column's top-right corner instead of
            // taking a row of its own.
            Box(contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier
                        .then(
                            if (dialogMaxHeight > 0.dp) {
                                Modifier.heightIn(max = dialogMaxHeight - 24.sdp())
                            } else {
                                Modifier
                            }
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = 26.sdp(),
                            top = 34.sdp(),
                            end = 26.sdp(),
                            bottom = 26.sdp()
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    SelfMemberPayAvatar(memberName = memberName)
                    Spacer(modifier = Modifier.height(17.sdp()))
                    SelfMemberPayTitle(amountText = amountText)
                    // Caller content runs in this ColumnScope right after the title with no
                    // spacer, so each piece adds its own top padding: the panel adds 13 and the
                    // button adds 17.
                    content()
                }
                // The button is declared after the Column, so it is drawn on top of any content
                // scrolled beneath it.
                CoreDialogCloseButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.sdp())
                )
            }
        }
    }
}

@Composable
private fun SelfMemberPayAvatar(memberName: String) {
    Box(
        modifier = Modifier
            .size(43.sdp())
            .clip(CircleShape)
            .background(Color(0xFFFFF4EC))
            .border(2.sdp(), Color(0x33FF5C00), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = memberName.trim().take(1).ifBlank { "M" },
            color = Color(0xFF0A0A0A),
            fontSize = 16.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun SelfMemberPayTitle(amountText: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(id = R.string.self_balance_payment),
            color = Color(0xFF0A0A0A),
            fontSize = 16.ssp()
        )
        // The separator string comes from the core resources and sits between the label and the
        // amount.
        Text(
            text = stringResource(id = CoreR.string.core_common_label_separator),
            color = Color(0xFF0A0A0A),
            fontSize = 16.ssp()
        )
        CoreMoneyText(
            text = amountText,
            color = Color(0xFFFF5C00),
            fontSize = 16.ssp(),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun SelfMemberPayDetailPanel(
    content: @Composable ColumnScope.() -> Unit
) {
    // The first padding lies outside the grey background and gives a 13-sdp gap above the panel.
    // The second padding lies inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.sdp())
            .background(Color(0xFFF9FAFB), RoundedCornerShape(8.sdp()))
            .padding(17.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
fun SelfMemberPayDetailRow(
    label: String,
    value: String,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            color = Color(0xFF4A5565),
            fontSize = 10.ssp()
        )
        Spacer(modifier = Modifier.width(12.sdp()))
        // weight(1f) gives the value all the width the label and trailing slot leave over. A long
        // value is cut with an ellipsis on one line rather than pushing the trailing icon off the
        // row.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF0A0A0A),
            fontSize = 10.ssp(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        trailing?.invoke()
    }
}

@Composable
fun SelfMemberPayBalanceRow(
    balanceText: String,
    syncKey: Long
) {
    // rememberSaveable keeps the flag across recreation. Because it is keyed by syncKey, a new
    // syncKey starts the row hidden again.
    var visible by rememberSaveable(syncKey) { mutableStateOf(false) }
    // A blank balance shows "--" and gets no toggle button. Any other balance shows "****" until
    // the user reveals it.
    val hasValue = balanceText.isNotBlank()
    SelfMemberPayDetailRow(
        label = stringResource(id = R.string.self_account_balance),
        value = if (!hasValue) {
            "--"
        } else {
            if (visible) balanceText else "****"
        },
        trailing = if (!hasValue) {
            null
        } else {
            {
                IconButton(
                    onClick = { visible = !visible },
                    modifier = Modifier.size(28.sdp())
                ) {
                    Icon(
                        imageVector = if (visible) {
                            Icons.Outlined.VisibilityOff
                        } else {
                            Icons.Outlined.Visibility
                        },
                        contentDescription = stringResource(
                            id = if (visible) {
                                R.string.self_hide_account_balance
                            } else {
                                R.string.self_show_account_balance
                            }
                        ),
                        modifier = Modifier.size(16.sdp())
                    )
                }
            }
        }
    )
}

@Composable
fun SelfMemberPayDetailDivider() {
    // The vertical padding comes before height and background, so the 1-sdp grey line gets 13 sdp
    // of empty space above and below it.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 13.sdp())
            .height(1.sdp())
            .background(Color(0xFFE5E7EB))
    )
}

@Composable
fun SelfMemberPayActionButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A selected button is solid orange with white text and no border. An unselected one is white
    // with a 2-sdp orange border and orange text.
    val backgroundColor = if (selected) Color(0xFFFF5C00) else Color.White
    val borderColor = if (selected) Color.Transparent else Color(0xFFFF5C00)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 17.sdp())
            .heightIn(min = 44.sdpAtLeast(44f))
            .clip(RoundedCornerShape(999.sdp()))
            .background(backgroundColor)
                .border(
                    width = if (selected) 0.sdp() else 2.sdp(),
                    color = borderColor,
                    shape = RoundedCornerShape(999.sdp())
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 16.sdp(), vertical = 10.sdp()),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = text,
                color = if (selected) Color.White else Color(0xFFFF5C00),
                fontSize = 11.ssp(),
                fontWeight = FontWeight.SemiBold
            )
        }
}

@Composable
fun SelfMemberPayInsufficientTip() {
    // The tip has no inputs; the caller decides when to show it, for example below the detail
    // panel when the balance is too low.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.sdp())
            .background(Color(0xFFFEF2F2), RoundedCornerShape(5.sdp()))
            .border(1.sdp(), Color(0xFFFFC9C9), RoundedCornerShape(5.sdp()))
            .padding(9.sdp()),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(id = R.string.self_insufficient_balance_to_complete_payment),
            color = Color(0xFFE7000B),
            fontSize = 9.sspAtLeast(11f)
        )
    }
}
