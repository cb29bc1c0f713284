/*
 * Holds one composable lambda that draws MemberCenterDetailTabBar with BALANCE selected and
 * sdp(24) padding.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab

internal object ComposableSingletonsMemberCenterDetailTabBar {
    val detailTabBar: @Composable () -> Unit =
        @Composable {
            // selectedTab is a constant and onTabSelected does nothing, so each recomposition
            // passes BALANCE again.
            MemberCenterDetailTabBar(
                selectedTab = MemberCenterDetailTab.BALANCE,
                onTabSelected = {},
                modifier = Modifier.padding(sdp(24))
            )
        }
}
