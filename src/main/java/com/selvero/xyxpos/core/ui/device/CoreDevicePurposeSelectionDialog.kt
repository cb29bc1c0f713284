/*
 * Renders a full-screen dialog overlay in which the user picks one device purpose from a list of
 * option cards and confirms the choice. The composable keeps no selection state of its own: the
 * caller passes selectedOption and confirmEnabled, gets taps through onSelect and onConfirm, and
 * must recompose with the new selection for a card to show as chosen. The layout depends on the
 * measured area. When the height exceeds the width it uses a single-column portrait form with its
 * own size basis; otherwise it shows a centred, width-capped card with two columns whose sizes
 * follow contentScale. The header and the confirm row stay fixed while the option grid scrolls
 * between them, and two previews render the dialog at different sizes.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * 设备用途选择弹窗。
 *
 * 包含用途选项、确认按钮和关闭按钮。
 */
@Composable
fun CoreDevicePurposeSelectionDialog(
    title: String,
    selectedOption: CoreDevicePurposeOption,
    confirmText: String,
    confirmEnabled: Boolean,
    showTitleIcon: Boolean = true,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    options: List<CoreDevicePurposeOption> = coreDevicePurposeOptions,
    contentScale: Float = 1f,
    onOutsideClick: (() -> Unit)? = null,
) {
    // Clamps the caller's scale into 0.65..1, so the dialog can shrink but never grow: 0.5 becomes
    // 0.65 and 1.2 becomes 1. Most portrait sizes below ignore it. It mainly drives landscape
    // dimensions, plus the card shadow, the button shadow and the button content padding in both
    // modes.
    val effectiveContentScale = contentScale.coerceIn(0.65f, 1f)
    // The outer box fills the whole available area and centres the card. When onOutsideClick is
    // given, the entire area becomes clickable with no ripple, so tapping the backdrop calls it.
    // When it is null, no backdrop handler is attached and no close button is shown either.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (onOutsideClick != null) {
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onOutsideClick,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The comparison is strict, so a square area counts as landscape. The 1782x2070 preview is
        // therefore drawn in portrait form.
        val isPortraitScreen = maxHeight > maxWidth
        // In portrait, descendants get a copy of LocalComposeAutoSize with a 430 design width and
        // a scale factor of the available width divided by 430dp: 390dp wide gives about 0.907 and
        // 430dp gives 1. In landscape the inherited value is kept. The text style override drops
        // any inherited fixed line height, so each text's line height follows its own font size.
        CompositionLocalProvider(
            LocalComposeAutoSize provides if (isPortraitScreen) {
                LocalComposeAutoSize.current.copy(
                    designWidthDp = 430f,
                    scaleFactor = maxWidth / 430.dp,
                )
            } else {
                LocalComposeAutoSize.current
            },
            LocalTextStyle provides LocalTextStyle.current.copy(
                lineHeight = TextUnit.Unspecified,
            ),
        ) {
            // Remembered here so the grid's scroll position survives recompositions as the
            // selection changes.
            val scrollState = rememberScrollState()
            // This height cap is used only by the landscape card. It is the smaller of 92% of the
            // available height and a design height that rises from 850 to 1050 when there are more
            // than four options, because five or more options in two columns need a third row. For
            // example, five options at scale 0.8 give 840f before the sdp conversion.
            val contentMaxHeight = minOf(
                maxHeight * 0.92f,
                ((if (options.size > 4) 1_050f else 850f) * effectiveContentScale).sdp(),
            )
            Surface(
                modifier = Modifier
                        .then(
                            if (isPortraitScreen) {
                                // The portrait card spans the width minus its side padding and
                                // takes 92% of the height, a fixed size that the inner column then
                                // fills.
                                Modifier
                                    .padding(horizontal = 20.sdpAtLeast(16f))
                                    .fillMaxWidth()
                                    .fillMaxHeight(0.92f)
                            } else {
                                // The landscape card is as wide as allowed, up to a scaled
                                // maximum, and only as tall as its content, capped by
                                // contentMaxHeight.
                                Modifier
                                    .widthIn(max = (1_150f * effectiveContentScale).sdp())
                                    .fillMaxWidth()
                                    .heightIn(max = contentMaxHeight)
                            },
                        )
                    .consumeDialogContentClicks(),
                shape = RoundedCornerShape(
                    if (isPortraitScreen) {
                        20.sdpAtLeast(16f)
                    } else {
                        (28f * effectiveContentScale).sdp()
                    },
                ),
                color = Color.White,
                shadowElevation = (36f * effectiveContentScale).sdp(),
                border = BorderStroke(1.sdp(), Color.White.copy(alpha = 0.7f)),
            ) {
                // In portrait the column fills the fixed-height card, so the grid's weight
                // stretches the grid over all the free space. In landscape the column wraps its
                // content, and the weight only divides what the height cap leaves.
                Column(
                    modifier = (if (isPortraitScreen) Modifier.fillMaxSize() else Modifier)
                        .padding(
                            start = if (isPortraitScreen) 20.sdpAtLeast(16f) else (64f * effectiveContentScale).sdp(),
                            top = if (isPortraitScreen) 18.sdpAtLeast(14f) else (54f * effectiveContentScale).sdp(),
                            end = if (isPortraitScreen) 20.sdpAtLeast(16f) else (64f * effectiveContentScale).sdp(),
                            bottom = if (isPortraitScreen) 18.sdpAtLeast(14f) else (44f * effectiveContentScale).sdp(),
                        ),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // 顶部区域包含可选的确认图标、标题和关闭按钮，图标由 showTitleIcon 控制。
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(
                            if (isPortraitScreen) 12.sdpAtLeast(8f) else (18f * effectiveContentScale).sdp(),
                        ),
                    ) {
                        // A decorative check badge with no content description, so accessibility
                        // services skip it.
                        if (showTitleIcon) {
                            Surface(
                                modifier = Modifier.size(
                                    if (isPortraitScreen) {
                                        36.sdpAtLeast(32f)
                                    } else {
                                        (52f * effectiveContentScale).sdp()
                                    },
                                ),
                                shape = RoundedCornerShape(
                                    if (isPortraitScreen) {
                                        18.sdpAtLeast(16f)
                                    } else {
                                        (26f * effectiveContentScale).sdp()
                                    },
                                ),
                                color = Color(0xFFFFF0E8),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(
                                            if (isPortraitScreen) {
                                                24.sdpAtLeast(20f)
                                            } else {
                                                (effectiveContentScale * 32f).sdp()
                                            },
                                        ),
                                        tint = Color(0xFFFF5C00),
                                    )
                                }
                            }
                        }
                        // The title takes all the width left between the badge and the close
                        // button and stays on one line, shrinking its font between the given max
                        // and min. The portrait sizes are fixed and do not follow contentScale.
                        CoreAutoSizeText(
                            text = title,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF111827),
                            maxFontSize = if (isPortraitScreen) {
                                22.ssp()
                            } else {
                                (48f * effectiveContentScale).ssp()
                            },
                            minFontSize = if (isPortraitScreen) {
                                16.sspAtLeast(8f)
                            } else {
                                (32f * effectiveContentScale).ssp()
                            },
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        // The close button reuses the outside-click callback, so both ways of
                        // dismissing run the same code.
                        if (onOutsideClick != null) {
                            CoreDialogCloseButton(
                                onClick = onOutsideClick,
                            )
                        }
                    }

                    Spacer(
                        modifier = Modifier.height(
                            if (isPortraitScreen) {
                                16.sdpAtLeast(12f)
                            } else {
                                (42f * effectiveContentScale).sdp()
                            },
                        ),
                    )

                    // Weight plus verticalScroll lets the options scroll inside the space between
                    // header and footer, so the title and confirm button stay visible however many
                    // options there are. Portrait uses one column with no horizontal gap;
                    // landscape uses two. A card is marked selected by equality with
                    // selectedOption. If no option equals it, no card is highlighted, and every
                    // option equal to it is highlighted.
                    CoreEqualWidthSelectionGrid(
                        items = options,
                        columns = if (isPortraitScreen) 1 else 2,
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(scrollState),
                        horizontalSpacing = if (isPortraitScreen) 0.sdp() else (effectiveContentScale * 16f).sdp(),
                        verticalSpacing = if (isPortraitScreen) 12.sdpAtLeast(10f) else (effectiveContentScale * 16f).sdp(),
                    ) { option, optionModifier ->
                        CoreDevicePurposeOptionCard(
                            option = option,
                            selected = option == selectedOption,
                            onClick = { onSelect(option) },
                            modifier = optionModifier,
                            contentScale = effectiveContentScale,
                            compactLayout = isPortraitScreen,
                        )
                    }

                    Spacer(
                        modifier = Modifier.height(
                            if (isPortraitScreen) {
                                16.sdpAtLeast(12f)
                            } else {
                                (40f * effectiveContentScale).sdp()
                            },
                        ),
                    )
                    // The divider and the confirm row sit below the scrolling grid and never
                    // scroll away.
                    HorizontalDivider(color = Color(0xFFE5E7EB))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = if (isPortraitScreen) {
                                    14.sdpAtLeast(12f)
                                } else {
                                    (30f * effectiveContentScale).sdp()
                                },
                            ),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One shape is shared by the button and its shadow, so the shadow's
                        // outline matches the button's corners.
                        val buttonShape = RoundedCornerShape(
                            if (isPortraitScreen) {
                                26.sdpAtLeast(22f)
                            } else {
                                (42f * effectiveContentScale).sdp()
                            },
                        )
                        // The portrait button spans the full width with a minimum height; the
                        // landscape button gets a fixed scaled width and height. The custom shadow
                        // is added only while the button is enabled. Setting elevation to null
                        // removes the button's default elevation, so that shadow is the only one
                        // drawn.
                        Button(
                            onClick = onConfirm,
                            modifier = Modifier
                                .then(
                                    if (isPortraitScreen) {
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 52.sdpAtLeast(48f))
                                    } else {
                                        Modifier
                                            .width((360f * effectiveContentScale).sdp())
                                            .height((84f * effectiveContentScale).sdp())
                                    },
                                )
                                .then(
                                    if (confirmEnabled) {
                                        Modifier.shadow(
                                            elevation = (10f * effectiveContentScale).sdp(),
                                            shape = buttonShape,
                                            ambientColor = Color(
                                                0x33FF5C00
                                            ),
                                            spotColor = Color(
                                                0x33FF5C00
                                            ),
                                        )
                                    } else {
                                        Modifier
                                    },
                                ),
                            enabled = confirmEnabled,
                            shape = buttonShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF5C00),
                                contentColor = Color.White,
                                disabledContainerColor = Color(0x99FF5C00),
                                disabledContentColor = Color.White,
                            ),
                            elevation = null,
                            contentPadding = CoreButtonDefaults.contentPadding(
                                horizontal = 24f * effectiveContentScale,
                                vertical = effectiveContentScale * 8f,
                            ),
                        ) {
                            // Inside the button's row the text takes weight 1, which pushes the
                            // spacer and the arrow to the trailing edge.
                            CoreActionButtonText(
                                text = confirmText,
                                modifier = Modifier.weight(1f),
                                fontSize = if (isPortraitScreen) {
                                    17.ssp()
                                } else {
                                    (36f * effectiveContentScale).ssp()
                                },
                            )
                            Spacer(
                                Modifier.width(
                                    if (isPortraitScreen) {
                                        8.sdpAtLeast(6f)
                                    } else {
                                        (17f * effectiveContentScale).sdp()
                                    },
                                ),
                            )
                            Text(
                                text = "→",
                                modifier = Modifier,
                                color = Color.White,
                                fontSize = if (isPortraitScreen) {
                                    18.ssp()
                                } else {
                                    (34f * effectiveContentScale).ssp()
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A large preview that is still taller than wide, so it shows the portrait layout with a scale
 * factor of about 4.14 (1782/430) and the confirm button disabled.
 */
@Preview(
    name = "核心 · DevicePurposeSelectionDialogPreview · 状态验证",
    widthDp = 1782,
    heightDp = 2070,
    showBackground = true,
)
@Composable
private fun CoreDevicePurposeSelectionDialogPreview() {
    // The theme's 1920 design width is replaced by 430 inside the dialog because this preview area
    // is portrait.
    OrderSystemTheme(
        designWidthDp = 1920f,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF3F7FC)),
        ) {
            // No onOutsideClick is passed, so neither backdrop tap handling nor the close button
            // appears.
            CoreDevicePurposeSelectionDialog(
                title = CoreDevicePurposeDefaults.DialogTitle,
                selectedOption = coreDevicePurposeOptions.first(),
                confirmText = CoreDevicePurposeDefaults.ConfirmText,
                confirmEnabled = false,
                onSelect = {},
                onConfirm = {},
            )
        }
    }
}

/**
 * A phone-sized preview whose width equals the 430 design width, giving a scale factor of 1, with
 * the confirm button enabled so its shadow is drawn.
 */
@Preview(
    name = "核心 · DevicePurposeSelectionDialogPreview · 手机竖屏",
    widthDp = 430,
    heightDp = 932,
    showBackground = true,
)
@Composable
private fun CoreDevicePurposeSelectionDialogPortraitPreview() {
    OrderSystemTheme(designWidthDp = 1920f) {
        CoreDevicePurposeSelectionDialog(
            title = CoreDevicePurposeDefaults.DialogTitle,
            selectedOption = coreDevicePurposeOptions.first(),
            confirmText = CoreDevicePurposeDefaults.ConfirmText,
            confirmEnabled = true,
            onSelect = {},
            onConfirm = {},
        )
    }
}
