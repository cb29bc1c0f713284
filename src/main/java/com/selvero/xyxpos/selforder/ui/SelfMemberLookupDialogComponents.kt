/*
 * Compose pieces for a member lookup dialog that rises from the bottom of the screen.
 * SelfMemberLookupDialogFrame draws a dimmed full-screen backdrop that calls onDismiss when
 * tapped. On it sits a sheet with a title, a description, the caller's content column and a close
 * button on top. The other composables are parts a caller can place in that content slot: a text
 * field with an optional trailing action, a scanner picture, a summary card, a primary button and
 * a row of bottom actions. Sizes go through sdp and ssp. Each clickable part here that takes an
 * enabled flag also uses it for its colour or alpha.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.selforder.R

@Composable
internal fun SelfMemberLookupDialogFrame(
    title: String,
    description: String,
    heightFraction: Float = 0.85f,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // An availableHeight of 0.dp counts as unknown, so the check below leaves scrolling off rather
    // than treating the window as too small.
    val metrics = LocalComposeWindowMetrics.current
    // Scroll the content only when the known window height is too small for the dialog
    val contentScrollEnabled =
        metrics.availableHeight > 0.dp &&
            metrics.availableHeight < 520.sdp
    // The backdrop fills the window and calls onDismiss on a click, so a tap on the dimmed area
    // above the sheet closes the dialog.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The sheet's height is a fraction of the backdrop. With the default 0.85 on an 800dp
        // window it is 680dp, anchored to the bottom, which is why only the top corners are
        // rounded.
        Surface(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(heightFraction)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(topStart = 16.sdp, topEnd = 16.sdp),
            color = Color(0xFFFFF7EC)
        ) {
            // The Box lets the close button overlap the column instead of taking a place in its
            // vertical layout.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // With scrolling on, the column measures its children with unbounded height, so
                // content that relies on weight gets no leftover space then. The top padding comes
                // after verticalScroll, so it scrolls with the content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (contentScrollEnabled) Modifier.verticalScroll(rememberScrollState())
                            else Modifier
                        )
                        .padding(top = 13.sdp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title shrinks from 17.ssp toward 13.ssp and wraps to at most two lines
                    // before it is cut. The equal 48.sdp side padding keeps it centred and clear
                    // of the top-end close button.
                    CoreAutoSizeText(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 48.sdp),
                        color = Color(0xFF19191C),
                        maxFontSize = 17.ssp,
                        minFontSize = 13.ssp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        minLines = 1,
                        maxLines = 2
                    )
                    Text(
                        text = description,
                        modifier = Modifier.padding(start = 48.sdp, top = 13.sdp, end = 48.sdp),
                        color = Color(0xFF19191C),
                        fontSize = 11.ssp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.ssp
                    )
                    // Caller content is laid out directly below the description, inside the same
                    // scrollable column.
                    content()
                }
                // It is declared after the column, so it draws above it. It sits outside the
                // scroll modifier and stays at the top-end corner while the content scrolls.
                CoreDialogCloseButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.sdp)
                )
            }
        }
    }
}

/**
 * Passing onImeAction turns the keyboard action into Done and runs the callback when Done is
 * pressed. Without it, keyboardOptions is used as given and onDone does nothing. A disabled field
 * is passed enabled = false and drawn at 55% alpha.
 */
@Composable
internal fun SelfMemberLookupTextField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onImeAction: (() -> Unit)? = null,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    CoreManagedBasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 13.sdp)
            .height(54.sdp)
            .alpha(if (enabled) 1f else 0.55f),
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = Color(0xFF19191C),
            fontSize = 15.ssp
        ),
        keyboardOptions = onImeAction?.let {
            // copy keeps the caller's other options, so KeyboardType.Number stays a number
            // keyboard and only the IME action changes.
            keyboardOptions.copy(imeAction = ImeAction.Done)
        } ?: keyboardOptions,
        keyboardActions = KeyboardActions(onDone = { onImeAction?.invoke() }),
        visualTransformation = visualTransformation
    ) { innerField ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(6.sdp))
                .border(2.sdp, Color(0xFF461304), RoundedCornerShape(6.sdp))
                .padding(start = 12.sdp, end = 6.sdp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // isBlank also treats whitespace-only input as empty. For "  " the placeholder
                    // still shows behind the spaces.
                    if (value.isBlank()) {
                        // A null placeholder falls back to the shared string resource, so callers
                        // only pass one for other input kinds.
                        Text(
                            text = placeholder
                                ?: stringResource(R.string.self_member_number_mobile_phone_number_email_dynamic_code),
                            color = Color(0xFF666666),
                            fontSize = 14.ssp
                        )
                    }
                    // The field is drawn after the placeholder in the same Box, so it sits on top
                    // and receives the touches.
                    innerField()
                }
                // The trailing icon is outside the weighted Box, so it keeps its natural width and
                // the field gets the rest of the row.
                trailingIcon?.invoke()
            }
        }
    }
}

/**
 * A small pill button that fits the text field's trailingIcon slot. Its 8.sdp start padding is
 * outside the clip and background, so it adds a gap after the field. When disabled, the background
 * turns grey and clicks are switched off, while the text stays white.
 */
@Composable
internal fun SelfMemberLookupInlineAction(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        Modifier
            .padding(start = 8.sdp)
            .clip(RoundedCornerShape(7.sdp))
            .background(if (enabled) Color(0xFFFF5C00) else Color(0xFFD8C8BC))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.sdp, vertical = 7.sdp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.ssp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The image takes the column's leftover height through weight(1f), so the caller's modifier must
 * give this column a bounded height. offset moves the drawn image 36.sdp to the right without
 * changing the space it takes. ContentScale.Fit keeps the aspect ratio inside that space. A null
 * contentDescription leaves the image unannounced by accessibility services.
 */
@Composable
internal fun SelfMemberScannerVisual(modifier: Modifier = Modifier, text: String? = null) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = text ?: stringResource(R.string.self_present_dynamic_qr_to_scanner),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 13.sdp, end = 13.sdp, bottom = 10.sdp),
            color = Color(0xFF19191C),
            fontSize = 11.ssp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 15.ssp
        )
        Image(
            painterResource(R.drawable.self_member_scanner),
            null,
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .offset(x = 36.sdp)
                .padding(horizontal = 48.sdp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The order of modifiers matters here. The first 13.sdp padding is margin outside the white card,
 * and the last 14.sdp padding is space inside the border. An empty details list shows only the
 * name.
 */
@Composable
internal fun SelfMemberLookupSummary(
    name: String,
    details: List<String>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 13.sdp)
            .background(Color.White, RoundedCornerShape(8.sdp))
            .border(1.sdp, Color(0xFFE8D5C7), RoundedCornerShape(8.sdp))
            .padding(14.sdp),
        verticalArrangement = Arrangement.spacedBy(6.sdp)
    ) {
        Text(name, color = Color(0xFF19191C), fontSize = 16.ssp, fontWeight = FontWeight.Bold)
        // Each detail string becomes its own line of grey text, spaced 6.sdp apart by the column
        // arrangement.
        details.forEach {
            Text(it, color = Color(0xFF666666), fontSize = 12.ssp, lineHeight = 17.ssp)
        }
    }
}

/**
 * This is a full-width version of the inline action's colour scheme. Disabled uses the same grey
 * background and turns off clicks, so onClick never runs while disabled.
 */
@Composable
internal fun SelfMemberLookupPrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 13.sdp)
            .height(48.sdp)
            .clip(RoundedCornerShape(8.sdp))
            .background(if (enabled) Color(0xFFFF5C00) else Color(0xFFD8C8BC))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = Color.White,
            fontSize = 16.ssp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Each action gets an equal share of the width, so three actions get a third each. An empty list
 * still takes a 58.sdp high empty row.
 */
@Composable
internal fun SelfMemberLookupBottomActions(actions: List<SelfMemberLookupAction>) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(58.sdp),
        verticalAlignment = Alignment.Top
    ) {
        // A disabled action stays visible at 35% alpha, and its clickable is turned off, so its
        // onClick is not called.
        actions.forEach {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .alpha(if (it.enabled) 1f else 0.35f)
                    .clickable(enabled = it.enabled, onClick = it.onClick),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    it.text,
                    color = Color(0xFF19191C),
                    fontSize = 14.ssp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
