/*
 * Renders a login account picker: a width-capped, rounded panel listing user cards in pages, with
 * a frosted backdrop cut from the app background image. On each layout the panel records its
 * position in the root view and the root size as backdrop geometry in state. The backdrop reads
 * that geometry to draw the slice of a center-cropped background that lies behind the panel, then
 * dims it. Sizes of cards, gaps and padding are derived from the panel's own max width and height.
 * An empty user list shows either a syncing message or an empty state with a retry callback
 * instead of the pager.
 */
package com.selvero.xyxpos.login

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The index passed to onUserSelected is the user's position in the whole users list, not within
 * the current page.
 */
@Composable
fun LoginSelectionPanel(
    users: List<LoginUserUiState>,
    isSyncing: Boolean,
    modifier: Modifier = Modifier,
    onUserSelected: (Int) -> Unit,
    onEmptyAction: () -> Unit = {},
) {
    // Portrait windows show 3 cards per page and other windows show 5; this count drives both
    // paging and card sizing.
    val columns = if (isPortraitWindow()) 3 else 5
    // Ceiling division, e.g. 7 users in 5 columns gives (7 + 4) / 5 = 2 pages, while 0 users gives
    // 0.
    val pageCount = (users.size + columns - 1) / columns
    // The pager is always given at least one page, but the uncoerced pageCount still gates swiping
    // and the indicator dots.
    val pagerState = rememberPagerState(pageCount = { pageCount.coerceAtLeast(1) })
    val coroutineScope = rememberCoroutineScope()
    val view = LocalView.current
    val backgroundImage = rememberAppBackgroundImage(
        imageResId = com.selvero.xyxpos.core.R.mipmap.login_base_bg,
        sampleSize = LOGIN_PANEL_BLUR_SAMPLE_SIZE,
        blurRadius = sdp(LOGIN_PANEL_BLUR_KERNEL_RADIUS),
    )
    // Stays null until the first layout pass with a non-zero root size, so the backdrop starts
    // without the image crop.
    val backdropState = remember { mutableStateOf<LoginPanelBackdropGeometry?>(null) }
    BoxWithConstraints(
        modifier = modifier
            .widthIn(max = sdp(1_550))
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                val geometry =
                    LoginPanelBackdropGeometry(
                        offsetInRoot =
                            coordinates.positionInRoot().let { offset ->
                                IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                            },
                        rootSize = IntSize(view.width, view.height),
                    )
                // A zero-sized root cannot be mapped to the image, so it is skipped, and unchanged
                // geometry is not written again.
                if (
                    geometry.rootSize.width > 0 &&
                    geometry.rootSize.height > 0 &&
                    geometry != backdropState.value
                ) {
                    backdropState.value = geometry
                }
            }
            .clip(RoundedCornerShape(sdp(40))),
    ) {
        // Declared first in the box, so the content column below draws on top of it.
        LoginPanelGlassBackdrop(
            image = backgroundImage,
            geometry = backdropState.value,
        )
        val contentHorizontalPadding = sdp(100)
        // Vertical measures are fractions of a 556-unit reference height, e.g. a 278.dp tall panel
        // gets a 27.dp top padding.
        val contentTopPadding = maxHeight * (54f / 556f)
        val contentBottomPadding = maxHeight * (34f / 556f)
        // The gap under the title is smaller when no users are listed.
        val titleSpacing = maxHeight * if (users.isEmpty()) (47f / 556f) else (60f / 556f)
        val sectionSpacing = maxHeight * (68f / 556f)
        val cardHorizontalPadding = maxHeight * (24f / 556f)
        val maxCardSize = maxHeight * (190f / 556f)
        val minAvatarSpacing = sdp(16)
        val maxAvatarSpacing = sdp(100)
        // Width left for cards after padding on both sides, clamped so a narrow panel never yields
        // a negative width.
        val availableAvatarWidth = (maxWidth - contentHorizontalPadding * 2).coerceAtLeast(0.dp)
        // Cards shrink to fit one row; the remaining width becomes the spacing between them.
        val cardWidthLimit =
            ((availableAvatarWidth - minAvatarSpacing * (columns - 1)) / columns)
                .coerceAtLeast(0.dp)
        // The card is square and takes the smaller of the height-based cap and the width-based
        // limit, e.g. 1000.dp available, 5 columns and a 16.dp minimum gap give (1000 - 64) / 5 =
        // 187.2.dp, below the 190.dp cap of a 556.dp tall panel.
        val cardHeight = minOf(maxCardSize, cardWidthLimit)
        // Continuing the example, (1000 - 5 × 187.2) / 4 = 16.dp; columns is 3 or 5, so the
        // divisor is never zero, and when cards hit their cap the gap is limited to the maximum
        // and the row is centered.
        val avatarSpacing =
            ((availableAvatarWidth - cardHeight * columns) / (columns - 1))
                .coerceIn(minAvatarSpacing, maxAvatarSpacing)
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = contentHorizontalPadding,
                        top = contentTopPadding,
                        end = contentHorizontalPadding,
                        bottom = contentBottomPadding,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.login_please_select_a_login_account),
                color = Color(0xCCFFFFFF),
                fontSize = ssp(30),
                fontWeight = FontWeight.Medium,
                lineHeight = ssp(42),
            )
            Spacer(modifier = Modifier.height(titleSpacing))
            when {
                // Checked before the plain empty case, so LoginEmptyAccountState below only ever
                // receives syncing = false.
                users.isEmpty() && isSyncing ->
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.login_syncing_staff_data),
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = ssp(22),
                        )
                    }

                users.isEmpty() -> {
                    LoginEmptyAccountState(
                        syncing = isSyncing,
                        onRetry = onEmptyAction,
                        modifier = Modifier.weight(1f),
                    )
                }

                else -> {
                    // Only reached with at least one user, so pageCount is at least 1, and swiping
                    // is enabled only when there is more than one page.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        userScrollEnabled = pageCount > 1,
                    ) { pageIndex ->
                        val startIndex = pageIndex * columns
                        // The last page may be partial, e.g. with 7 users and 5 columns page 1
                        // covers indices 5 and 6.
                        val endExclusive = minOf(startIndex + columns, users.size)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement =
                                Arrangement
                                    .spacedBy(avatarSpacing, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (index in startIndex until endExclusive) {
                                LoginUserCard(
                                    user = users[index],
                                    avatarSize = cardHeight,
                                    cardSpacing = cardHorizontalPadding,
                                    onClick = { onUserSelected(index) },
                                )
                            }
                        }
                    }
                    // Dots appear only when there is more than one page.
                    if (pageCount > 1) {
                        Spacer(modifier = Modifier.height(sectionSpacing))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(sdp(10)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            for (pageIndex in 0 until pageCount) {
                                // Reading currentPage here makes the dots recompose as the pager
                                // changes page.
                                val selected = pagerState.currentPage == pageIndex
                                LoginPageIndicatorDot(
                                    selected = selected,
                                    onClick = {
                                        coroutineScope.launchIsolated {
                                            // Runs in the panel's remembered coroutine scope
                                            // because page animation is a suspending call.
                                            pagerState.animateScrollToPage(pageIndex)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks an optional dimmed image crop under a translucent dark gradient that is always drawn.
 */
@Composable
private fun LoginPanelGlassBackdrop(
    image: ImageBitmap?,
    geometry: LoginPanelBackdropGeometry?,
) {
    val hasImage = image != null && geometry != null
    // Fades the crop from 0 to 1 over the fade duration once both the image and the geometry are
    // available.
    val imageCropAlpha by animateFloatAsState(
        targetValue = if (hasImage) 1f else 0f,
        animationSpec = tween(LOGIN_PANEL_BLUR_FADE_MILLIS),
        label = "login_panel_blur_alpha",
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (image != null && geometry != null) {
            Canvas(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .alpha(imageCropAlpha),
            ) {
                drawBackdropCrop(image, geometry)
                // Dims the crop to half brightness before the gradient layer is drawn over it.
                drawRect(Color.Black.copy(alpha = 0.50f))
            }
        }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0x661C1B1B),
                                Color(0x661E1E1E),
                            ),
                        ),
                    ),
        )
    }
}

/**
 * Given in design units and converted with sdp before it reaches the image loader.
 */
private const val LOGIN_PANEL_BLUR_KERNEL_RADIUS = 90

// Draws the part of the center-cropped background image that lies behind this panel.
private fun DrawScope.drawBackdropCrop(
    image: ImageBitmap,
    geometry: LoginPanelBackdropGeometry,
) {
    val rootWidthFloat = geometry.rootSize.width.toFloat()
    val rootHeightFloat = geometry.rootSize.height.toFloat()
    // Guards the divisions below, and coerceIn would throw if the image had no pixels, since its
    // range would be 0 to -1.
    if (rootWidthFloat <= 0f || rootHeightFloat <= 0f || image.width <= 0 || image.height <= 0) return

    // Center-crop scale: the larger ratio makes the image cover the root in both directions, e.g.
    // root 1920×1080 and image 400×300 give max(4.8, 3.6) = 4.8, a 1920×1440 scaled image and
    // scaledTop = -180.
    val cropScale = maxOf(rootWidthFloat / image.width.toFloat(), rootHeightFloat / image.height.toFloat())
    val scaledImageWidth = image.width * cropScale
    val scaledImageHeight = image.height * cropScale
    val scaledLeft = (rootWidthFloat - scaledImageWidth) / 2f
    val scaledTop = (rootHeightFloat - scaledImageHeight) / 2f
    // Maps the panel's root offset back into image pixels by removing the scaled image origin and
    // dividing by the scale, e.g. a panel at y = 200 starts at (200 + 180) / 4.8 ≈ 79.2 in the
    // source.
    val sourcePanelLeft = (geometry.offsetInRoot.x - scaledLeft) / cropScale
    val sourcePanelTop = (geometry.offsetInRoot.y - scaledTop) / cropScale
    val sourcePanelRight = sourcePanelLeft + size.width / cropScale
    val sourcePanelBottom = sourcePanelTop + size.height / cropScale
    // Floor and ceil widen the region to whole pixels so it covers the panel; clamping keeps it
    // inside the image and at least one pixel wide and tall.
    val srcLeft = floor(sourcePanelLeft).toInt().coerceIn(0, image.width - 1)
    val srcTop = floor(sourcePanelTop).toInt().coerceIn(0, image.height - 1)
    val srcRight = ceil(sourcePanelRight).toInt().coerceIn(srcLeft + 1, image.width)
    val srcBottom = ceil(sourcePanelBottom).toInt().coerceIn(srcTop + 1, image.height)
    // The destination fills the whole canvas, at least one pixel each way.
    val targetWidth = size.width.roundToInt().coerceAtLeast(1)
    val targetHeight = size.height.roundToInt().coerceAtLeast(1)
    // Stretches the small source region over the canvas, with high filter quality smoothing the
    // upscale.
    drawImage(
        image = image,
        srcOffset = IntOffset(srcLeft, srcTop),
        srcSize = IntSize(srcRight - srcLeft, srcBottom - srcTop),
        dstOffset = IntOffset.Zero,
        dstSize = IntSize(targetWidth, targetHeight),
        filterQuality = FilterQuality.High,
    )
}

/**
 * Passed to the background image loader as its sample size.
 */
private const val LOGIN_PANEL_BLUR_SAMPLE_SIZE = 4

/**
 * Duration in milliseconds of the backdrop crop fade-in.
 */
private const val LOGIN_PANEL_BLUR_FADE_MILLIS = 160

/**
 * A 10-unit circular dot, orange when selected and light gray otherwise, that takes clicks only
 * when onClick is not null.
 */
@Composable
private fun LoginPageIndicatorDot(
    selected: Boolean,
    onClick: (() -> Unit)? = null,
) {
    Box(
        modifier =
            Modifier
                .size(sdp(10))
                .clip(CircleShape)
                .then(
                    if (onClick != null) {
                        Modifier.clickable(onClick = onClick)
                    } else {
                        Modifier
                    },
                )
                .background(
                    if (selected) Color(0xFFFF7A1A) else Color(0xFFE7E7E7),
                ),
    )
}

private const val LOGIN_USER_CARD_SPACING = 100

private const val LOGIN_USERS_PER_PAGE = 5

/**
 * Preview sized 1536 by 614 dp inside the theme with a 1920 design width.
 */
@Composable
@Preview(showBackground = true, widthDp = 1_536, heightDp = 614)
private fun LoginSelectionPanelPreview() {
    OrderSystemTheme(designWidthDp = 1920f) {
    }
}
