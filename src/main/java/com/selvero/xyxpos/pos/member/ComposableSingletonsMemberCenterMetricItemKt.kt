/*
 * Stores a composable lambda that draws one metric item built from two literal strings.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState

internal val memberCenterMetricItemPreviewContent: @Composable () -> Unit = @Composable {
    MemberCenterMetricItem(
      item = MemberCenterMetricItemUiState("当前可用积分：", "8800"),
      modifier = Modifier.padding(horizontal = 16.sdp(),
          vertical = 0.dp)
    )
  }
