/*
 * Reusable dialog pieces built on the sdp/ssp scaling helpers, so every size follows whichever
 * LocalComposeAutoSize is in effect where they are drawn. They include a close button, title rows
 * and headers, a body scaffold, check, radio and switch marks, a blocking loading dialog and two
 * prompt dialogs. Both prompts go through the private PromptDialogBody, which puts a BaseDialog
 * panel inside an AutoSizeDialog window and builds its buttons with DialogActionButton. Three
 * private colours are shared by all of them.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * The title colour is used by the header, the scaffold, the loading dialog and the prompt texts.
 */
private val DialogTitleColor = Color(0xFF19191C)
private val DialogDividerColor = Color(0xFFEDEEF3)
/**
 * This accent fills the checked box, the selected radio, the switch track, the spinner, the
 * warning icon and the primary button.
 */
private val DialogAccent = Color(0xFFFF5C00)

/**
 * Round close (×) button; [size] is the touch area, [iconSize] the cross.
 */
@Composable
fun CoreDialogCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    backgroundColor: Color = Color(0xFFF2F3F5),
    contentColor: Color = Color(0xFF4A4C4E),
    size: Dp = 48.sdp(),
    iconSize: Dp = 28.sdp(),
) {
    // Alpha comes after background in the chain, so a disabled button keeps its full-colour circle
    // and only the cross fades to 40%.
    Box(
        modifier = modifier
            .size(size)
            .background(backgroundColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(iconSize),
        )
    }
}

/**
 * Title row: [title] content on the left, a close button on the right, and an optional divider.
 */
@Composable
fun CoreDialogTitleRow(
    onClose: () -> Unit,
    closeEnabled: Boolean = true,
    showDivider: Boolean = true,
    modifier: Modifier = Modifier,
    title: @Composable RowScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted inner row takes all the width the close button leaves over, so a wide
            // title cannot push the button out of the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                title()
            }
            // With closeEnabled false the button stays visible but is dimmed and ignores taps.
            CoreDialogCloseButton(onClick = onClose, enabled = closeEnabled)
        }
        // The divider has no padding of its own, so it spans the full width given by modifier.
        if (showDivider) HorizontalDivider(color = DialogDividerColor)
    }
}

/**
 * Fixed-height header bar; sizes are design units (scaled).
 */
@Composable
fun CoreDialogHeader(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    height: Number = 88,
    horizontalPadding: Number = 32,
    titleFontSize: Number = 32,
    titleFontWeight: FontWeight = FontWeight.SemiBold,
    titleColor: Color = DialogTitleColor,
    backgroundColor: Color = Color.Transparent,
    showDivider: Boolean = true,
    dividerColor: Color = DialogDividerColor,
    closeIconSize: Number = 28,
) {
    // The background is set on the column, so the divider sits on the same backgroundColor as the
    // bar.
    Column(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        // Height and padding are design units passed through sdp; for example, the default 88 at
        // scaleFactor 0.5 gives a 44 dp bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height.sdp())
                .padding(horizontal = horizontalPadding.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One line with an ellipsis and weight 1, so a long title gets shortened instead of
            // squeezing the close button.
            Text(
                text = title,
                color = titleColor,
                fontSize = titleFontSize.ssp(),
                fontWeight = titleFontWeight,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Only the cross follows closeIconSize; the touch area keeps CoreDialogCloseButton's
            // default size, and the circle is transparent here.
            CoreDialogCloseButton(
                onClick = onClose,
                enabled = closeEnabled,
                backgroundColor = Color.Transparent,
                iconSize = closeIconSize.sdp(),
            )
        }
        if (showDivider) HorizontalDivider(color = dividerColor)
    }
}

/**
 * Standard dialog layout: title with close button, scrollable body, then the action row.
 */
@Composable
fun CoreDialogScaffold(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    showCloseButton: Boolean = true,
    closeEnabled: Boolean = true,
    showDivider: Boolean = true,
    titleFontSize: Number = 32,
    horizontalPadding: Dp = 32.sdp(),
    topPadding: Dp = 24.sdp(),
    bottomPadding: Dp = 32.sdp(),
    titleBottomSpacing: Dp = 20.sdp(),
    contentSpacing: Dp = 16.sdp(),
    actionsTopSpacing: Dp = 32.sdp(),
    scrollable: Boolean = true,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only vertical padding goes on the outer column; each section adds the horizontal padding
    // itself, so the divider can run edge to edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomPadding),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title has no maxLines, so a long title wraps onto further lines instead of being
            // cut off.
            Text(
                text = title,
                color = DialogTitleColor,
                fontSize = titleFontSize.ssp(),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // When the button is hidden, nothing here calls onClose.
            if (showCloseButton) {
                CoreDialogCloseButton(onClick = onClose, enabled = closeEnabled)
            }
        }
        if (showDivider) {
            // The divider gets 16 sdp above it but no side padding, so it spans the whole panel.
            HorizontalDivider(color = DialogDividerColor, modifier = Modifier.padding(top = 16.sdp()))
        }
        // This gap is added whether or not the divider is shown.
        Spacer(Modifier.height(titleBottomSpacing))
        // weight(1f, fill = false) lets the body take no more height than it needs, and at most
        // what the title and actions leave when the parent bounds the height. A long body then
        // scrolls while the actions stay in view. The scroll comes before padding, so the side
        // padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
            content = content,
        )
        // The actions and their top gap appear only when actions is non-null.
        if (actions != null) {
            Spacer(Modifier.height(actionsTopSpacing))
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
                actions()
            }
        }
    }
}

/**
 * Square check mark; with a null [onCheckedChange] it only shows the state.
 */
@Composable
fun CoreDialogCheckboxIndicator(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    checkedColor: Color = DialogAccent,
    uncheckedBorderColor: Color = Color(0xFFC9CDD4),
) {
    // The caller owns the state: a tap calls onCheckedChange(!checked), and the mark changes only
    // once the caller passes a new checked. Background and border share the 6 sdp corner, while
    // the 2 dp border width is not scaled.
    Box(
        modifier = modifier
            .size(28.sdp())
            .background(if (checked) checkedColor else Color.White, RoundedCornerShape(6.sdp()))
            .border(
                BorderStroke(2.dp, if (checked) checkedColor else uncheckedBorderColor),
                RoundedCornerShape(6.sdp()),
            )
            .then(if (onCheckedChange != null) Modifier.clickable { onCheckedChange(!checked) } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.sdp()))
        }
    }
}

/**
 * Round radio mark; with a null [onClick] it only shows the state.
 */
@Composable
fun CoreDialogRadioIndicator(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Unselected uses the same grey as the checkbox's unchecked border; selected tints both the
    // ring and the dot with the accent.
    val color = if (selected) DialogAccent else Color(0xFFC9CDD4)
    // Alpha sits after border, so when disabled the ring keeps its colour and only the dot fades.
    // A null onClick leaves the mark display-only whatever enabled is.
    Box(
        modifier = modifier
            .size(28.sdp())
            .border(BorderStroke(2.dp, color), CircleShape)
            .alpha(if (enabled) 1f else 0.4f)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // The inner dot is 14 sdp, half of the 28 sdp mark.
            Box(Modifier.size(14.sdp()).background(color, CircleShape))
        }
    }
}

/**
 * A Material3 Switch recoloured with the dialog palette. The thumb has the same colour in both
 * states, and the unchecked border matches the unchecked track, so no separate outline shows.
 * onCheckedChange is passed to Switch as given.
 */
@Composable
fun CoreDialogSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    checkedTrackColor: Color = DialogAccent,
    uncheckedTrackColor: Color = Color(0xFFDFDFDF),
    thumbColor: Color = Color.White,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedTrackColor = checkedTrackColor,
            uncheckedTrackColor = uncheckedTrackColor,
            checkedThumbColor = thumbColor,
            uncheckedThumbColor = thumbColor,
            uncheckedBorderColor = uncheckedTrackColor,
        ),
    )
}

/**
 * A loading dialog that cannot be dismissed; it closes when the caller stops showing it.
 */
@Composable
fun CoreBlockingLoadingDialog(text: String) {
    // Both dismiss callbacks are no-ops, and the config turns off back and scrim dismissal.
    // BaseDialog's BackHandler still consumes back, so the only way to close this dialog is to
    // stop composing it.
    AutoSizeDialog(onDismiss = {}) {
        // No widthDp is set, so the panel wraps the padded column.
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(dismissOnBackPress = false, dismissOnClickOutside = false, cornerRadiusDp = 18f),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 48.sdp(), vertical = 36.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.sdp()),
            ) {
                CircularProgressIndicator(color = DialogAccent, modifier = Modifier.size(56.sdp()))
                Text(text = text, color = DialogTitleColor, fontSize = 24.ssp(), textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * The shared pill button for the prompts: primary means accent fill with white text, otherwise
 * grey fill with grey text.
 */
@Composable
private fun DialogActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // heightIn only sets a 72 sdp minimum, so the button can grow for larger font levels.
    // CircleShape on a box wider than it is tall gives the pill ends. Because clickable comes
    // before padding, the whole pill is the touch target.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp())
            .background(if (primary) DialogAccent else Color(0xFFEDEDED), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF5B5F66),
            fontSize = 24.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * icon adds the warning mark, a null or blank title is skipped, and a null cancelText leaves a
 * single confirm button.
 */
@Composable
private fun PromptDialogBody(
    icon: Boolean,
    title: String?,
    message: String,
    confirmText: String,
    cancelText: String?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // onCancel is the dismiss callback for both the window and the panel, so scrim taps and back
    // both end in onCancel, the same as the cancel button. Confirm does not close the dialog; the
    // caller does that by no longer showing it.
    AutoSizeDialog(onDismiss = onCancel) {
        // A 660 design-dp panel, capped at the window width by BaseDialog; for example,
        // scaleFactor 0.5 gives 330 dp.
        BaseDialog(onDismiss = onCancel, config = BaseDialogConfig(widthDp = 660f, cornerRadiusDp = 18f)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(36.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.sdp()),
            ) {
                if (icon) {
                    Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = DialogAccent, modifier = Modifier.size(64.sdp()))
                }
                if (!title.isNullOrBlank()) {
                    Text(text = title, color = DialogTitleColor, fontSize = 30.ssp(), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                }
                Text(text = message, color = Color(0xFF5B5F66), fontSize = 24.ssp(), textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.sdp()))
                // Each button has weight 1, so two buttons split the row equally, and a lone
                // confirm button fills it.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
                    if (cancelText != null) {
                        // Cancel goes on the left, and confirm always goes on the right.
                        DialogActionButton(cancelText, primary = false, onClick = onCancel, modifier = Modifier.weight(1f))
                    }
                    DialogActionButton(confirmText, primary = true, onClick = onConfirm, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Warning before a risky master-device operation; [singleConfirm] shows only the confirm button.
 */
@Composable
fun CoreMasterRiskDialog(
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    singleConfirm: Boolean = false,
) {
    // singleConfirm removes only the cancel button; back and scrim taps still call onDismiss
    // through PromptDialogBody.
    PromptDialogBody(
        icon = true,
        title = null,
        message = text,
        confirmText = stringResource(R.string.core_common_confirm),
        cancelText = if (singleConfirm) null else stringResource(R.string.core_common_cancel),
        onConfirm = onConfirm,
        onCancel = onDismiss,
    )
}

/**
 * Asks for a permission before the system prompt; dismissing counts as "not now".
 */
@Composable
fun CorePermissionPromptDialog(
    title: String,
    message: String,
    authorizeCopy: String,
    notNowCopy: String,
    onAuthorize: () -> Unit,
    onNotNow: () -> Unit,
) {
    // notNowCopy labels the secondary button, and back or a scrim tap also calls onNotNow.
    PromptDialogBody(
        icon = false,
        title = title,
        message = message,
        confirmText = authorizeCopy,
        cancelText = notNowCopy,
        onConfirm = onAuthorize,
        onCancel = onNotNow,
    )
}
