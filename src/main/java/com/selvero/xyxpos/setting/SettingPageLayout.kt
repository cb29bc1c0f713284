package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Two-slot page of the setting screen. Landscape puts the navigation menu beside the content;
 * portrait, where the navigation is a horizontal list, puts it above. [contentContent] receives
 * the modifier that sizes the content area to the space left by the navigation.
 */
@Composable
internal fun SettingPageLayout(
    navigationContent: @Composable () -> Unit,
    contentContent: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (isPortraitWindow()) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                navigationContent()
            }
            contentContent(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        }
        return
    }
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
    ) {
        Box(modifier = Modifier.fillMaxHeight()) {
            navigationContent()
        }
        contentContent(
            Modifier
                .fillMaxHeight()
                .weight(1f)
        )
    }
}
