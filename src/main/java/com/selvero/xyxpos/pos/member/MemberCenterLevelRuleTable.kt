/*
 * Renders the membership level rules as a white, rounded, slightly raised card that fills the
 * available width. It shows one header row of localized column titles, then one row per rule in
 * list order. Both kinds of row are drawn by MemberCenterLevelRuleRow, and only the isSelected
 * flag tells the header apart.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterLevelRuleUiState

@Composable
fun MemberCenterLevelRuleTable(rules: List<MemberCenterLevelRuleUiState>, modifier: Modifier = Modifier) {

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape( 10.sdp()),
        color = Color.White,
        shadowElevation =  2.sdp()
        ) {
        // The Column starts from a fresh Modifier, so the caller's modifiers never reach the inner
        // layout.
        Column(modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(vertical = 8.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row made of the column titles
            MemberCenterLevelRuleRow(
                MemberCenterLevelRuleUiState(
                    stringResource(R.string.pos_level), stringResource(R.string.pos_member_price),
                    stringResource(R.string.pos_member_discount), stringResource(R.string.pos_upgrade_rewards),
                    stringResource(R.string.pos_bonus_points), stringResource(R.string.pos_member_day)
                ),
                isSelected = true
            )
            // Each data row passes false, so the header is the only row marked as selected.
            rules.forEach { MemberCenterLevelRuleRow(it, false) }
        }
    }
}

@Preview()
@Composable
private fun MemberCenterLevelRuleTablePreview() {
    OrderSystemTheme {
        MemberCenterLevelRuleTable(
            rules = listOf(
                MemberCenterLevelRuleUiState("Normal Members", "Free Registration", "", "", "", ""),
                MemberCenterLevelRuleUiState("Bronze SVIP", "6,000", "Discount", "1.0", "", ""),
                MemberCenterLevelRuleUiState("Silver SVIP", "11,000", "Discount", "1.0", "", ""),
                MemberCenterLevelRuleUiState("Golden SVIP", "50,000", "Discount", "1.0", "", "")
            )
        )
    }
}
