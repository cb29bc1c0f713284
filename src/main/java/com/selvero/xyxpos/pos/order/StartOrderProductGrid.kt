/*
 * Compose building blocks for the start-order screen: a checkable label chip, a count box with
 * increase and decrease keys, a product grid and an empty-state panel. All take their state from
 * the caller and report user actions through callbacks. The grid entry point either composes its
 * content inline or hands the content lambda to the host from LocalOrderProductGridHost. The grid
 * content first attaches only as many products as rows times columns. After the first real draw it
 * attaches the rest, enables images and fires its readiness callbacks, always with
 * initial-viewport-ready before viewport-stable.
 */
package com.selvero.xyxpos.pos.order

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.base.flowTraceLayout
import com.selvero.xyxpos.core.ui.CoreInteractionGate
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.productdisplay.ProductEqualHeightGrid
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.startorder.StartOrderProductCard
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/**
 * 可勾选的标签按钮。
 *
 * 选中态使用浅橙底、橙色边框和左上角角标。
 */
@Composable
internal fun StartOrderCheckChip(
    @StringRes labelRes: Int,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // One shape is shared by clip and border so the border follows the clipped corners.
    val shape = RoundedCornerShape(6.sdp)
    // The chip keeps no state of its own: colours and the corner badge come only from `checked`,
    // so the caller must recompose with the new value for the chip to change.
    val borderColor = if (checked) Color(0xFFFF5C00) else Color(0xFFA5A5A5)
    val backgroundColor = if (checked) Color(0xFFFFF5EE) else Color.White

    // Each click passes the negation of the current `checked` value; nothing changes on screen
    // until the caller feeds the new value back.
    Box(
        modifier = Modifier
            .height(40.sdp)
            .clip(shape)
            .background(backgroundColor)
            .border(1.5f.sdp, borderColor, shape)
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        // Text shrinks from 18 to 14 sp to stay on one line. The 28 horizontal padding is wider
        // than the 24 badge, so the text stays clear of the top-start corner.
        CoreAutoSizeText(
            text = stringResource(labelRes),
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.sdp),
            color = Color(0xE6000000),
            maxFontSize = 18.ssp,
            minFontSize = 14.ssp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            minLines = 1,
            style = TextStyle(
                lineHeight = 18.ssp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // The badge appears only in the checked state and overlays the top-start corner of the
        // clipped box.
        if (checked) {
            Image(
                painter = painterResource(id = R.drawable.pos_order_print_selected_corner),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(24.sdp),
            )
        }
    }
}

/**
 * A fixed 200-tall column holds a 68-tall key at each end, which leaves 64 for the count in the
 * weighted middle box (200 - 68 - 68). The increase key depends only on isEnabled. The decrease
 * key also needs count > 0, so at zero it ignores clicks.
 */
@Composable
internal fun StartOrderCountBox(
    count: Int,
    isEnabled: Boolean,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.sdp)
            .clip(RoundedCornerShape(10.sdp))
            .background(Color.White)
            .border(1.5f.sdp, Color(0xFFDEDEDE), RoundedCornerShape(10.sdp)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StartOrderRailKey(
            isIncrease = true,
            isEnabled = isEnabled,
            isTop = true,
            onClick = onIncrease,
        )
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The number is greyed when the box is disabled or the count is zero.
            Text(
                text = count.toString(),
                color = if (isEnabled && count > 0) Color(0xFF19191C) else Color(0x4D000000),
                fontSize = 36.ssp,
                fontWeight = FontWeight.Medium,
            )
        }
        StartOrderRailKey(
            isIncrease = false,
            isEnabled = isEnabled && count > 0,
            isTop = false,
            onClick = onDecrease,
        )
    }
}

/**
 * Only the outer edge of each key is rounded, with the same 10 radius as the surrounding box: the
 * top corners for the upper key, the bottom corners for the lower one.
 */
@Composable
internal fun StartOrderRailKey(
    isIncrease: Boolean,
    isEnabled: Boolean,
    isTop: Boolean,
    onClick: () -> Unit,
) {
    val shape = if (isTop) {
        RoundedCornerShape(topStart = 10.sdp, topEnd = 10.sdp)
    } else {
        RoundedCornerShape(bottomStart = 10.sdp, bottomEnd = 10.sdp)
    }
    // When isEnabled is false, clicks are ignored and the icon switches to a translucent tint.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.sdp)
            .clip(shape)
            .background(Color(0xFFF8F9FD))
            .border(1.sdp, Color(0xFFDEDEDE), shape)
            .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreQuantityActionIcon(
            isIncrease = isIncrease,
            modifier = Modifier.size(36.sdp),
            tint = if (isEnabled) Color(0xFF19191C) else Color(0x4D19191C),
        )
    }
}

/**
 * 点单商品列表；存在 [LocalOrderProductGridHost] 时由宿主承载网格内容。
 */
@Composable
internal fun StartOrderProductGrid(
    products: List<StartOrderProductUiState>,
    displayPreference: ProductListDisplayPreference,
    rows: Int = 2,
    isEnabled: Boolean = true,
    isLoading: Boolean = false,
    onInitialViewportReady: () -> Unit = {},
    onFirstRowDrawn: (() -> Unit)? = null,
    onViewportStable: () -> Unit = {},
    getCount: (Long) -> Int,
    selectedProductId: Long?,
    onProductClick: (StartOrderProductUiState) -> Unit,
) {
    // The host comes from the composition. When a host is present it receives the content lambda
    // and decides where to compose it; otherwise the grid is composed right here.
    val host = LocalOrderProductGridHost.current
    // The viewport identity is read at this level and passed down. A new identity re-arms the
    // first-draw signal in the content.
    val viewportIdentity = LocalOrderProductViewportIdentity.current
    // The lambda captures every parameter, so the same grid is built whether it runs inline or
    // through the host.
    val content: @Composable () -> Unit = {
        StartOrderProductGridContent(
            products = products,
            displayPreference = displayPreference,
            rows = rows,
            isEnabled = isEnabled,
            isLoading = isLoading,
            onInitialViewportReady = onInitialViewportReady,
            onFirstRowDrawn = onFirstRowDrawn,
            onViewportStable = onViewportStable,
            getCount = getCount,
            selectedProductId = selectedProductId,
            onProductClick = onProductClick,
            viewportIdentity = viewportIdentity,
        )
    }
    if (host == null) {
        content()
    } else {
        host.content(content)
    }
}

/**
 * 实际商品网格内容：首次绘制后挂载全部商品，并上报视口就绪与稳定状态。
 */
@Composable
private fun StartOrderProductGridContent(
    products: List<StartOrderProductUiState>,
    displayPreference: ProductListDisplayPreference,
    rows: Int,
    isEnabled: Boolean,
    isLoading: Boolean,
    onInitialViewportReady: () -> Unit,
    onFirstRowDrawn: (() -> Unit)?,
    onViewportStable: () -> Unit,
    getCount: (Long) -> Int,
    selectedProductId: Long?,
    onProductClick: (StartOrderProductUiState) -> Unit,
    viewportIdentity: Pair<Long, OrderWorkflowStage>?,
) {
    val trace = LocalFlowTrace.current
    // Cards are keyed by this id list, not by the product list. If products are updated but keep
    // the same ids, the list is equal, so the expanded count survives instead of falling back to
    // the first rows.
    val productIds = androidx.compose.runtime.remember(products) {
        products.map { it.id }
    }
    // The column count is clamped to 1..2 in a portrait window and 1..8 otherwise; for example, a
    // preference of 5 becomes 2 in portrait.
    val coercedColumns = displayPreference.columns.coerceIn(
        1,
        if (isPortraitWindow()) 2 else 8,
    )
    // At least one row is counted, capped at the product count. With rows 2 and 4 columns, 30
    // products give 8 and 5 products give 5. The result is zero only when the list is empty.
    val initialAttachedCount = androidx.compose.runtime.remember(products, coercedColumns, rows) {
        minOf(products.size, rows.coerceAtLeast(1) * coercedColumns)
    }
    // The count starts at the initial value and is raised to the full size by the effect below. It
    // resets only when the ids change, not when the column count changes.
    val attachedProductCount = androidx.compose.runtime.remember(productIds) {
        androidx.compose.runtime.mutableIntStateOf(initialAttachedCount)
    }
    val gridShowImage = displayPreference.showImage
    // The count is reset to 0 when the ids or the image setting change. It is only read for
    // tracing and the imageReady flag.
    val gridLoadedImageCount = androidx.compose.runtime.remember(productIds, gridShowImage) {
        androidx.compose.runtime.mutableIntStateOf(0)
    }
    // The effect and the draw lambda call these latest callbacks, so new lambdas take effect
    // without restarting either of them.
    val latestOnInitialViewportReady by androidx.compose.runtime.rememberUpdatedState(
        newValue = onInitialViewportReady,
    )
    val latestOnFirstRowDrawn by androidx.compose.runtime.rememberUpdatedState(
        newValue = onFirstRowDrawn,
    )
    val latestOnViewportStable by androidx.compose.runtime.rememberUpdatedState(
        newValue = onViewportStable,
    )
    val latestOnProductClick by androidx.compose.runtime.rememberUpdatedState(
        newValue = onProductClick,
    )
    // The view is used to post the first-row callback outside the draw pass.
    val gridView = androidx.compose.ui.platform.LocalView.current
    // This one-shot flag and the deferred below share the same keys, so both are recreated
    // together. The first-draw signal therefore fires once for each combination of identity,
    // products, columns and initial count.
    val firstRowDrawSignalled = androidx.compose.runtime.remember(
        viewportIdentity,
        products,
        coercedColumns,
        initialAttachedCount,
    ) {
        AtomicBoolean(false)
    }
    // The effect waits on this deferred; it completes after the posted first-row callback has run.
    val firstRowDrawSignal = androidx.compose.runtime.remember(
        viewportIdentity,
        products,
        coercedColumns,
        initialAttachedCount,
    ) {
        CompletableDeferred<Unit>()
    }
    // An empty list attaches nothing, so no draw hook is added. The effect's empty branch reports
    // without waiting for this signal.
    val gridDrawModifier = if (initialAttachedCount <= 0) {
        Modifier
    } else {
        Modifier.drawWithContent {
            // Children are drawn first, so the check runs after real content is on the canvas.
            drawContent()
            val firstRowDrawn = latestOnFirstRowDrawn
            val canvasWidth = size.width
            val canvasHeight = size.height
            // Draws with a zero-sized canvas are skipped, and compareAndSet lets only the first
            // qualifying draw go on.
            if (canvasWidth > 0f &&
                canvasHeight > 0f &&
                firstRowDrawSignalled.compareAndSet(false, true)
            ) {
                // The callback is queued on the view rather than run inside the draw. The finally
                // block completes the deferred even if the callback throws, so the awaiting effect
                // still resumes.
                gridView.post {
                    try {
                        firstRowDrawn?.invoke()
                    } finally {
                        firstRowDrawSignal.complete(Unit)
                    }
                }
            }
        }
    }
    // A change to any key cancels the running effect and starts it again. gridShowImage does not
    // key the draw signal, so when only it changes, the await returns at once if that signal has
    // already completed.
    CoreLaunchedEffect(
        viewportIdentity,
        products,
        coercedColumns,
        initialAttachedCount,
        gridShowImage,
    ) {
        // The empty list reports in the same order as the normal path: ready, then the trace with
        // zeros, then stable.
        if (products.isEmpty()) {
            // 空列表没有可绘制的商品：等待一帧后直接上报 0 个商品。
            androidx.compose.runtime.withFrameNanos {}
            latestOnInitialViewportReady()
            gridView.traceOrderGridViewportDrawn(
                trace = trace,
                products = 0,
                attached = 0,
                columns = coercedColumns,
                imagesEnabled = false,
            )
            latestOnViewportStable()
            return@CoreLaunchedEffect
        }
        // The elapsed-realtime start is kept so the end event can log how long the first draw
        // took.
        val awaitStartedAt = android.os.SystemClock.elapsedRealtime()
        trace?.event(
            name = "order.grid.await_first_row.begin",
            detail = "products=${products.size} attached=${attachedProductCount.intValue} " +
                "columns=$coercedColumns images=${displayPreference.showImage}",
        )
        // 等待网格第一次实际绘制。
        firstRowDrawSignal.await()
        trace?.event(
            name = "order.grid.await_first_row.end",
            detail = "waitMs=${android.os.SystemClock.elapsedRealtime() - awaitStartedAt}",
        )
        // Ready is reported after the first draw but before the remaining products are attached.
        latestOnInitialViewportReady()
        // The grid expands from the initial slice to the whole list, for example from 8 to 30
        // items, and then waits one frame for the new items to be laid out.
        if (attachedProductCount.intValue < products.size) {
            attachedProductCount.intValue = products.size
            trace?.event(
                name = "order.grid.provider.expanded",
                detail = "attached=${attachedProductCount.intValue}",
            )
            // 给新挂载的商品一帧布局时间。
            androidx.compose.runtime.withFrameNanos {}
        }
        // The image count is set straight to the list size, so imageReady below is true whenever
        // images are shown.
        if (displayPreference.showImage) {
            gridLoadedImageCount.intValue = products.size
            trace?.event(
                name = "order.grid.images.enabled",
                detail = "count=${gridLoadedImageCount.intValue}",
            )
        }
        // One more frame passes before the final trace and the stable callback.
        androidx.compose.runtime.withFrameNanos {}
        val imageReady = displayPreference.showImage &&
            gridLoadedImageCount.intValue == products.size
        gridView.traceOrderGridViewportDrawn(
            trace = trace,
            products = products.size,
            attached = attachedProductCount.intValue,
            columns = coercedColumns,
            imagesEnabled = imageReady,
        )
        // Stable is always the last callback of a successful run.
        latestOnViewportStable()
        trace?.event(
            name = "order.grid.viewport_callback",
            detail = "attached=${attachedProductCount.intValue} " +
                "images=${gridLoadedImageCount.intValue} drawn=true",
        )
    }
    // With a zero gap, gapPx is 0 and the width below becomes maxWidthPx divided by the cell
    // count.
    val gridGap = 0.sdp
    // isLoading is passed to CoreInteractionGate, which wraps both the image and the no-image
    // grid.
    CoreInteractionGate(isLoading) {
        if (displayPreference.showImage) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val density = LocalDensity.current
                val maxWidthPx = with(density) { maxWidth.roundToPx() }
                val gapPx = with(density) { gridGap.roundToPx() }
                // The card width is based on at most 3 columns. For example, 900px with 6 columns
                // gives columnWidthPx 300, while each of the 6 lanes is 150px; with 2 columns it
                // gives 450. The value never goes below 1.
                val minCellCount = minOf(coercedColumns, 3)
                val columnWidthPx =
                    ((maxWidthPx - gapPx * (minCellCount - 1)) / minCellCount).coerceAtLeast(1)
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(coercedColumns),
                    modifier = Modifier
                        .fillMaxSize()
                        .then(gridDrawModifier)
                        .flowTraceLayout(trace, "order.grid"),
                    verticalItemSpacing = gridGap,
                    horizontalArrangement = Arrangement.spacedBy(gridGap),
                ) {
                    // Only the first attached products are composed, keyed by id, so existing
                    // cards keep their identity when the list expands.
                    itemsIndexed(
                        items = products.subList(0, attachedProductCount.intValue),
                        key = { _, product -> product.id },
                    ) { _, product ->
                        StartOrderProductCard(
                            product = product,
                            badgeCount = getCount(product.id),
                            selected = selectedProductId != null && product.id == selectedProductId,
                            columnCount = coercedColumns,
                            enabled = isEnabled,
                            onClick = { latestOnProductClick(product) },
                            modifier = Modifier.width(with(density) { columnWidthPx.toDp() }),
                        )
                    }
                }
            }
        } else {
            // 无图模式使用等高网格。
            ProductEqualHeightGrid(
                items = products.subList(0, attachedProductCount.intValue),
                columns = coercedColumns,
                spacing = gridGap,
                key = StartOrderProductUiState::id,
                modifier = Modifier
                    .fillMaxSize()
                    .then(gridDrawModifier)
                    .flowTraceLayout(trace, "order.grid"),
            ) { product, columnCellModifier ->
                StartOrderProductCard(
                    product = product,
                    badgeCount = getCount(product.id),
                    selected = selectedProductId != null && product.id == selectedProductId,
                    showImage = false,
                    columnCount = coercedColumns,
                    enabled = isEnabled,
                    onClick = { latestOnProductClick(product) },
                    modifier = columnCellModifier,
                )
            }
        }
    }
}

@Composable
internal fun StartOrderProductEmptyView(
    modifier: Modifier = Modifier,
    description: String,
) {
    // A white rounded surface wraps the shared empty view; the title is the common no-items string
    // and the caller's description becomes the subtitle.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.sdp),
        color = Color.White,
    ) {
        CoreEmptyView(
            title = stringResource(id = com.selvero.xyxpos.core.R.string.core_common_no_items),
            subtitle = description,
        )
    }
}
