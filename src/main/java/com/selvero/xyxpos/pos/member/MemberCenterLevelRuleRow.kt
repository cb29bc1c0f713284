/*
 * Draws one row of a member level rule table as six fixed-width text cells taken from a
 * MemberCenterLevelRuleUiState. A single isSelected flag switches the row background, text colour
 * and font weight together. Every cell uses the same horizontal padding and font size, so columns
 * stay aligned across rows. The preview stacks the first and last rule of the first preview
 * member, one selected and one not.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberCenterLevelRuleUiState

@Composable
fun MemberCenterLevelRuleRow(
    levelRule: MemberCenterLevelRuleUiState,
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // Selected rows use the style's body colour. Unselected rows use black with an alpha byte of
    // 0xCC, about 80% opacity.
    val bodyTextColor = if (isSelected) {
        MemberCenterStyle.bodyTextColor
    } else {
        Color(0xCC000000)
    }
    val bodyFontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal

    // The caller's modifier comes first, so its settings wrap the whole row. Background is applied
    // before padding, so the grey or white fill also covers the 16.sdp vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFFF8F8F8) else Color.White)
            .padding(vertical = 16.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first column is 164.sdp and the other five are 200.sdp each, so the cells span
        // 1164.sdp. Any extra row width stays empty on the right because of Arrangement.Start.
        MemberCenterLevelRuleCell(
            text = levelRule.level,
            width = 164.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
        MemberCenterLevelRuleCell(
            text = levelRule.memberPrice,
            width = 200.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
        MemberCenterLevelRuleCell(
            text = levelRule.discount,
            width = 200.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
        MemberCenterLevelRuleCell(
            text = levelRule.upgradeReward,
            width = 200.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
        MemberCenterLevelRuleCell(
            text = levelRule.pointBoost,
            width = 200.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
        MemberCenterLevelRuleCell(
            text = levelRule.memberDay,
            width = 200.sdp(),
            color = bodyTextColor,
            fontWeight = bodyFontWeight
        )
    }
}

/**
 * Width is set before the horizontal padding, so the padding eats into the cell. For example, a
 * 200.sdp cell leaves 152.sdp for text after 24.sdp on each side. Longer text wraps within that
 * width.
 */
@Composable
private fun MemberCenterLevelRuleCell(
    text: String,
    width: Dp,
    color: Color,
    fontWeight: FontWeight
) {
    Text(
        text = text,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 24.sdp()),
        color = color,
        fontSize = 20.ssp(),
        fontWeight = fontWeight
    )
}

@Preview(showBackground = true, widthDp = 1200)
@Composable
private fun MemberCenterLevelRuleRowPreview() {
    OrderSystemTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.sdp())
        ) {
            // first() and last() throw on empty lists, so the preview only renders if the preview
            // state has at least one member with at least one level rule.
            MemberCenterLevelRuleRow(
                levelRule = previewMemberCenterUiState.members.first().levelRules.first(),
                isSelected = true
            )
            MemberCenterLevelRuleRow(
                levelRule = previewMemberCenterUiState.members.first().levelRules.last(),
                isSelected = false
            )
        }
    }
}
