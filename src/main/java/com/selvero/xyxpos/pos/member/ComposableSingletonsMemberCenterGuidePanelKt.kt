/*
 * Stores a composable lambda that draws the guide panel from shared sample state.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal val memberCenterGuidePanelPreviewContent: @Composable () -> Unit = @Composable {
    // Changing previewMemberCenterUiState.guide changes what this lambda shows.
    MemberCenterGuidePanel(
      guide = previewMemberCenterUiState.guide,
      modifier = Modifier.padding(32.sdp())
    )
  }
