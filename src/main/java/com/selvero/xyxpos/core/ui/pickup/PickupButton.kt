/*
 * Draws the pickup-order action button: a Surface in the given shape, with colours and border
 * chosen from the style, the enabled flag and optional ButtonColors, wrapping a clickable Row that
 * holds an optional icon and the label. Colours resolve in priority order: explicit colors first,
 * then the disabled look, then the style. The Row, not the Surface, carries the click handler,
 * minimum height and padding. Font size and line height are settled before the label is drawn
 * through CoreActionButtonText.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * Shared accent: the PRIMARY fill, the OUTLINE border, and the text colour for OUTLINE and SOFT.
 */
val PickupOrange = Color(0xFFFF5C00)

/**
 * 取件订单统一按钮。
 *
 * 统一采用全圆角，内部只处理颜色、描边、图标和文字。
 */
@Composable
fun PickupButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PickupButtonStyle = PickupButtonStyle.OUTLINE,
    enabled: Boolean = true,
    heightDp: Float = 72f,
    fontSizeSp: Int = 24,
    icon: Painter? = null,
    iconSizeDp: Float = 20f,
    preserveDesignHeight: Boolean = false,
    contentPadding: PaddingValues? = null,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fallbackMaxLines: Int = 3,
    shape: Shape = RoundedCornerShape(sdp(99)),
    colors: ButtonColors? = null,
    neutralBorderWidthDp: Float = 1f,
    textStyle: TextStyle = TextStyle.Default
) {
    // A non-null colors overrides style entirely and only switches on enabled; without it the
    // disabled colour beats any style, and OUTLINE and SOFT fall through to orange.
    val textColor = when {
        colors != null && enabled -> colors.contentColor
        colors != null -> colors.disabledContentColor
        !enabled -> Color(0xFF9C9C9C)
        style == PickupButtonStyle.PRIMARY -> Color.White
        style == PickupButtonStyle.NEUTRAL -> Color(0xFF19191C)
        else -> PickupOrange
    }
    // Same priority as textColor; OUTLINE and NEUTRAL fall through to white.
    val background = when {
        colors != null && enabled -> colors.containerColor
        colors != null -> colors.disabledContainerColor
        !enabled -> Color(0xFFE4E4E4)
        style == PickupButtonStyle.PRIMARY -> PickupOrange
        style == PickupButtonStyle.SOFT -> Color(0xFFFFEEE5)
        else -> Color.White
    }
    // The border ignores colors and depends only on enabled and style, so only enabled OUTLINE and
    // NEUTRAL get a stroke; OUTLINE is fixed at 2 in orange, while NEUTRAL uses
    // neutralBorderWidthDp.
    val border = if (!enabled || style == PickupButtonStyle.PRIMARY || style == PickupButtonStyle.SOFT) {
        null
    } else {
        BorderStroke(
            width = if (style == PickupButtonStyle.OUTLINE) sdp(2) else sdp(neutralBorderWidthDp),
            color = if (style == PickupButtonStyle.OUTLINE) PickupOrange else Color(0xFFE4E4E4)
        )
    }

    Surface(
        modifier = modifier,
        shape = shape,
        color = background,
        border = border
    ) {
        // With preserveDesignHeight, heightDp goes straight to sdp; otherwise sdpAtLeast also gets
        // 44 as its second argument.
        val adaptiveHeight = if (preserveDesignHeight) {
            sdp(heightDp)
        } else {
            sdpAtLeast(heightDp, 44f)
        }
        // A null contentPadding falls back to 20 horizontal and 10 vertical, both passed through
        // sdp.
        val adaptivePadding = contentPadding ?: PaddingValues(horizontal = sdp(20), vertical = sdp(10))
        val sizedFontSize = ssp(fontSizeSp)
        // A larger sp minimum wins over the scaled design size.
        val effectiveMinFontSize = if (minFontSize.isSp && minFontSize.value > sizedFontSize.value) {
            minFontSize
        } else {
            sizedFontSize
        }
        // A non-default textStyle supplies its own line height, and a set minFontSize leaves it
        // unspecified; otherwise it is 1.5 times the design size, so fontSizeSp 24 gives ssp(36f).
        val resolvedLineHeight = when {
            textStyle != TextStyle.Default -> textStyle.lineHeight
            minFontSize != TextUnit.Unspecified -> TextUnit.Unspecified
            else -> ssp(fontSizeSp * 1.5f)
        }
        // Because clickable comes before heightIn and padding, the click area covers the padded
        // minimum height.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .heightIn(min = adaptiveHeight)
                .padding(adaptivePadding),
            horizontalArrangement = Arrangement.spacedBy(sdp(8), Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                // An unspecified tint keeps the painter's own colours rather than textColor.
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(iconSizeDp)),
                    tint = Color.Unspecified
                )
            }
            // fontSize is the larger of the scaled size and an sp minFontSize, while the raw
            // minFontSize is still passed on.
            CoreActionButtonText(
                text = text,
                color = textColor,
                fontSize = effectiveMinFontSize,
                minFontSize = minFontSize,
                fontWeight = FontWeight.Medium,
                maxLines = fallbackMaxLines,
                style = if (textStyle != TextStyle.Default) {
                    textStyle
                } else if (resolvedLineHeight != TextUnit.Unspecified) {
                    TextStyle(lineHeight = resolvedLineHeight)
                } else {
                    TextStyle.Default
                }
            )
        }
    }
}

/** The pickup accent colour (same as [PickupOrange]). */
@get:JvmName("getPickupOrangeLowercase")
val pickupOrange: Color get() = PickupOrange
