/*
 * Draws an empty white box clipped to 10.sdp() rounded corners; its size and position come from
 * the caller's modifier.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * 页面首帧显示的右侧网格占位壳。
 */
@Composable
fun GoodsManageRightGridFirstFrameShell(modifier: Modifier = Modifier) {
    // Clip comes before background so the white fill stays inside the rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.sdp()))
            .background(Color.White)
    )
}
