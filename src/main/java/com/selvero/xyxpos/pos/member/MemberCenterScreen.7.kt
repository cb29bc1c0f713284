package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState

// Left panel content: the search bar, the loading, empty or member list states,
// and the add member button.

@Composable
private fun MemberCenterLeftPanelContent(
    searchQuery: String,
    uiState: MemberCenterUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onAddMemberClick: () -> Unit,
    isLoaded: Boolean,
    members: List<MemberCenterMemberCardUiState>,
    listState: LazyListState,
    cursor: Long?,
    onMemberClick: (MemberCenterMemberCardUiState) -> Unit,
    isLoadingMore: Boolean,
    isEndReached: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = sdp(10), vertical = sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
        horizontalAlignment = Alignment.Start
    ) {
        // A placeholder resource id, when present, wins over the plain placeholder text. The plain
        // text is used only when the id is null.
        MemberCenterSearchBar(
            query = searchQuery,
            placeholder = uiState.searchPlaceholderResId?.let { stringResource(it) }
                ?: uiState.searchPlaceholder,
            onQueryChange = onQueryChange,
            onSearch = onSearch,
        )
        // Weight 1f gives this box all height left between the search bar and the button, so the
        // button stays pinned at the bottom.
        Box(
            modifier = Modifier
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The order matters: the loading view is checked first, so an empty list before the
            // first load never shows the empty-search message. The list is shown only once loaded
            // and non-empty.
            when {
                !isLoaded -> {
                    CoreContentLoadingView(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = MemberCenterStyle.leftPanelColor
                    )
                }

                members.isEmpty() -> {
                    MemberCenterEmptyState(
                        text = uiState.emptySearchTextResId?.let { stringResource(it) }
                            ?: uiState.emptySearchText,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                else -> {
                    // The caller owns the list state, so the scroll position outlives this branch
                    // leaving composition during a reload.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(sdp(12))
                    ) {
                        memberListContent(
                            members = members,
                            isLoadingMore = isLoadingMore,
                            isEndReached = isEndReached,
                            cursor = cursor,
                            onMemberClick = onMemberClick,
                            searchQuery = searchQuery
                        )
                    }
                }

            }
        }
        Button(
            onClick = onAddMemberClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(sdp(58)),
            colors = ButtonDefaults.buttonColors(
                containerColor = MemberCenterStyle.brandOrange,
                contentColor = Color.White,
            ),
            contentPadding = CoreButtonDefaults.contentPadding(),
        ) {
            // The resource id takes precedence over the fallback button text, as for the
            // placeholder above.
            CoreActionButtonText(
                text = uiState.addMemberButtonTextResId?.let { stringResource(it) }
                    ?: uiState.addMemberButtonText,
                modifier = Modifier.padding(vertical = sdp(8)),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

private fun LazyListScope.memberListContent(
    members: List<MemberCenterMemberCardUiState>,
    isLoadingMore: Boolean,
    isEndReached: Boolean,
    cursor: Long?,
    onMemberClick: (MemberCenterMemberCardUiState) -> Unit,
    searchQuery: String,
) {
    // Items are keyed by member id, so ids must be unique in the list. Compose rejects duplicate
    // keys, and stable keys keep each card's state and the scroll position when a page is
    // appended.
    items(
        count = members.size,
        key = { index -> members[index].id },
        contentType = { "member_card" },
    ) { index ->
        memberCardItem(members, index, cursor, onMemberClick, searchQuery)
    }
    // Footer shows either the loading-more hint or the end-of-list hint
    if (isLoadingMore || isEndReached) {
        // The footer gets its own fixed key, so it keeps one identity while its text switches
        // between loading and end.
        item(key = "member_list_footer") {
            Text(
                text = if (isLoadingMore) {
                    stringResource(R.string.pos_member_list_loading)
                } else {
                    stringResource(R.string.pos_it_s_the_end)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = sdp(12)),
                color = MemberCenterStyle.captionTextColor,
                fontSize = ssp(18),
                textAlign = TextAlign.Center,
            )
        }
    }
}
