/*
 * Stores a composable lambda that draws one member list item in its selected state from literal
 * values.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState

/**
 * onClick does nothing here.
 */
internal val memberCenterMemberListItemPreviewContent: @Composable () -> Unit = @Composable {
    MemberCenterMemberListItem(
      member = MemberCenterMemberCardUiState(1L, "王小明", "0001-2507-0003-000", "13800000000", "女"),
      selected = true,
      onClick = { }
    )
  }
