/*
 * Stores a composable lambda that draws the profile header card for the first sample member.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal val memberCenterProfileHeaderCardPreviewContent: @Composable () -> Unit = @Composable {
    MemberCenterProfileHeaderCard(
      state = previewMemberCenterUiState.members.first(),
      modifier = Modifier.padding(24.sdp())
    )
  }
