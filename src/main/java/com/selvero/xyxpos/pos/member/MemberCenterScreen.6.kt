package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import kotlinx.coroutines.flow.distinctUntilChanged

// The left panel of the member centre, which keeps the member list scroll position, loads
// more members near the end of the list, and draws the panel's surface.
// Members used here but declared elsewhere:
//   @Composable fun MemberCenterLeftPanelLambda1(keyword: String, uiState: MemberCenterUiState, onKeywordChange: (String) -> Unit, onCreate: () -> Unit, onRefresh: () -> Unit, enabled: Boolean, members: List<MemberCenterMemberCardUiState>, memberListScrollState: LazyListState, selectedMemberId: Long?, onMemberSelected: (Long) -> Unit, loading: Boolean, endReached: Boolean)
@Composable
private fun MemberCenterLeftPanel(
    keyword: String,
    uiState: MemberCenterUiState,
    members: List<MemberCenterMemberCardUiState>,
    selectedMemberId: Long?,
    onKeywordChange: (String) -> Unit,
    onCreate: () -> Unit,
    loading: Boolean,
    enabled: Boolean,
    endReached: Boolean,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onMemberSelected: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // One state is shared by the list and the load-more watcher.
    val memberListScrollState = rememberLazyListState()
    // Keying on size, loading and endReached restarts the watcher after each page or state change.
    // This lets the same end position trigger another load once new members arrive.
    CoreLaunchedEffect(memberListScrollState, members.size, loading, endReached) {
        // No watcher runs while a load is in flight or nothing remains, so onLoadMore is not
        // requested twice.
        if (members.isEmpty() || loading || endReached) return@CoreLaunchedEffect
        collectIsolated(
            snapshotFlow {
                // The check fires only once the final member is laid out. With 20 members,
                // lastIndex is 19, so loading starts when index 19 or later becomes visible. Null
                // means nothing is laid out, which never counts as near the end.
                val lastVisibleIndex = memberListScrollState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                lastVisibleIndex != null && lastVisibleIndex >= members.lastIndex
            }.distinctUntilChanged()
        ) { nearEnd ->
            if (nearEnd) onLoadMore()
        }
    }
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp()),
        color = MemberCenterStyle.leftPanelColor
    ) {
        MemberCenterLeftPanelLambda1(
            keyword = keyword,
            uiState = uiState,
            onKeywordChange = onKeywordChange,
            onCreate = onCreate,
            onRefresh = onRefresh,
            enabled = enabled,
            members = members,
            memberListScrollState = memberListScrollState,
            selectedMemberId = selectedMemberId,
            onMemberSelected = onMemberSelected,
            loading = loading,
            endReached = endReached
        )
    }
}
