/*
 * Stateless Compose building blocks for the shift handover screen: a label-value line, an icon tip
 * line, two sizes of selectable tab, a section title with a dot mark, and a pill footer button.
 * None of them holds state; selection, enabled state and click handling all come from the caller,
 * so a parent must recompose with new `selected` values to move the highlight. The shared shapes
 * and colors (`shiftHandoverOrangeColor`, `shiftHandoverPageBgColor` and the shape functions) keep
 * the items visually consistent. All sizes go through `sdp` and `ssp`, and the two previews render
 * the items for layout checks.
 */
package com.selvero.xyxpos.pos.handover

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

/**
 * 页面头部公共组件。
 *
 * 分类头、提示项、底部操作按钮等公共样式都放在这里。
 */
@Composable
fun ShiftHandoverDetailHeaderItem(
    label: String,
    @StringRes labelResId: Int? = null,
    value: String
) {
    // The resource id takes priority: `label` is shown only when `labelResId` is null, so a caller
    // passing both (as the preview does) sees the resource text.
    val resolvedLabel = labelResId?.let { stringResource(it) } ?: label
    Text(
        text = buildAnnotatedString {
            // Label and value are two spans of one Text with no separator between them, so any
            // colon or spacing must already be part of the label string.
            withStyle(SpanStyle(color = Color(0xFF4A5565), fontWeight = FontWeight.Medium)) {
                append(resolvedLabel)
            }
            withStyle(SpanStyle(color = Color(0xFF101828), fontWeight = FontWeight.Medium)) {
                append(value)
            }
        },
        fontSize = ssp(28),
        lineHeight = ssp(28),
    )
}

/**
 * 页面统一的提示项样式：图标 + 加粗标题 + 说明文字。
 */
@Composable
fun ShiftHandoverTipItem(
    tip: ShiftHandoverTextTipUiState,
) {
    // Each tip field follows the same rule as the header item: a non-null resource id overrides
    // the plain string.
    val tipTitle = tip.titleResId?.let { stringResource(it) } ?: tip.title
    val tipContent = tip.contentResId?.let { stringResource(it) } ?: tip.content
    val separator = stringResource(R.string.core_common_label_separator)
    Row(verticalAlignment = Alignment.Top) {
        Image(
            painter = painterResource(com.selvero.xyxpos.pos.R.drawable.ic_shift_handover_tip),
            contentDescription = null,
            modifier = Modifier
                .padding(top = sdp(2))
                .size(sdp(20))
        )
        Spacer(modifier = Modifier.width(sdp(12)))
        Text(
            text = buildAnnotatedString {
                // The separator is appended inside the bold span, so it takes the title's color
                // and weight rather than the body's.
                withStyle(SpanStyle(color = Color(0xFF101828), fontWeight = FontWeight.Medium)) {
                    append(tipTitle)
                    append(separator)
                }
                // The content sits outside any span, so it falls back to the Text's own color and
                // the default weight.
                append(tipContent)
            },
            color = Color(0xFF6A7282),
            fontSize = ssp(18),
            lineHeight = ssp(24),
        )
    }
}

/**
 * The preview passes both a literal label and a resource id; only the resource text appears,
 * because the id is non-null.
 */
@Preview(showBackground = true, widthDp = 900, heightDp = 180)
@Composable
private fun ShiftHandoverDetailHeaderItemPreview() {
    OrderSystemTheme {
        ShiftHandoverDetailHeaderItem(
            label = "本次交班范围",
            labelResId = R.string.feature_shift_handover_handover_scope_label,
            value = "最后一次交班结束时间后",
        )
    }
}

/**
 * 顶部一级分类项。
 */
@Composable
fun ShiftHandoverTopTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The top tab has a fixed 200 sdp width, and `clickable` sits on the Surface modifier, so the
    // whole tab area responds to taps. Selection changes only the text, not the background.
    Surface(
        modifier = Modifier
            .width(sdp(200))
            .heightIn(min = sdp(60))
            .clickable(onClick = onClick),
        shape = shiftHandoverCardShape(),
        color = shiftHandoverPageBgColor,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = sdp(9)),
            contentAlignment = Alignment.Center,
        ) {
            // Selected tabs switch both color and weight (SemiBold against Normal). The text is
            // limited to one line, with a font size range from 28 down to 16 ssp.
            CoreAutoSizeText(
                text = text,
                modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(12)),
                color = if (selected) shiftHandoverOrangeColor else Color(0xFF6A7282),
                maxFontSize = ssp(28),
                minFontSize = ssp(16),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * 二级分类项。
 */
@Composable
fun ShiftHandoverMiniTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Unlike the top tab, width here is only a minimum of 112 sdp, so the tab grows with its text,
    // and selection also changes the background color.
    Surface(
        modifier = Modifier
            .widthIn(min = sdp(112))
            .heightIn(min = sdp(60))
            .clickable(onClick = onClick),
        shape = shiftHandoverSmallCardShape(),
        color = if (selected) shiftHandoverLightOrangeColor else shiftHandoverPageBgColor,
    ) {
        // Padding is applied inside `fillMaxWidth`, so the 16 sdp horizontal inset is taken from
        // the tab's own width.
        CoreAutoSizeText(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(16), vertical = sdp(12)),
            color = if (selected) shiftHandoverOrangeColor else Color(0xFF6A7282),
            maxFontSize = ssp(24),
            minFontSize = ssp(16),
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * 内容块前的统一小标题。
 */
@Composable
fun ShiftHandoverSectionTitleItem(
    title: String,
    subtitle: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 16 sdp box holds two overlapping 12 sdp circles to form the title mark.
        Box(
            modifier = Modifier.size(sdp(16)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The first circle sits at the top-left corner, covering 0 to 12 sdp on both axes.
            Box(
                modifier = Modifier
                    .size(sdp(12))
                    .clip(CircleShape)
                    .background(shiftHandoverOrangeColor),
            )
            // Padding before size shifts this circle by 4 sdp, so it covers 4 to 16 sdp and fills
            // the box's bottom-right. Being drawn second, it lies over the first circle.
            Box(
                modifier = Modifier
                    .padding(start = sdp(4), top = sdp(4))
                    .size(sdp(12))
                    .clip(CircleShape)
                    .background(Color(0xFFFFB380)),
            )
        }
        Spacer(modifier = Modifier.width(sdp(12)))
        Text(
            text = title,
            color = Color(0xFF0A0A0A),
            fontSize = ssp(28),
            fontWeight = FontWeight.Medium,
        )
        // A null, empty or whitespace-only subtitle adds neither the spacer nor the text, so the
        // title does not end with a stray 10 sdp gap.
        subtitle?.takeIf { it.isNotBlank() }?.let {
            Spacer(modifier = Modifier.width(sdp(10)))
            Text(text = it, color = Color(0xFF6A7282), fontSize = ssp(20))
        }
    }
}

/**
 * 底部操作按钮。
 *
 * 选中时为橙底白字，否则为白底橙字；禁用时半透明且不可点击。
 */
@Composable
fun ShiftHandoverFooterButtonItem(
    text: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then the minimum height, alpha and click handling. When
    // disabled, the button is drawn at 0.56 alpha and `clickable(enabled = false)` ignores taps.
    // The default no-op `onClick` lets preview buttons omit a handler.
    Surface(
        modifier = modifier
            .heightIn(min = sdp(72))
            .alpha(if (enabled) 1f else 0.56f)
            .clickable(enabled = enabled, onClick = onClick),
        shape = shiftHandoverPillShape(),
        color = if (selected) shiftHandoverOrangeColor else Color.White,
        border = BorderStroke(sdp(1), shiftHandoverOrangeColor),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(12), vertical = sdp(14)),
            contentAlignment = Alignment.Center,
        ) {
            // Text color is the inverse of the Surface color: white on orange when selected,
            // orange on white otherwise. The 1 sdp orange border is present in both states.
            // `softWrap = false` keeps the label on a single line.
            CoreActionButtonText(
                text = text,
                color = if (selected) Color.White else shiftHandoverOrangeColor,
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
                softWrap = false,
            )
        }
    }
}

/**
 * Lays out one of each item in a row with 16 sdp gaps. The two footer buttons show the selected
 * and unselected styles side by side.
 */
@Preview(showBackground = true, widthDp = 1440, heightDp = 980)
@Composable
private fun ShiftHandoverHeaderItemsPreview() {
    OrderSystemTheme {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(16))) {
            Text(
                text = "切换交班日期",
                modifier = Modifier
                    .width(sdp(184))
                    .clip(shiftHandoverPillShape())
                    .background(Color.White)
                    .padding(sdp(18)),
                textAlign = TextAlign.Center,
                color = Color.Gray,
            )
            ShiftHandoverTopTabItem(
                text = "刷卡",
                selected = true,
                onClick = {},
            )
            ShiftHandoverMiniTabItem(
                text = "明细",
                selected = true,
                onClick = {},
            )
            ShiftHandoverSectionTitleItem(
                title = "支付方式汇总",
                subtitle = "刷卡",
            )
            ShiftHandoverFooterButtonItem(
                text = "上一条冲减明细",
                selected = true
            )
            ShiftHandoverFooterButtonItem(
                text = "打印",
                selected = false
            )
        }
    }
}
