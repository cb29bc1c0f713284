/*
 * Shows the member center at a 1600 by 900 dp size in two previews. One renders the whole screen
 * composable. The other builds the left list panel and right detail panel directly in a Row, so
 * each panel can be checked on its own. Both read previewMemberCenterUiState, and its member list
 * must not be empty because first() throws on an empty list.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState

@Preview(showBackground = true, widthDp = 1600, heightDp = 900)
@Composable
private fun MemberCenterScreenPreview() {
    MemberCenterScreen(state = previewMemberCenterUiState)
}

/**
 * The left panel is fixed at 690 sdp and the right panel gets the remaining width through
 * weight(1f). Only the keyword callback changes anything. The detail pane is pinned to the BALANCE
 * tab with benefits collapsed.
 */
@Preview(showBackground = true, widthDp = 1600, heightDp = 900)
@Composable
private fun MemberCenterScreenContent() {
    // The keyword is held in local state so typing in interactive preview updates the field
    // through onKeywordChange, starting from "000".
    var state by remember { mutableStateOf("000") }
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(18.sdp()),
        verticalAlignment = Alignment.Top
    ) {
        // 左侧面板 
        MemberCenterLeftPanel(
            keyword = state,
            uiState = previewMemberCenterUiState,
            members = previewMemberCenterUiState.members.map {
                // Each card is built from a full member state. sexText takes the value of the
                // first contact whose type is SEX, or null when the member has none.
                MemberCenterMemberCardUiState(
                    id = it.id,
                    name = it.name,
                    memberCode = it.memberCode,
                    phone = it.phone,
                    sexText = it.contacts.firstOrNull { contact ->
                        contact.type == MemberCenterContactType.SEX
                    }?.value
                )
            },
            selectedMemberId = previewMemberCenterUiState.members.firstOrNull()?.id,
            onKeywordChange = { state = it },
            onCreate = {},
            loading = false,
            enabled = true,
            endReached = false,
            onLoadMore = {},
            onRefresh = {},
            onMemberSelected = {},
            modifier = Modifier.width(690.sdp())
        )
        // 右侧面板
        MemberCenterRightPanel(
            guideState = previewMemberCenterUiState.guide,
            memberState = previewMemberCenterUiState.members.first(),
            tab = MemberCenterDetailTab.BALANCE,
            isBenefitsExpanded = false,
            onTabSelected = {},
            onDismiss = {},
            onActionClick = { _, _ -> },
            modifier = Modifier.weight(1f)
        )
    }
}
