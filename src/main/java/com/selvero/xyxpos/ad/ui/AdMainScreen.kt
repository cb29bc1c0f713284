/*
 * Shows ad banners full screen, or splits the screen between banners and a pickup or dining-queue
 * board, with two invisible corner touch targets and an optional file sync dialog on top.
 * CdsScreenAssignments.owner picks which board purpose owns the screen. The dining-queue board is
 * shown only when that purpose is DINING_QUEUE and its config is enabled. The pickup board is
 * shown only when the purpose is PICKUP, its config is enabled and the snapshot is connected. If
 * neither board qualifies, control falls through to the full-screen banner path.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupBoard

/**
 * 广告主页
 * 负责广告内容、取餐/叫号看板和隐藏设置按钮区域
 */
@Composable
fun AdMainScreen(
    uiState: AdScreenUiState,
    fileSyncState: AdFileSyncUiState?,
    onStorageClick: () -> Unit,
    onAppSettingClick: () -> Unit,
    onSystemSettingLongClick: () -> Unit,
    onDismissSync: () -> Unit,
    pickupSnapshot: PickupSnapshot = PickupSnapshot(),
    pickupConfig: PickupScreenConfig? = null,
    diningQueueView: DiningQueueBoardView? = null,
    diningQueueCall: DiningQueueBoardCall? = null,
) {
    // The result is compared against DINING_QUEUE and PICKUP below; any other value leaves both
    // boards inactive.
    val ownedScreenPurpose = CdsScreenAssignments.owner(
        pickup = pickupConfig,
        diningQueue = diningQueueView?.config,
    )
    val activeDiningQueueView = diningQueueView
        ?.takeIf { ownedScreenPurpose == CdsScreenPurpose.DINING_QUEUE && it.config.enabled }
    val activePickupConfig = pickupConfig
        ?.takeIf { ownedScreenPurpose == CdsScreenPurpose.PICKUP && it.enabled && pickupSnapshot.connected }
    // At most one of the two active values can be non-null, because ownedScreenPurpose matches
    // only one purpose. So the elvis operator just takes whichever board is active; null means no
    // board and skips the whole split branch.
    val pickupLayout = activeDiningQueueView?.config?.layout ?: activePickupConfig?.layout
    if (pickupLayout != null) {
        // Read before the Row forces LTR below, so the board itself can still be laid out in the
        // ambient direction, for example RTL.
        val boardDirection = LocalLayoutDirection.current
        // 叫号看板旁只展示非视频素材
        val banners = if (activeDiningQueueView == null) {
            uiState.items
        } else {
            // Keyed on the item list, so filtering reruns only when the list changes, not on every
            // recomposition.
            remember(uiState.items) { uiState.items.filterNot { it.isVideo } }
        }
        // Only the dining-queue board stacks vertically in a portrait window; a pickup board
        // always uses the Row path, even in portrait.
        if (activeDiningQueueView != null && isPortraitWindow()) {
            CorePortraitContentScope(referenceWidthDp = 720f) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In this Column, RIGHT puts banners above the board and LEFT puts them below
                    // it, so the layout name maps to vertical order here.
                    if (pickupLayout == PickupLayout.RIGHT) {
                        AdBannerContent(
                            items = banners,
                            modifier = Modifier.weight(1f),
                            centerGraphicsWhenSingle = true,
                        )
                    }
                    DiningQueueBoard(
                        board = activeDiningQueueView,
                        call = diningQueueCall,
                        modifier = Modifier.weight(if (pickupLayout == PickupLayout.FULL) 1f else 1.8f),
                    )
                    if (pickupLayout == PickupLayout.LEFT) {
                        AdBannerContent(
                            items = banners,
                            modifier = Modifier.weight(1f),
                            centerGraphicsWhenSingle = true,
                        )
                    }
                }
            }
        } else {
            // Forcing LTR makes RIGHT and LEFT mean physical sides regardless of locale; without
            // it, an RTL locale would mirror the banner placement.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (pickupLayout == PickupLayout.RIGHT) {
                        AdBannerContent(
                            items = banners,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Restores the captured direction for the board content only.
                    CompositionLocalProvider(LocalLayoutDirection provides boardDirection) {
                        if (activeDiningQueueView != null) {
                            DiningQueueBoard(
                                board = activeDiningQueueView,
                                call = diningQueueCall,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // The dining-queue view is null here while pickupLayout is not, so the
                            // layout must have come from activePickupConfig and this check cannot
                            // fail.
                            PickupBoard(
                                snapshot = pickupSnapshot,
                                config = requireNotNull(activePickupConfig),
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    if (pickupLayout == PickupLayout.LEFT) {
                        AdBannerContent(
                            items = banners,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // Drawn after the board content so the corner targets sit on top and receive touches
        // first.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Invisible target with no content; it only catches taps in the top-start corner and
            // opens storage.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.sdp())
                    .clickable(onClick = onStorageClick)
                    .size(44.sdpAtLeast(minDp = 44f)),
            )
            // The top-end target: a tap opens app settings and a long press opens system settings.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.sdp())
                    .hiddenAdSettingGesture(
                        onClick = onAppSettingClick,
                        onLongClick = onSystemSettingLongClick,
                    )
                    .size(44.sdpAtLeast(minDp = 44f)),
            )
        }
        // The dialog appears only when a sync state exists and is marked visible; onDismissSync is
        // left to the caller to hide it.
        fileSyncState
            ?.takeIf { it.visible }
            ?.let { state ->
                AdFileSyncDialog(
                    uiState = state,
                    onDismiss = onDismissSync,
                )
            }
        // Early return keeps the full-screen path below from also composing over the split layout.
        return
    }

    // Uses a 640dp reference width here, while the portrait board layout uses 720dp.
    CorePortraitContentScope(referenceWidthDp = 640f) {
        // 顶层容器铺满并放入视频或图片层。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Gets the complete item list, videos included, since no board competes for the
            // screen.
            AdBannerContent(
                items = uiState.items,
            )
            // 存储入口热区。
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.sdp())
                    .clickable(onClick = onStorageClick)
                    .size(44.sdpAtLeast(minDp = 44f)),
            )
            // 隐藏设置热区(短按应用设置/ 长按系统设置)。
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.sdp())
                    .hiddenAdSettingGesture(
                        onClick = onAppSettingClick,
                        onLongClick = onSystemSettingLongClick,
                    )
                    .size(44.sdpAtLeast(minDp = 44f)),
            )

            fileSyncState
                ?.takeIf { it.visible }
                ?.let { state ->
                    AdFileSyncDialog(
                        uiState = state,
                        onDismiss = onDismissSync,
                    )
                }
        }
    }
}

/**
 * combinedClickable is marked experimental in Compose foundation, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.hiddenAdSettingGesture(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) = this.combinedClickable(onClick = onClick, onLongClick = onLongClick)
