/*
 * Renders one member-center metric row in Compose, with a label and an optional value on the left
 * and a right arrow when the row can be tapped. Tap handling and the arrow both need
 * item.clickable to be true and onClick to be non-null, so either one alone gives a static row.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState

/**
 * 会员中心通用指标行。
 *
 * 左侧显示标签与数值，可点击时右侧显示箭头图标。
 */
@Composable
fun MemberCenterMetricItem(
    item: MemberCenterMetricItemUiState,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // 形如 “1.” 的序号标签使用强调的颜色与字重。
    val strongLabel = item.label.matches(Regex("""\d+\."""))
    // The clickable modifier is chained before the padding, so the vertical padding lies inside
    // the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (item.clickable && onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = sdp(12)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the remaining width to the label and value group, which keeps the arrow
        // at the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // labelResId takes precedence over label. strongLabel is tested on item.label, not on
            // the resolved text, so "1." or "12." gets strong styling but "1" does not.
            Text(
                text = item.labelResId?.let { stringResource(it) } ?: item.label,
                color = if (strongLabel) MemberCenterStyle.bodyTextColor else MemberCenterStyle.hintTextColor,
                fontSize = ssp(20),
                fontWeight = if (strongLabel) FontWeight.Medium else FontWeight.Normal
            )
            // The blank check reads item.value even when valueResId is set, so a value resource
            // only shows if value is non-blank.
            if (item.value.isNotBlank()) {
                Text(
                    text = item.valueResId?.let { stringResource(it) } ?: item.value,
                    color = item.valueColor,
                    fontSize = ssp(20),
                    fontWeight = if (strongLabel) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
        // This is the same condition as the clickable modifier, so the arrow appears only when
        // taps are handled.
        if (item.clickable && onClick != null) {
            Box(contentAlignment = Alignment.Center) {
                // The icon has a null contentDescription, so accessibility services treat it as
                // decorative.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFB7BCC5),
                    modifier = Modifier.size(sdp(24))
                )
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 480)
@Composable
private fun MemberCenterMetricItemPreview() {
    OrderSystemTheme {
        // The label is empty but labelResId is set, so the resource text is shown with normal
        // weight, since "" does not match the pattern.
        MemberCenterMetricItem(
            item = MemberCenterMetricItemUiState(label = "", labelResId = R.string.member_center_first_level, value = "6"),
            onClick = {}
        )
    }
}
