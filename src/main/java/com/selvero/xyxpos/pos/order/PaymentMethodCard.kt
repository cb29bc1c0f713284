/*
 * Renders a selectable payment-method tile: an icon above a centered label, inside a rounded box
 * whose colors and border follow the enabled and selected flags. PaymentMethodCard fills in the
 * label from the channel entity and delegates to PaymentMethodSelectionCard, which draws the tile
 * and hands the icon to PaymentMethodIcon. That icon loads a remote image with Glide into an
 * ImageView hosted through AndroidView. Until Glide reports success it shows a type-based fallback
 * drawn from a drawable, a Material vector or text. A preview builds a sample entity and feeds the
 * resolved values back into the card.
 */
package com.selvero.xyxpos.pos.order

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType

@Composable
fun PaymentMethodCard(
    method: ShopPayChannelEntity,
    paymentMethodType: OrderPaymentMethodType,
    label: String,
    iconUrl: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A blank or whitespace-only label falls back to the entity name, and a null name gives an
    // empty string; a resource id resolved from the entity still overrides this text inside the
    // selection card.
    val resolvedLabel = label.ifBlank { method.name.orEmpty() }
    PaymentMethodSelectionCard(
        paymentMethodType = paymentMethodType,
        label = resolvedLabel,
        iconUrl = iconUrl,
        selected = selected,
        enabled = enabled,
        modifier = modifier,
        labelResId = method.resolvePaymentMethodLabelResId(paymentMethodType),
        onClick = onClick
    )
}

@Composable
fun PaymentMethodSelectionCard(
    paymentMethodType: OrderPaymentMethodType,
    label: String,
    iconUrl: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    labelResId: Int? = null,
    onClick: () -> Unit
) {
    // Enabled is checked before selected, so a disabled tile that is also selected gets the
    // disabled colors but still the thicker 1.5 border width, because the width only looks at
    // selected.
    val borderColor = when {
        !enabled -> Color(0xFFF0F0F0)
        selected -> Color(0xFFFF5C00)
        else -> Color(0xFFE4E4E4)
    }
    val backgroundColor = when {
        !enabled -> Color(0xFFF8F8F8)
        selected -> Color(0xFFFFEFE6)
        else -> Color.White
    }
    // Text color depends only on enabled; selection changes the border and background, not the
    // label.
    val textColor = if (enabled) Color(0xFF4B5563) else Color(0xFFC4C7CE)
    val shape = RoundedCornerShape(10.sdp)

    // The border is drawn after clipping with the same shape so it follows the rounded corners,
    // and the selected semantics let accessibility services report the selection state.
    Box(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor)
            .border(
                width = if (selected) 1.5.sdp else 1.sdp,
                color = borderColor,
                shape = shape
            )
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        // The minimum height keeps tiles with short and long labels the same height;
        // propagateMinConstraints passes the box's minimum size down so this column stretches to
        // it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 102.sdp)
                .padding(horizontal = 8.sdp, vertical = 10.sdp),
            verticalArrangement = Arrangement.spacedBy(8.sdp, Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PaymentMethodIcon(
                type = paymentMethodType,
                iconUrl = iconUrl,
                enabled = enabled
            )
            // When labelResId is non-null the localized string wins over the label argument, so a
            // caller passing both will never see its label text.
            Text(
                text = labelResId?.let { stringResource(it) } ?: label,
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 18.ssp,
                lineHeight = 27.ssp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun PaymentMethodIcon(
    type: OrderPaymentMethodType,
    iconUrl: String,
    enabled: Boolean
) {
    // The URL is trimmed first, so "  " counts as blank and only the fallback is shown, with no
    // ImageView created at all.
    val normalizedIconUrl = iconUrl.trim()
    if (normalizedIconUrl.isBlank()) {
        PaymentMethodFallbackIcon(
            type = type,
            enabled = enabled
        )
        return
    }

    // Keyed on the trimmed URL, so a new URL starts again with the flag false and shows the
    // fallback until its own image succeeds.
    val imageLoaded = remember(normalizedIconUrl) { mutableStateOf(false) }
    Box(
        modifier = Modifier.size(40.sdp),
        contentAlignment = Alignment.Center
    ) {
        // The fallback sits underneath the ImageView in the same box and is removed once the image
        // reports ready; on failure it stays visible.
        if (!imageLoaded.value) {
            PaymentMethodFallbackIcon(
                type = type,
                enabled = enabled
            )
        }
        // The whole ImageView is dimmed when disabled, whereas the fallback icon uses a grey tint
        // instead.
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
            },
            modifier = Modifier
                .matchParentSize()
                .alpha(if (enabled) 1f else 0.38f),
            update = { imageView ->
                // Skip reloading when the view is already bound to this URL.
                if (!imageView.markGlideModelIfChanged(normalizedIconUrl)) {
                    // When the URL did change, the flag is reset and the old drawable cleared so
                    // the previous URL's image is not shown while the new request is in flight.
                    return@AndroidView
                }
                imageLoaded.value = false
                imageView.setImageDrawable(null)
                Glide.with(imageView)
                    .load(normalizedIconUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Marks the image as not loaded so the fallback stays; returning false
                        // lets Glide carry on with its normal failure handling for the target.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            imageLoaded.value = false
                            return false
                        }

                        // Setting the flag hides the fallback on the next recomposition; returning
                        // false lets Glide put the drawable into the ImageView itself.
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            imageLoaded.value = true
                            return false
                        }
                    })
                    .into(imageView)
            }
        )
    }
}

@Composable
private fun PaymentMethodFallbackIcon(
    type: OrderPaymentMethodType,
    enabled: Boolean
) {
    // One tint is shared by all fallback shapes: a dark tint when enabled, a lighter grey when
    // disabled.
    val tint = Color(if (enabled) 0xFF121212 else 0xFFBDBDBD)
    // Several types share an icon: both cash types use the bills drawable, bank transfer and bank
    // card use the card drawable, and EDC, NFC and OTHER share the point-of-sale vector.
    when (type) {
        OrderPaymentMethodType.CASH,
        OrderPaymentMethodType.CASH_RMB -> PaymentMethodResourceIcon(R.drawable.payment_method_money_bills, tint)

        OrderPaymentMethodType.BANK_TRANSFER,
        OrderPaymentMethodType.BANK_CARD -> PaymentMethodResourceIcon(R.drawable.payment_method_credit_card_change, tint)

        // QRIS has no image here; it is drawn as bold text in a box of the same size as the other
        // icons.
        OrderPaymentMethodType.QRIS -> Box(
            modifier = Modifier.size(40.sdp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "QRIS",
                color = tint,
                fontSize = 18.ssp,
                fontWeight = FontWeight.Black
            )
        }

        OrderPaymentMethodType.QR_CODE -> PaymentMethodResourceIcon(R.drawable.payment_method_scan_qr, tint)

        OrderPaymentMethodType.MEMBER_BALANCE -> PaymentMethodMaterialIcon(Icons.Outlined.AccountBalanceWallet, tint)

        OrderPaymentMethodType.EDC,
        OrderPaymentMethodType.NFC,
        OrderPaymentMethodType.OTHER -> PaymentMethodMaterialIcon(Icons.Outlined.PointOfSale, tint)
    }
}

@Composable
private fun PaymentMethodResourceIcon(
    resId: Int,
    tint: Color
) {
    // The content description is null because the label text under the icon already names the
    // method.
    Icon(
        painter = painterResource(id = resId),
        contentDescription = null,
        modifier = Modifier.size(40.sdp),
        tint = tint
    )
}

@Composable
private fun PaymentMethodMaterialIcon(
    imageVector: ImageVector,
    tint: Color
) {
    // Same size and tint handling as the resource icon, only taking a vector instead of a drawable
    // id.
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.size(40.sdp),
        tint = tint
    )
}

@Preview(name = "Payment Method Card", showBackground = true, widthDp = 160)
@Composable
fun PaymentMethodCardPreview() {
    // The entity's type is set to the system channel type value, and the map is keyed by the same
    // id as the entity.
    val systemType = ShopPayChannelType.SYS.value
    val payChannelMap = mapOf(
        5L to PayChannelEntity(
            id = 5L,
            name = "Bank Card",
            icon = null,
            status = true,
            code = "bank_card",
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        )
    )
    val entity = ShopPayChannelEntity(
        id = 5L,
        deptId = 5L,
        name = "Bank Card",
        icon = null,
        status = true,
        type = systemType,
        channelId = 1L,
        createBy = "preview",
        createTime = "2026-04-22 10:00:00"
    )
    // Every card argument except selected and onClick is produced by the entity's resolve helpers
    // from this sample map, so the preview exercises those helpers with the tile.
    PaymentMethodCard(
        method = entity,
        paymentMethodType = entity.resolvePaymentMethodType(payChannelMap),
        label = entity.resolvePaymentMethodLabel(payChannelMap),
        iconUrl = entity.resolvePaymentMethodIconUrl(payChannelMap),
        selected = true,
        enabled = entity.isPaymentMethodEnabled(payChannelMap),
        onClick = {}
    )
}
