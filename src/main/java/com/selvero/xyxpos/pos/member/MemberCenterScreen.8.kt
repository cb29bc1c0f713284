package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterGuideUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState

// The right-hand panel: its surface, the guide shown when there is
// no member, and the member detail column with its list and action bar.
@Composable
fun MemberCenterRightPanel(
    guideState: MemberCenterGuideUiState,
    memberState: MemberCenterMemberDetailUiState?,
    tab: MemberCenterDetailTab,
    flag: Boolean,
    onTabSelected: (MemberCenterDetailTab) -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (MemberCenterActionButtonUiState, MemberCenterMemberDetailUiState?) -> Unit,
    enabled: Boolean = false,
    onAdd: () -> Unit = {},
    onOperation: (MemberOperationAction) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Remembered lambdas below read these holders at call time, so they reach the newest callbacks
    // and member state instead of those from the first composition.
    val currentMemberState by rememberUpdatedState(memberState)
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    val currentOnActionClick by rememberUpdatedState(onActionClick)
    val currentOnAdd by rememberUpdatedState(onAdd)
    val currentOnOperation by rememberUpdatedState(onOperation)
    // Stable callbacks that always forward to the latest lambdas and state
    val handleTabSelected = remember {
        { selected: MemberCenterDetailTab -> currentOnTabSelected(selected) }
    }
    // Reads the member state when clicked, not when remembered, so the action always gets the
    // currently shown member.
    val handleActionClick = remember {
        { action: MemberCenterActionButtonUiState -> currentOnActionClick(action, currentMemberState) }
    }
    val handleAdd = remember {
        { currentOnAdd() }
    }
    val handleOperation = remember {
        { action: MemberOperationAction -> currentOnOperation(action) }
    }
    Surface(
        modifier = modifier
            .fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp),
        color = MemberCenterStyle.rightPanelColor
    ) {
        if (memberState == null) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // 8% of the width, capped at 82.sdp; a 500-wide panel gets 40 on each side.
                val sidePadding = minOf(82.sdp, maxWidth * 0.08f)
                // 16% of the height, capped at 172.sdp, applied to both top and bottom; a 600-high
                // panel gets 96 each.
                val topPadding = minOf(172.sdp, maxHeight * 0.16f)
                MemberCenterGuidePanel(
                    state = guideState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = sidePadding, vertical = topPadding)
                )
            }
        } else {

            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the list only the height left after the action bar, so the bar
                // stays at the bottom while the list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(24.sdp, 24.sdp),
                    verticalArrangement = Arrangement.spacedBy(18.sdp)
                ) {
                    // memberState is non-null in this branch.
                    memberCenterRightPanelLazyList(
                        memberDetail = memberState,
                        tab = tab,
                        flag = flag,
                        onDismiss = onDismiss,
                        onTabSelected = handleTabSelected,
                        lazyListScope = this
                    )
                }
                // Placed after the list so it sits below it in the column.
                MemberCenterActionBar(
                    buttons = memberState.actionButtons,
                    enabled = enabled,
                    isDisabled = memberState.isDisabled,
                    onAdd = handleAdd,
                    onOperation = handleOperation,
                    onClick = handleActionClick
                )
            }


        }
    }
}
