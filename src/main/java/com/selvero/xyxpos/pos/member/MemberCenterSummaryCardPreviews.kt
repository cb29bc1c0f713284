/*
 * Previews the summary card at 420 by 220 dp with 24 sdp padding, using the first preview member;
 * an empty member list makes first() throw.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp

@Preview(showBackground = true, widthDp = 420, heightDp = 220)
@Composable
private fun MemberCenterSummaryCardPreview() {
    MemberCenterSummaryCard(
        state = previewMemberCenterUiState.members.first(),
        modifier = Modifier.padding(24.sdp())
    )
}
