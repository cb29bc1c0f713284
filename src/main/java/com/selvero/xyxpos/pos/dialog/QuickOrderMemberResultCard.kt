/*
 * Renders one member search result as a tappable card, built entirely from an
 * OpenDeskMemberUiState. The public card lays out a circular initial avatar, a name row with a
 * level badge, and a row of two label/value pairs, handing the badge and the pairs to private
 * helpers. Every displayed string prefers its resource id when one is set and falls back to the
 * plain string otherwise. Disabled members are dimmed and ignore taps, while a selected member
 * gets a warm tinted background, a thicker accent border and a trailing check mark.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

@Composable
fun QuickOrderMemberResultCard(
    member: OpenDeskMemberUiState,
    onClick: () -> Unit,
) {
    val primary = Color(0xFFFF5C00)
    // The resolved name feeds both the avatar initial and the title, so the two always agree: a
    // set nameResId wins, otherwise member.name is used as is.
    val name = member.nameResId?.let { stringResource(it) } ?: member.name
    // A disabled card is still drawn, at half opacity, but gets no clickable modifier, so onClick
    // is never invoked for it; the empty Modifier passed to then adds nothing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(112))
            .alpha(if (member.enabled) 1f else 0.5f)
            .then(if (member.enabled) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(sdp(14)),
        color = if (member.selected) Color(0xFFFFF9F5) else Color.White,
        border = BorderStroke(
            if (member.selected) sdp(1.5f) else sdp(1),
            if (member.selected) primary else Color(0xFFE4E4E4),
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = sdp(18), vertical = sdp(16)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar uses the level colour at 14% alpha behind the full-strength colour,
            // matching the badge, which tints the same colour at 12%.
            Box(
                modifier = Modifier
                    .size(sdp(54))
                    .background(member.levelColor.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) gives the first character, or an empty string when the name is empty, so
                // a blank name leaves an empty circle instead of failing.
                Text(
                    text = name.take(1),
                    color = member.levelColor,
                    fontSize = ssp(21),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(sdp(14)))
            // Weight 1 makes this column take whatever width the avatar and the optional check
            // mark leave, so long text is cut off instead of pushing the check mark out of the
            // card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(10)),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the name is weighted, so the badge keeps its natural width and the name
                    // is the part that ellipsizes.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF191A1C),
                        fontSize = ssp(18),
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(sdp(8)))
                    QuickOrderMemberBadge(
                        text = member.level,
                        textId = member.levelResId,
                        color = member.levelColor,
                    )
                }
                // Both meta items carry weight 1, so they split the width left after the 12-unit
                // spacer equally; on 212 units of space each gets 100, whatever their text
                // lengths.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    QuickOrderMemberMeta(
                        label = member.phoneLabelResId?.let { stringResource(it) } ?: member.phoneLabel,
                        value = member.phoneValue,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(sdp(12)))
                    QuickOrderMemberMeta(
                        label = member.codeLabelResId?.let { stringResource(it) } ?: member.codeLabel,
                        value = member.codeValue,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The spacer sits inside the condition, so an unselected card has no empty gap at its
            // trailing edge.
            if (member.selected) {
                Spacer(Modifier.width(sdp(12)))
                Box(
                    modifier = Modifier
                        .size(sdp(28))
                        .background(primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(sdp(18)),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Draws a pill in the given colour at 12% alpha, showing textId's string when set and text
 * otherwise, on one ellipsized line.
 */
@Composable
private fun QuickOrderMemberBadge(
    text: String,
    @StringRes textId: Int? = null,
    color: Color,
) {
    Surface(
        shape = CircleShape,
        color = color.copy(alpha = 0.12f),
    ) {
        Text(
            text = textId?.let { stringResource(it) } ?: text,
            modifier = Modifier.padding(horizontal = sdp(9), vertical = sdp(3)),
            color = color,
            fontSize = ssp(13),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Shows a grey label at its natural width, then a value weighted to fill the rest of the row and
 * cut with an ellipsis when it is too long.
 */
@Composable
private fun QuickOrderMemberMeta(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color(0xFF9EA3AE), fontSize = ssp(13), maxLines = 1)
        Spacer(Modifier.width(sdp(5)))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF6C7278),
            fontSize = ssp(14),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Shows the selected state on a fixed 800 by 120 canvas, so the accent border, tint and check mark
 * can be checked without running the app.
 */
@Preview(name = "Quick order member result card", widthDp = 800, heightDp = 120, showBackground = true)
@Composable
private fun QuickOrderMemberResultCardPreview() {
    OrderSystemTheme {
        QuickOrderMemberResultCard(
            member = OpenDeskMemberUiState(
                id = 1,
                name = "Test Member",
                level = "Lv3 老客",
                levelColor = Color(0xFFFF5C00),
                phoneLabel = "电话",
                phoneValue = "135****0000",
                codeLabel = "会员码",
                codeValue = "M000001",
                statusText = "",
                statusColor = Color(0xFF16A366),
                selected = true,
            ),
            onClick = {},
        )
    }
}
