/*
 * Stores a composable lambda that draws the level rule table of the first sample member.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal val memberCenterLevelRuleTablePreviewContent: @Composable () -> Unit = @Composable {
    MemberCenterLevelRuleTable(
      rules = previewMemberCenterUiState.members.first().levelRules,
      modifier = Modifier.padding(16.sdp())
    )
  }
