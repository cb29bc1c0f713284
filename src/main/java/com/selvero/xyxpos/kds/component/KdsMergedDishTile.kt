/*
 * Draws one tile for a dish merged in the KDS dish view, with the dish name, a count line and an
 * optional urge icon. The tile's colors come from its completion and priority state, and an orange
 * border marks it as selected. Every visual choice is read from a KdsMergedDishTileUiState, and
 * taps go back to the caller through onClick. A preview renders the first merged tile from sample
 * screen data.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

/**
 * Stateless tile: it only reads the given state and reports taps, so the caller must supply a new
 * state to change selection or completion.
 */
@Composable
fun KdsMergedDishTile(
    tile: KdsMergedDishTileUiState,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // A completed tile ignores its priority level and uses the completed background and disabled
    // text color, so priority only colors unfinished tiles.
    val backgroundColor = if (tile.completed) KdsDesignTokens.completedBackground else tile.priorityLevel.toHeaderBackgroundColor()
    val contentColor = if (tile.completed) KdsDesignTokens.disabledText else tile.priorityLevel.toHeaderContentColor()

    // Modifier order matters: the border is applied after the background so it draws on top of it,
    // and padding comes after clickable so the whole tile, padding included, responds to taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(100))
            .background(color = backgroundColor, shape = RoundedCornerShape(sdp(10)))
            .then(
                if (tile.selected) {
                    Modifier.border(
                        width = sdp(4),
                        color = KdsDesignTokens.selectedOrange,
                        shape = RoundedCornerShape(sdp(10))
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged when the tile is not selected.
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(sdp(10)),
        contentAlignment = Alignment.TopStart
    ) {
        // Leave room on the right for the urge icon
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(end = sdp(36)),
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
            horizontalAlignment = Alignment.Start
        ) {
            // The name shrinks from 32 down to 20 scaled sp to fit one line, and is cut with an
            // ellipsis only if it still overflows at the minimum size.
            CoreAutoSizeText(
                text = tile.dishName.resolve(),
                color = contentColor,
                maxFontSize = ssp(32),
                minFontSize = ssp(20),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(lineHeight = ssp(40))
            )
            // The count stays orange even on completed tiles; only the name and icon switch to the
            // disabled color.
            Text(
                text = tile.countText,
                color = KdsDesignTokens.selectedOrange,
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
                lineHeight = ssp(30)
            )
        }
        // The icon sits at the top end, inside the 36 sdp end padding kept free by the column, so
        // it never overlaps the 24 sdp wide text area.
        if (tile.urged) {
            Icon(
                painter = painterResource(R.drawable.ic_kds_notice),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(sdp(24)),
                tint = contentColor
            )
        }
    }
}

@Preview
@Composable
private fun KdsMergedDishTilePreview() {
    // The preview takes the first merged tile, and first() throws if this sample state has no
    // merged tiles.
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_PASS,
        selectedView = KdsViewTabType.DISH,
        selectedServiceFilter = KdsServiceFilterType.DINE_IN,
        selectedQuickFilter = KdsQuickFilterType.ALL
    )

    OrderSystemTheme {
        KdsMergedDishTile(
            tile = state.mergedTiles.first(),
            modifier = Modifier.padding(sdp(20))
        )
    }
}
