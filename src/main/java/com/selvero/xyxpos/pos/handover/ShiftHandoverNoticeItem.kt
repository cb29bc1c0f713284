/*
 * Renders a handover notice as a full-width pale orange card with an alert icon, one text block
 * and an optional outlined action button. The text block joins a medium-weight dark title, a grey
 * description and an orange highlight. Each text piece uses its string resource id when set, and
 * otherwise the plain string on the notice state. The one-argument overload forwards to the full
 * one with the action shown and a click handler that does nothing.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState

@Composable
fun ShiftHandoverNoticeItem(
    notice: ShiftHandoverNoticeUiState
) {
    // The button is shown but its handler is empty, so pressing it has no effect; callers that
    // need the click must use the three-argument overload.
    ShiftHandoverNoticeItem(
        notice = notice,
        showAction = true,
        onActionClick = {}
    )
}

@Composable
fun ShiftHandoverNoticeItem(
    notice: ShiftHandoverNoticeUiState,
    showAction: Boolean,
    onActionClick: () -> Unit
) {
    Surface(
        shape = shiftHandoverCardShape(),
        color = Color(0xFFFFF7ED)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.sdp, vertical = 15.sdp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_shift_handover_alert_vector),
                contentDescription = null,
                modifier = Modifier.size(32.sdp)
            )
            Spacer(modifier = Modifier.width(12.sdp))
            // A non-null resource id wins over the literal field; a null id uses the plain string
            // as is.
            val title = notice.titleResId?.let { stringResource(it) } ?: notice.title
            val description = notice.descriptionResId?.let { stringResource(it) } ?: notice.description
            // highlightArguments are spread as format arguments, so the resource's placeholders
            // are filled in list order.
            val highlight = notice.highlightTextResId
                ?.let { stringResource(it, *notice.highlightArguments.toTypedArray()) }
                ?: notice.highlightText
            // weight(1f) gives the text the row width left over after icon and button, so long
            // text wraps instead of pushing the button off the card.
            Text(
                modifier = Modifier.weight(1f),
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF101828),
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        append(title)
                    }
                    // Title, description and highlight are appended back to back with no
                    // separator, so any spacing has to be inside the strings; the description
                    // takes the base grey color set below.
                    append(description)
                    withStyle(SpanStyle(color = shiftHandoverOrangeColor)) {
                        append(highlight)
                    }
                },
                color = Color(0xFF4A5565),
                fontSize = 20.ssp
            )
            // The button appears only when showAction is true and a label exists from a resource
            // id or a non-blank actionText; a blank literal with no id hides it.
            if (showAction && (notice.actionTextResId != null || notice.actionText.isNotBlank())) {
                OutlineActionButton(
                    text = notice.actionTextResId?.let { stringResource(it) } ?: notice.actionText,
                    enabled = notice.actionEnabled,
                    onClick = onActionClick
                )
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 992, heightDp = 109)
@Composable
private fun ShiftHandoverNoticeItemPreview() {
    OrderSystemTheme {
        // Uses the one-argument overload, so the preview includes the action button.
        ShiftHandoverNoticeItem(
            notice = ShiftHandoverNoticeUiState(
                title = "查询成功！",
                description = "正在使用四川（抽检）手机，当班账号最早登录时间 ",
                highlightText = "2026-07-10 12:26:07",
                actionText = "立即交接班"
            )
        )
    }
}
