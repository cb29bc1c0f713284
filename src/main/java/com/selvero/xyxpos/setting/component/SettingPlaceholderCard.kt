/*
 * Draws a full-width white card with rounded corners and a 32.sdp inset, holding an empty-state
 * view that shows a title and description, with a themed preview using sample text.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView

@Composable
fun SettingPlaceholderCard(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its constraints apply before the fill, background and
    // padding steps; the background is set before the padding, so white fills the whole inset
    // area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.sdp))
            .padding(horizontal = 32.sdp, vertical = 32.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The minimum height of 220.sdp keeps the card from shrinking when the title and
        // description are short.
        CoreEmptyView(
            title = title,
            subtitle = description,
            imageSize = 110.sdp,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 220.sdp),
        )
    }
}

@Preview(name = "SettingPlaceholderCard")
@Composable
private fun SettingPlaceholderCardPreview() {
    // Wrapping in OrderSystemTheme renders the preview under the app theme.
    OrderSystemTheme {
        SettingPlaceholderCard(
            title = "这里还是一片空白",
            description = "您还没有营销活动，立即创建满减活动吸引客户到店消费",
        )
    }
}
