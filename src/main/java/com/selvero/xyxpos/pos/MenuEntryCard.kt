/*
 * Renders one menu entry as a rounded square artwork tile with a centred label beneath it. The
 * card style and the entry's action decide which icon resource is used, whether a preloaded raster
 * from the caller's bitmap map replaces the vector icon, and which background the tile gets. The
 * tile then shows a tinted vector icon, a full-size raster illustration, or hands the raster to
 * MenuCardRasterArtwork. Width follows window orientation, and a click handler is attached only
 * when one is supplied.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

/**
 * The bitmaps map is keyed by drawable resource id. When a key is missing, the lookup returns null
 * and the tile falls back to drawing a vector icon, so an empty map always gives vector artwork.
 */
@Composable
fun MenuEntryCardContent(
    state: MenuEntryUiState,
    style: AppMenuCardStyle,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    bitmaps: Map<Int, ImageBitmap> = emptyMap(),
) {
    val label = stringResource(state.labelResId)
    val useDefaultStyle = style == AppMenuCardStyle.DEFAULT
    // With WHITE or GRADIENT, DeviceManagement always uses the monitor drawable. With DEFAULT, and
    // for every other action, the entry's own iconRes is kept.
    val iconRes = if (state.action == com.selvero.xyxpos.pos.bean.menu.MenuEntryAction.DeviceManagement && !useDefaultStyle) {
        com.selvero.xyxpos.corebase.R.drawable.core_dms_monitor
    } else {
        state.iconRes
    }
    // GRADIENT never uses a raster. For other styles a raster is used only if the map holds the
    // resolved iconRes.
    val deviceManagementRasterBitmap = if (style != AppMenuCardStyle.GRADIENT) bitmaps[iconRes] else null
    // True only for DeviceManagement in DEFAULT style with a raster present. This case draws no
    // gradient background and shows the bitmap at full tile size.
    val useIllustratedDeviceManagementCard = state.action ==
        com.selvero.xyxpos.pos.bean.menu.MenuEntryAction.DeviceManagement && useDefaultStyle && deviceManagementRasterBitmap != null
    // May be null. It is only passed on as storeLogo to MenuCardRasterArtwork.
    val settingsIconBitmap = bitmaps[R.drawable.menu_settings]
    val cardCornerRadius = sdp(38.88f)
    val cardShape: Shape = RoundedCornerShape(cardCornerRadius)
    val artworkBackground = when (style) {
        AppMenuCardStyle.DEFAULT -> {
            // The illustrated card gets no background modifier, so nothing is drawn behind its
            // bitmap.
            if (useIllustratedDeviceManagementCard) Modifier else Modifier.drawWithCache {
                val center = Offset(size.width * 0.5f, size.height * 0.5f)
                // 渐变方向的单位向量，用于构造笔刷的起点和终点。
                val direction = Offset(x = -0.39479f, y = -0.918771f)
                // Half the box's extent projected onto the direction, so start and end sit on the
                // box edges along that axis. For a 100×100 box, travel is (39.479 + 91.8771) × 0.5
                // ≈ 65.68. The gradient then runs from about (75.9, 110.3) to (24.1, −10.3), that
                // is, from lower right to upper left.
                val travel = (size.width * -direction.x + size.height * -direction.y) * 0.5f
                // Below 0.31814 the first colour is solid, and above 0.84972 the second is. Both
                // colours carry 0x66 alpha.
                val brush = Brush.linearGradient(
                    colorStops = arrayOf(0.31814f to Color(0x661C1B1B), 0.84972f to Color(0x66E4862E)),
                    start = Offset(center.x - direction.x * travel, center.y - direction.y * travel),
                    end = Offset(center.x + direction.x * travel, center.y + direction.y * travel),
                )
                // drawWithCache rebuilds the brush only when the size changes. onDrawBehind paints
                // it under the icon content.
                onDrawBehind {
                    drawRect(brush)
                }
            }
        }
        AppMenuCardStyle.WHITE -> Modifier.background(Color.White)
        AppMenuCardStyle.GRADIENT -> Modifier.drawWithCache {
            val center = Offset(size.width * 0.5f, size.height * 0.5f)
            // This direction points toward the lower right. Both components are positive, so
            // travel needs no sign flip, unlike the DEFAULT case.
            val direction = Offset(x = 0.897086f, y = 0.441856f)
            val travel = (size.width * direction.x + size.height * direction.y) * 0.5f
            val brush = Brush.linearGradient(
                colors = listOf(Color(state.gradientStart), Color(state.gradientEnd)),
                start = Offset(center.x - direction.x * travel, center.y - direction.y * travel),
                end = Offset(center.x + direction.x * travel, center.y + direction.y * travel),
            )
            onDrawBehind {
                drawRect(brush)
            }
        }
    }
    val isPortraitWindow = isPortraitWindow()

    Column(
        modifier = modifier
            .then(
                if (isPortraitWindow) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.width(sdp(256))
                },
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.spacedBy(sdp(36)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(sdp(156))
                .then(if (style == AppMenuCardStyle.WHITE) Modifier.shadow(sdp(8), cardShape, clip = false) else Modifier)
                .clip(cardShape)
                .then(artworkBackground),
            contentAlignment = Alignment.Center,
        ) {
            if (deviceManagementRasterBitmap == null) {
                // A dark tint is used on the white background and white on the coloured ones, so
                // the icon stays visible.
                val vectorTint = if (style == AppMenuCardStyle.WHITE) Color(0xFF1C1B1B) else Color.White
                // The outline resource wins when present. Otherwise Logout gets the logout icon
                // and every other action gets DesktopWindows.
                state.outlineIconRes?.let { outlineIconRes ->
                    Image(
                        painter = painterResource(outlineIconRes),
                        contentDescription = null,
                        modifier = Modifier.size(sdp(76)),
                        colorFilter = ColorFilter.tint(vectorTint),
                    )
                } ?: run {
                    val imageVector = if (
                        state.action == com.selvero.xyxpos.pos.bean.menu.MenuEntryAction.Logout
                    ) {
                        Icons.AutoMirrored.Outlined.Logout
                    } else {
                        Icons.Outlined.DesktopWindows
                    }
                    Icon(
                        imageVector = imageVector,
                        contentDescription = null,
                        modifier = Modifier.size(sdp(76)),
                        tint = vectorTint,
                    )
                }
            } else {
                if (useIllustratedDeviceManagementCard) {
                    Image(
                        bitmap = deviceManagementRasterBitmap,
                        contentDescription = null,
                        modifier = Modifier.size(sdp(156)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Reached when a raster exists but the tile is not the illustrated DEFAULT
                    // DeviceManagement case.
                    MenuCardRasterArtwork(
                        action = state.action,
                        image = deviceManagementRasterBitmap,
                        storeLogo = settingsIconBitmap,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        // The label starts at ssp(32) and can shrink down to the sspAtLeast(24, 12f) floor, within
        // at most two lines.
        CoreAutoSizeText(
            text = label,
            color = Color.White,
            maxFontSize = ssp(32),
            minFontSize = sspAtLeast(24, 12f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
