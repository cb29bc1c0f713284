/*
 * Renders one member as a selectable card in the open-desk dialog from a single
 * OpenDeskMemberUiState: an initial-letter avatar, the name with level and status badges, and
 * card-number and phone lines. Every shown string prefers its resource id when that id is
 * non-null, resolving it during composition with stringResource, and otherwise uses the plain text
 * field. The enabled and selected flags together set opacity, clickability and border colour. The
 * card holds no state of its own; the caller decides selection and only receives clicks.
 */
package com.selvero.xyxpos.pos.dialog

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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

/**
 * Stateless card; to change how it looks, the caller passes a new member value, and onClick only
 * reports the tap.
 */
@Composable
fun OpenDeskMemberCard(
    member: OpenDeskMemberUiState,
    onClick: () -> Unit
) {
    // The avatar takes the first character of this resolved name, so an empty name leaves the
    // circle blank.
    val name = member.nameResId?.let { stringResource(it) } ?: member.name
    // A disabled card is drawn at half opacity and gets no clickable modifier, because `then` adds
    // the empty Modifier, so onClick can never fire for it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 132.sdp)
            .alpha(if (member.enabled) 1f else 0.5f)
            .then(if (member.enabled) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(14.sdp),
        color = Color.White,
        border = BorderStroke(
            2.sdp,
            when {
                // Selected is checked first, so a card that is both selected and disabled still
                // shows the orange border. The transparent case keeps the same 2-unit border
                // width, so the size does not change when the state changes.
                member.selected -> Color(0xFFFF6900)
                !member.enabled -> Color(0xFFE5E7EB)
                else -> Color.Transparent
            }
        )
    ) {
        Row(
            modifier = Modifier.padding(20.sdp),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The circle is filled with the level colour at 18% alpha, and the letter uses the
            // same colour at full strength.
            Box(
                modifier = Modifier
                    .size(64.sdp)
                    .clip(CircleShape)
                    .background(member.levelColor.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = name.take(1),
                    fontSize = 24.ssp,
                    color = member.levelColor,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // weight(1f) gives this column all the width left after the avatar. SpaceBetween with
            // the minimum height spreads the header row and the two meta lines apart vertically.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 88.sdp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = name,
                        fontSize = 18.ssp,
                        color = Color(0xFF1E2939),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.width(10.sdp))
                    // The level badge passes its resource id so that the badge resolves it itself.
                    // The status badge below is resolved here instead and passes no id.
                    OpenDeskMemberBadge(text = member.level, color = member.levelColor, resId = member.levelResId)
                    Spacer(modifier = Modifier.width(10.sdp))
                    OpenDeskMemberBadge(
                        text = member.statusTextResId?.let { stringResource(it) } ?: member.statusText,
                        color = member.statusColor
                    )
                }
                OpenDeskMemberMetaLine(
                    label = member.codeLabelResId?.let { stringResource(it) } ?: member.codeLabel,
                    value = member.codeValue
                )
                OpenDeskMemberMetaLine(
                    label = member.phoneLabelResId?.let { stringResource(it) } ?: member.phoneLabel,
                    value = member.phoneValue
                )
            }
        }
    }
}

@Composable
private fun OpenDeskMemberBadge(text: String, color: Color, resId: Int? = null) {
    // When resId is present, text is ignored completely, even if it is non-empty.
    val resolvedText = if (resId != null) stringResource(resId) else text
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.sdp))
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 10.sdp, vertical = 3.sdp)
    ) {
        Text(
            text = resolvedText,
            fontSize = 14.sspAtLeast(8f),
            color = color,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Only the value is limited to one line with an ellipsis; the label is drawn in full in a lighter
 * grey.
 */
@Composable
private fun OpenDeskMemberMetaLine(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = 16.ssp,
            color = Color(0xFF98A2B3)
        )
        Spacer(modifier = Modifier.width(8.sdp))
        Text(
            text = value,
            fontSize = 16.ssp,
            color = Color(0xFF4A5565),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The preview shows the selected, enabled state with every resource id null, so each string comes
 * from the plain text fields.
 */
@Preview(showBackground = true)
@Composable
private fun OpenDeskMemberCardPreview() {
    OrderSystemTheme {
        OpenDeskMemberCard(
            member = OpenDeskMemberUiState(
                id = 1001L,
                name = "测试会员",
                level = "V5 备货",
                levelColor = Color(0xFF8B5CF6),
                selected = true,
                enabled = true,
                statusText = "赊货客户请提现",
                statusColor = Color(0xFFFFFFFF),
                codeLabel = "卡号:",
                codeValue = "1001",
                phoneLabel = "手机号:",
                phoneValue = "13900000000",
                levelResId = null,
                nameResId = null,
                statusTextResId = null,
                codeLabelResId = null,
                phoneLabelResId = null
            ),
            onClick = {}
        )
    }
}
