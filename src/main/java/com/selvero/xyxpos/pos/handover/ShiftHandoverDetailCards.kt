package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

/**
 * Header card for the handover detail screen, showing the cashier badge, then the notice strip,
 * then the tab row, top to bottom. Scope is nullable, so a caller passing null explicitly sends
 * null to the badge instead of the SHIFT default.
 */
@Composable
fun ShiftHandoverDetailHeaderCard(
    settleUserName: String,
    periodText: String,
    count: Int? = null,
    labels: List<String> = emptyList(),
    notices: List<ShiftHandoverNoticeUiState>,
    tips: List<ShiftHandoverTextTipUiState>,
    selectedTab: ShiftHandoverDetailTab,
    scope: ShiftHandoverDetailScope? = ShiftHandoverDetailScope.SHIFT,
    onTabSelected: (ShiftHandoverDetailTab) -> Unit,
    enabled: Boolean = true,
    onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to this outer card. The inner column starts from a fresh
    // Modifier so outside padding never doubles inside.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 8.sdp(),
                    vertical = 8.sdp(),
                ),
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
        ) {
            ShiftHandoverCashierBadge(
                settleUserName = settleUserName,
                scope = scope,
                periodText = periodText,
                count = count,
                labels = labels,
            )
            // The enabled flag is not passed here, so notices stay clickable while the tab row is
            // disabled.
            ShiftHandoverNoticeStrip(
                notices = notices,
                tips = tips,
                onNoticeClick = onNoticeClick,
            )
            ShiftHandoverDetailTabRow(
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
                enabled = enabled,
            )
        }
    }
}
