/*
 * Draws the dining-queue page in Compose from a DiningQueuePageState and reports every user action
 * back through callbacks. DiningQueueScreen takes one of three paths. In adaptive portrait outside
 * welcome mode, a status or the take panel fills the screen, and a launcher opens the queue list
 * in a dialog. Otherwise, outside welcome mode, a blocking status replaces the whole page. In all
 * other cases a split layout pairs the welcome or work area with the take panel. The only state
 * held here is the saveable flag that shows the portrait dialog.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImage
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.pickupNumberFont
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.pos.R
import java.util.Locale

/**
 * Only the page background is private; the other colors are public or internal so other
 * composables can share them.
 */
private val QueuePageBackground = Color(0xFFF1F3F6)
val queueInk = Color(0xFF191919)
val queueMuted = Color(0xFF828487)
val queueTile = Color(0xFFF8F9FD)
val queueSoft = Color(0xFFFFF0E6)
val queueBorder = Color(0xFFE4E4E4)
val queueAccentText = Color(0xFFAA4207)
/**
 * The caller owns all state. adaptiveLayout defaults to false, so the portrait dialog path and the
 * self-service button on the full-page status appear only when a caller opts in.
 */
@Composable fun DiningQueueScreen(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    welcome: Boolean,
    receipt: Boolean,
    onInput: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
    onQueue: (Long?) -> Unit,
    onStart: () -> Unit,
    onPrompt: (DiningQueuePrompt) -> Unit,
    onSelfService: () -> Unit,
    onRetry: () -> Unit,
    adaptiveLayout: Boolean = false,
    onKeepReceipt: (Boolean) -> Unit = {},
) {
    // A portrait window counts only when adaptiveLayout is set; a non-adaptive caller in portrait
    // still gets the split layout.
    val screenPortrait = adaptiveLayout && isPortraitWindow()
    // Portrait layouts outside welcome mode show the queue list in a separate dialog.
    val listModal = screenPortrait && !welcome
    // While the list sits in the dialog, history does not count for the page, so the closed and
    // main-POS messages can still replace the take form.
    val screenHistory = state.history && !listModal
    // Order matters: a failure before the first load beats loading. If loaded, not writable and
    // not accepting, the message is use-main-POS even when tickets are waiting. If writable, not
    // accepting and no one is waiting, the message is closed. If writable, not accepting and three
    // are waiting, the result is null and the queue stays workable.
    val statusMessage = when {
        state.loadFailed && !state.loaded -> R.string.queue_config_failed
        !state.loaded -> R.string.queue_loading
        !state.writable && !state.snapshot.accepting && !screenHistory ->
            R.string.queue_use_main_pos
        !state.snapshot.accepting && state.snapshot.waiting.isEmpty() && !screenHistory ->
            R.string.queue_closed
        else -> null
    }
    if (listModal) {
        // rememberSaveable keeps the dialog open across configuration changes such as rotation.
        val showPortraitList = rememberSaveable { mutableStateOf(false) }
        // The status or portrait take form stays visible behind the dialog.
        CorePortraitContentScope(
            referenceWidthDp = 1032f,
            modifier = Modifier.fillMaxSize().background(QueuePageBackground),
        ) {
            // The launcher's height plus gap is passed to the take panel as reserve, the space the
            // overlaid launcher needs.
            val pad = sdpAtLeast(24, 8f)
            val buttonHeight = sdpAtLeast(106, 44f)
            val buttonGap = sdpAtLeast(160, 64f)
            // The launcher is drawn after the content in the same Box, so it sits on top;
            // matchParentSize lets it align within the whole padded area.
            Box(Modifier.fillMaxSize().padding(pad), Alignment.TopStart) {
                if (statusMessage != null) QueueFullPageStatus(
                    statusMessage,
                    state,
                    onStart,
                    onRetry,
                    onSelfService,
                ) else DiningQueueTakePanel(
                    state,
                    input,
                    false,
                    receipt,
                    onInput,
                    onTake,
                    Modifier.fillMaxSize(),
                    reserve = buttonHeight + buttonGap,
                )
                // Opening the list first calls onKeepReceipt(false), then shows the dialog; before
                // the first load there is no launcher.
                if (state.loaded) DiningQueueListLauncher(
                    state.snapshot.waiting.size,
                    buttonHeight,
                    buttonGap,
                    { onKeepReceipt(false); showPortraitList.value = true },
                    Modifier.matchParentSize(),
                )
            }
            // The self-service action closes the dialog before calling onSelfService, so the
            // dialog does not stay over whatever that opens.
            if (showPortraitList.value) DiningQueueListDialog(
                state.history,
                onKeepReceipt,
                { showPortraitList.value = false },
            ) { portraitModifier ->
                DiningQueueWorkArea(state, onQueue, onPrompt,
                { showPortraitList.value = false; onSelfService() },
                onStart, onRetry, portraitModifier, compact = true)
            }
        }
        // Without this return, the split layout below would also compose under the portrait page.
        return
    }
    // In welcome mode every status is ignored, and the welcome pane with the take panel shows even
    // while loading.
    if (!welcome && statusMessage != null) {
        // Passing null hides the self-service button, so non-adaptive callers never see it.
        QueueFullPageStatus(statusMessage, state, onStart, onRetry, if (adaptiveLayout) onSelfService else null)
        return
    }
    // Here listModal is false, so screenPortrait can only be true in welcome mode; the tinted,
    // padded frame is therefore used only for the portrait welcome screen.
    val adaptiveMetrics = screenPortrait
    val contentModifier = if (adaptiveMetrics) Modifier.fillMaxSize()
        .background(QueuePageBackground).padding(sdpAtLeast(20, 8f)) else Modifier.fillMaxSize()
    CoreAdaptiveSplitLayout(
        contentModifier,
        1032f,
        null,
        0.6845426f,
        paneSpacing = if (adaptiveMetrics) 44f else if (welcome && isPortraitWindow()) 24f else 18f,
        primaryPane = { m -> if (welcome) QueueWelcome(
            state.shopName,
            receipt,
            m
        ) else DiningQueueWorkArea(
            state,
            onQueue,
            onPrompt,
            onSelfService,
            onStart,
            onRetry,
            m,
        ) },
        secondaryPane = { m ->
            DiningQueueTakePanel(
                state,
                input,
                welcome,
                receipt,
                onInput,
                onTake,
                m,
            )
        },
    )
}
/**
 * message is a string resource id, and the extra controls are chosen by comparing it with known
 * ids.
 */
@Composable private fun QueueFullPageStatus(
    message: Int,
    state: DiningQueuePageState,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onSelfService: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxSize()
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .verticalScroll(rememberScrollState()).padding(sdp(36)),
        verticalArrangement = Arrangement.spacedBy(sdp(28), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Closed gets an illustration, a hint, a start button, optional self-service and a retry
        // on refresh failure. Loading gets text only. Any other message gets just a retry.
        if (message == R.string.queue_closed) QueueIllustration(
            R.drawable.queue_disabled,
            480f,
            320f,
        )
        QueueText(stringResource(message), fontSize = ssp(36), color = queueInk, weight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (message == R.string.queue_closed) {
            QueueText(stringResource(R.string.queue_closed_hint), fontSize = ssp(22), color = queueMuted, textAlign = TextAlign.Center)
            // Both closed-state actions are disabled while state.busy is true.
            DiningQueueButton(
                stringResource(R.string.queue_start),
                onStart,
                Modifier.widthIn(min = sdp(300)),
                PickupButtonStyle.PRIMARY,
                enabled = !state.busy,
                height = 84f,
            )
            onSelfService?.let {
                DiningQueueButton(
                    stringResource(R.string.queue_self_service),
                    it,
                    enabled = !state.busy,
                )
            }
            // This covers a queue that loaded as closed but whose later refresh failed, so the
            // page can retry without leaving the closed view.
            if (state.refreshFailed) {
                QueueText(
                    stringResource(R.string.queue_config_failed),
                    fontSize = ssp(21),
                    color = queueMuted,
                )
                DiningQueueButton(
                    stringResource(com.selvero.xyxpos.core.R.string.core_common_retry),
                    onRetry,
                    Modifier.widthIn(min = sdpAtLeast(124, 84f)),
                )
            }
        } else if (message != R.string.queue_loading) {
            DiningQueueButton(
                stringResource(com.selvero.xyxpos.core.R.string.core_common_retry),
                onRetry,
                Modifier.widthIn(min = sdpAtLeast(124, 84f)),
            )
        }
    }
}
/**
 * The drawable goes to the Glide wrapper as an android.resource URI built from the app's package
 * name, and its size is scaled with sdp.
 */
@Composable fun QueueIllustration(drawableRes: Int, width: Float, height: Float) {
    val context = LocalContext.current
    CoreGlideDrawableImage(
        model = "android.resource://${context.packageName}/$drawableRes",
        modifier = Modifier.width(sdp(width)).height(sdp(height)),
        backgroundColor = Color.White,
    )
}
@Composable private fun QueueWelcome(shopName: String, receipt: Boolean, modifier: Modifier) {
    val portrait = isPortraitWindow()
    // The third guide step asks guests to keep the receipt when receipts print, and otherwise to
    // take a number.
    val thirdTitle = if (receipt) R.string.queue_guide_receipt else R.string.queue_take
    // Recomputed only when shopName changes. "Golden Dragon Inn" has more than one word, so the
    // mark is "GD" from the first two initials; "noodle" is one word, so the mark is "NO".
    // Trimming keeps edge spaces from counting as words.
    val storeMark = remember(shopName) {
        val value = shopName.trim()
        if (value.split(Regex("\\s+"), limit = 3).size > 1) value.split(Regex("\\s+")).take(2).joinToString("") { it.take(1) }.uppercase(Locale.ROOT) else value.take(2).uppercase(Locale.ROOT)
    }
    Column(modifier.background(Color.White, RoundedCornerShape(if (portrait) sdp(16) else sdp(10))).verticalScroll(rememberScrollState()).padding(horizontal = if (portrait) sdp(48) else sdp(120), vertical = if (portrait) sdp(24) else sdp(60)), verticalArrangement = Arrangement.spacedBy(if (portrait) sdp(24) else sdp(44)), horizontalAlignment = Alignment.Start) {
        // Portrait drops the tinted card and its inner padding and leaves only the minimum height.
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (portrait) sdp(172) else sdp(260)).let { if (portrait) it else it.background(Color(0xFFFFF6EF), RoundedCornerShape(sdp(24))) }.padding(if (portrait) sdp(0) else sdp(36)),
            horizontalArrangement = Arrangement.spacedBy(if (portrait) sdp(28) else sdp(32)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank name hides both the badge and the name line, leaving just the welcome texts.
            if (shopName.isNotBlank()) {
                Box(
                    Modifier.size(if (portrait) sdp(120) else sdp(128))
                        .background(pickupOrange, RoundedCornerShape(if (portrait) sdp(35) else sdp(37))),
                    contentAlignment = Alignment.Center,
                ) {
                    QueueText(
                        storeMark,
                        color = Color.White,
                        fontSize = if (portrait) ssp(52) else ssp(55),
                        weight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        family = pickupNumberFont,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(6))) {
                QueueText(stringResource(R.string.queue_welcome), color = queueMuted, fontSize = ssp(26), weight = FontWeight.Medium)
                if (shopName.isNotBlank()) QueueText(shopName, color = queueInk, fontSize = ssp(60), lineHeight = ssp(84), weight = FontWeight.Bold, family = pickupNumberFont)
                QueueText(stringResource(R.string.queue_welcome_hint), color = pickupOrange, fontSize = if (portrait) ssp(26) else ssp(30), weight = FontWeight.Medium)
            }
        }
        // Portrait shows three compact steps without hints in equal-width columns. Landscape
        // stacks full steps with hints and adds the keep-receipt note when receipts print.
        if (portrait) {
            CoreEqualWidthSelectionGrid(
                listOf(R.string.queue_guide_guests, R.string.queue_guide_phone, thirdTitle).withIndex().toList(),
                columns = 3,
                horizontalSpacing = sdp(16),
            ) { step, itemModifier ->
                QueueWelcomeStep(step.index + 1, step.value, null, itemModifier)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(20))) {
                QueueWelcomeStep(1, R.string.queue_guide_guests, R.string.queue_match_hint)
                QueueWelcomeStep(2, R.string.queue_guide_phone, R.string.queue_phone_hint)
                QueueWelcomeStep(3, thirdTitle, R.string.queue_listen_hint)
            }
            if (receipt) QueueText(stringResource(R.string.queue_keep_receipt_hint), color = queueMuted, fontSize = sspAtLeast(24, 11f))
        }
    }
}
/**
 * Passing a null hint selects the compact layout in every size choice, for grid cells with no room
 * for a second line.
 */
@Composable internal fun QueueWelcomeStep(step: Int, title: Int, hint: Int?, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Steps without a hint use the compact layout.
    val compact = hint == null
    Row(modifier.heightIn(min = if (compact) sdp(80) else sdp(124)).background(queueTile, RoundedCornerShape(if (compact) sdp(16) else sdp(18))).padding(horizontal = if (compact) sdp(16) else sdp(24), vertical = sdp(8)), horizontalArrangement = Arrangement.spacedBy(if (compact) sdp(14) else sdp(28), if (compact) Alignment.CenterHorizontally else Alignment.Start), verticalAlignment = Alignment.CenterVertically) {
        // RoundedCornerShape(50) rounds by percent, which makes the number badge a circle or pill.
        Box(Modifier.size(if (compact) sdp(46) else sdp(70)).background(queueSoft, RoundedCornerShape(50)), Alignment.Center) { QueueText("$step", fontSize = ssp(if (compact) 26 else 32), color = pickupOrange, weight = FontWeight.Medium) }
        Column(verticalArrangement = Arrangement.spacedBy(sdp(4))) { QueueText(stringResource(title), fontSize = ssp(if (compact) 24 else 28), color = queueInk, weight = FontWeight.Medium); hint?.let { QueueText(stringResource(it), fontSize = ssp(22), color = queueMuted) } }
    }
}
/**
 * Fills the queue_party string with the ticket's queue name and guest count; it must be called
 * from composition because it reads resources.
 */
@Composable fun queueParty(ticket: DiningQueueTicket): String =
    stringResource(R.string.queue_party, ticket.queueName, ticket.guests)
