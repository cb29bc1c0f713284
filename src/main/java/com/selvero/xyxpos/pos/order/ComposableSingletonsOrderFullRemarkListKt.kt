/*
 * Stores a sample composable that fills a white Surface with OrderFullRemarkLazyColumn, passing a
 * remark string, layout parameters and a trailing lambda that adds two dish rows as lazy items.
 * The remark text and the rows share one column, with sdp(18) vertical content padding and sdp(12)
 * spacing between entries. Each row is a full-width Text on a tinted background.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

internal object ComposableSingletonsOrderFullRemarkListKt {
    val orderFullRemarkListPreview: @Composable (() -> Unit) = {
        Surface(color = Color.White) {
            // horizontalTextPadding uses the same sdp(24) as the horizontal padding on each dish
            // row below, so both are inset by the same amount.
            OrderFullRemarkLazyColumn(
                remarkText = "不要香菜，饮料先上",
                horizontalTextPadding = sdp(24),
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = sdp(18)),
                verticalArrangement = Arrangement.spacedBy(sdp(12)),
            ) {
                val dishNames = listOf("宫保鸡丁", "小炒肉")
                // Each dish name is its own key, so names must be distinct, because a lazy list
                // rejects duplicate keys. All rows share one contentType, so the list can reuse
                // their compositions. In the row modifier, background comes before padding, so the
                // tint covers the padded area; with at least sdp(72) height, a short name still
                // gets a full-height band.
                items(
                    items = dishNames,
                    key = { name -> name },
                    contentType = { "preview_order_dish" },
                ) { name ->
                    Text(
                        text = name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sdp(72))
                            .background(Color(0xFFF8F9FD))
                            .padding(horizontal = sdp(24), vertical = sdp(18)),
                        color = Color(0xFF19191C),
                        fontSize = ssp(22),
                    )
                }
            }
        }
    }
}
