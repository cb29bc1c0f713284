/*
 * Holds one composable lambda that draws MemberCenterActionBar with sample actions and sdp(16)
 * padding.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal object ComposableSingletonsMemberCenterActionBar {
    val actionBar: @Composable () -> Unit =
        @Composable {
            // first() throws NoSuchElementException when members is empty.
            MemberCenterActionBar(
                actions = previewMemberCenterUiState.members.first().actionButtons,
                modifier = Modifier.padding(sdp(16))
            )
        }
}
