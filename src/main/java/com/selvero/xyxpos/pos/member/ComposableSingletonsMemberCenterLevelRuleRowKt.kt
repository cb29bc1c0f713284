/*
 * Stores a composable lambda that draws one level rule row from fixed literal values, with the row
 * shown as selected.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberCenterLevelRuleUiState

internal val memberCenterLevelRuleRowPreviewContent: @Composable () -> Unit = @Composable {
    MemberCenterLevelRuleRow(
      levelRule = MemberCenterLevelRuleUiState("级别", "会员价", "会员折扣", "升级奖励", "积分加赠", "会员日"),
      isSelected = true,
      modifier = Modifier.padding(16.sdp())
    )
  }
