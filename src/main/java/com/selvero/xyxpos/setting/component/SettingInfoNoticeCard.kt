/*
 * Renders a settings notice as a bordered card with a header row (icon plus the notice title)
 * above an indented column holding one text row per entry in the notice's lines. Each row goes
 * through a private helper that bolds the leading label, and a preview shows the card filled with
 * sample data.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState

/**
 * The card fills the width its caller's modifier allows, and its height follows from the number of
 * lines.
 */
@Composable
fun SettingInfoNoticeCard(
    notice: SettingInfoNoticeUiState,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF8FAFC),
        border = BorderStroke(1.sdp(), Color(0xFFE2E8F0)),
        shadowElevation = 1.sdp(),
    ) {
        Column(
            modifier = Modifier.padding(32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            ) {
                // An Unspecified tint makes the icon draw in the drawable's own colors instead of
                // the theme's content color.
                Icon(
                    painter = painterResource(R.drawable.setting_customer_display_info),
                    contentDescription = null,
                    modifier = Modifier.size(32.sdp()),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                )
                Text(
                    text = notice.title,
                    color = Color(0xFF475569),
                    fontSize = 24.ssp(),
                    lineHeight = 36.ssp(),
                    fontWeight = FontWeight.Medium,
                )
            }

            // The start padding of 44 equals the 32 icon width plus the 12 row gap, so the lines
            // begin directly under the title text rather than under the icon.
            Column(
                modifier = Modifier.padding(start = 44.sdp()),
                verticalArrangement = Arrangement.spacedBy(12.sdp()),
            ) {
                // If lines is empty, the column stays empty and only the header row is shown.
                notice.lines.forEach { line ->
                    SettingInfoNoticeLine(line)
                }
            }
        }
    }
}

@Composable
private fun SettingInfoNoticeLine(
    line: String,
) {
    // Keying remember on line means the styled string is rebuilt only when that line's text
    // changes, not on every recomposition.
    val content = remember(line) {
        buildAnnotatedString {
            // Bold the label up to and including the first colon (full-width or ASCII).
            val splitIndex = sequenceOf(line.indexOf('：'), line.indexOf(':'))
                .filter { it >= 0 }
                .minOrNull()
            // With no colon of either kind, the whole line is appended with no bold span.
            if (splitIndex == null) {
                append(line)
            } else {
                withStyle(
                    SpanStyle(
                        color = Color(0xFF475569),
                        fontWeight = FontWeight.Bold,
                    ),
                ) {
                    // The end index is splitIndex + 1, so the colon stays inside the bold span.
                    // For example, "Mode: auto" gives splitIndex 4, which bolds "Mode:" and leaves
                    // " auto" plain.
                    append(line.substring(0, splitIndex + 1))
                }
                // If the colon is the last character, this appends an empty string.
                append(line.substring(splitIndex + 1))
            }
        }
    }
    // The gray set here applies to the unlabelled text, while the span above overrides it with a
    // darker color for the label.
    Text(
        text = content,
        color = Color(0xFF64748B),
        fontSize = 20.ssp(),
        lineHeight = 36.ssp(),
    )
}

@Preview(showBackground = true, widthDp = 640, heightDp = 500)
@Composable
private fun SettingInfoNoticeCardPreview() {
    OrderSystemTheme {
        SettingInfoNoticeCard(
            notice = SettingInfoNoticeUiState(
                title = "信息提示：",
                lines = listOf(
                    "1.第三方插件需要AI芯片才能使用，非AI芯片",
                    "SDK版本：0.0.10mini",
                    "2.AI芯片查看更新：默认禁用。若未显示请切换非AI芯片。",
                    "3.插件使用：无法修改，需要在小打小闹里使用，仅供测试使用。如需拓展插件SDK功能，需要提供业务围绕客户屏，不得远离它。",
                ),
            ),
        )
    }
}
