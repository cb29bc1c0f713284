/*
 * Draws a member-verification sheet over a dimmed full-screen backdrop. Tapping the backdrop or
 * the close button calls onDismiss. The sheet shows a heading, a caller-supplied input slot, a
 * scanner illustration with instruction text and caller-supplied actions. Everything inside runs
 * under an overridden LocalComposeAutoSize. Portrait stacks the parts in a scrolling column with
 * the actions below it, while landscape puts the scanner and the text side by side.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.selforder.R

/**
 * title and description are always shown, and note only when non-null. Both layouts place input
 * after the heading. actions is a ColumnScope extension, so callers can use column modifiers such
 * as weight or align; in portrait it sits outside the scrolling area and stays at the bottom of
 * the sheet.
 */
@Composable
internal fun SelfMemberVerificationFrame(
    title: String,
    description: String,
    note: String?,
    onDismiss: () -> Unit,
    input: @Composable () -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Chooses the layout branch below and both the design width and the divisor of
        // scaleFactor, so all three always agree.
        val isPortrait = isPortraitWindow()
        // Scale the layout against a 430dp (portrait) or 860dp (landscape) design width.
        CompositionLocalProvider(
            LocalComposeAutoSize provides currentComposeAutoSize().copy(
                designWidthDp = if (isPortrait) {
                    430f
                } else {
                    860f
                },
                scaleFactor = maxWidth.value / (if (isPortrait) 430f else 860f),
            ),
        ) {
        // The backdrop is black at 0x4D alpha (about 30%). Its clickable covers the whole frame,
        // and BottomCenter anchors the sheet to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x4D000000))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet is full width and 80% of the frame height, with only the top corners
            // rounded. consumeDialogContentClicks is applied to it.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.80f)
                    .consumeDialogContentClicks(),
                shape = RoundedCornerShape(topStart = 16.sdp, topEnd = 16.sdp),
                color = Color(0xFFFFF7EC),
            ) {
                // A Box lets the close button overlay the content. It is composed last, so it is
                // drawn on top of both layouts.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (isPortrait) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(top = 13.sdp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // weight(1f) gives this scrolling column the height left after actions
                            // is measured, so long content scrolls while the actions stay visible.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState()),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                VerificationHeading(title = title, description = description, note = note)
                                input()
                                // The 240.sdp fixed height matters: the scanner's Image uses
                                // weight(1f), so it only gets bounded room to fill once the
                                // instruction text above it is measured.
                                VerificationScanner(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(240.sdp)
                                        .padding(vertical = 13.sdp),
                                    instructionAboveImage = true,
                                )
                            }
                            actions()
                        }
                    } else {
                        // Both children take weight(1f), so the scanner and the text column split
                        // the width equally, e.g. 300dp and 300dp inside 600dp after padding.
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(13.sdp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Here the instruction goes below the image, and fillMaxHeight
                            // supplies the bounded height that the image's weight needs.
                            VerificationScanner(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                instructionAboveImage = false,
                            )
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                VerificationHeading(title = title, description = description, note = note)
                                input()
                                // In landscape, actions shares the scrolling column with input, so
                                // this spacer separates them. Portrait instead gets its gap from
                                // the scanner's vertical padding.
                                Spacer(Modifier.height(13.sdp))
                                actions()
                            }
                        }
                    }
                    // The close button has the same effect as a backdrop tap. It is aligned to the
                    // sheet's top-end corner with 8.sdp padding.
                    CoreDialogCloseButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.sdp),
                    )
                }
            }
        }
        }
    }
}

/**
 * The title uses a 42.sdp horizontal inset, wider than the 24.sdp used for the description and
 * note. A note that is an empty string still emits a Text with its 8.sdp top padding; only null
 * omits it.
 */
@Composable
private fun VerificationHeading(
    title: String,
    description: String,
    note: String?,
) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 42.sdp),
        color = Color(0xFF19191C),
        fontSize = 17.ssp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 22.ssp,
    )
    Text(
        text = description,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.sdp, top = 13.sdp, end = 24.sdp),
        color = Color(0xFF19191C),
        fontSize = 11.ssp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 15.ssp,
    )
    if (note != null) {
        Text(
            text = note,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.sdp, top = 8.sdp, end = 24.sdp),
            color = Color(0xFF828487),
            fontSize = 10.ssp,
            textAlign = TextAlign.Center,
            lineHeight = 13.ssp,
        )
    }
}

/**
 * Exactly one instruction is drawn, either above or below the image depending on
 * instructionAboveImage. The Image takes weight(1f) of the column, so the modifier passed in must
 * give a bounded height. ContentScale.Fit scales the drawable to fit its box while keeping its
 * aspect ratio.
 */
@Composable
private fun VerificationScanner(
    modifier: Modifier,
    instructionAboveImage: Boolean,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (instructionAboveImage) {
            VerificationScanInstruction()
        }
        Image(
            painter = painterResource(R.drawable.self_member_scanner),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 38.sdp, vertical = 10.sdp),
            contentScale = ContentScale.Fit,
        )
        if (!instructionAboveImage) {
            VerificationScanInstruction()
        }
    }
}

/**
 * The text comes from a string resource and is styled like the heading's description: the same
 * color, 11.ssp SemiBold, center alignment and 15.ssp line height.
 */
@Composable
private fun VerificationScanInstruction() {
    Text(
        text = stringResource(R.string.self_scan_store_member_code_instruction),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.sdp),
        color = Color(0xFF19191C),
        fontSize = 11.ssp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 15.ssp,
    )
}
