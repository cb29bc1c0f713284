package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed as gridItemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

@Composable
private fun OpenDeskMemberListPanel(
    modifier: Modifier = Modifier,
    list: List<OpenDeskMemberUiState>,
    onSelect: (OpenDeskMemberUiState) -> Unit,
) {
    // An empty list shows the empty-state view in place of the list, filling the same area.
    if (list.isEmpty()) {
        CoreEmptyView(
            modifier = modifier.fillMaxSize(),
            title = stringResource(R.string.pos_no_members_yet),
            desc = stringResource(R.string.pos_there_are_currently_no_members_to_choose_from),
        )
    } else {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
        ) {
            // Lazy list keys must be unique in the list. Members without an id fall back to code,
            // phone and name, so two id-less members sharing all three would get the same key.
            itemsIndexed(
                items = list,
                key = { _, member ->
                    member.id?.let { "member:$it" }
                        ?: "member:${member.codeValue}:${member.phoneValue}:${member.name}"
                },
            ) { _, member ->
                OpenDeskMemberListItem(
                    member = member,
                    onSelect = onSelect,
                )
            }
        }
    }
}

@Composable
private fun OpenDeskStaffListPanel(
    modifier: Modifier = Modifier,
    list: List<OpenDeskStaffUiState>,
    onSelect: (OpenDeskStaffUiState) -> Unit,
) {
    if (list.isEmpty()) {
        CoreEmptyView(
            modifier = Modifier.fillMaxSize(),
            title = stringResource(R.string.pos_no_waiter_yet),
            desc = stringResource(R.string.pos_there_are_currently_no_waiters_to_choose_from),
        )
    } else {
        // Staff are laid out two per row, with the same 16.sdp spacing both ways.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
            horizontalArrangement = Arrangement.spacedBy(16.sdp),
        ) {
            // Staff without an id are keyed by name, role and avatar text, so those three must
            // differ between id-less entries.
            gridItemsIndexed(
                items = list,
                key = { _, staff ->
                    staff.id?.let { "staff:$it" }
                        ?: "staff:${staff.name}:${staff.role}:${staff.avatarText}"
                },
            ) { _, staff ->
                OpenDeskStaffListItem(
                    staff = staff,
                    onSelect = onSelect,
                )
            }
        }
    }
}
