/*
 * Shows the member center's empty state: a fixed-size illustration above centered text. Glide
 * decodes the illustration into a bitmap kept in Compose state. A provider can load that bitmap
 * once and share it through a composition local, so every empty state beneath it reuses one copy.
 * An empty state with no provider above it loads its own copy. Preview and inspection tools paint
 * the drawable directly and skip Glide.
 */
package com.selvero.xyxpos.pos.member

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import kotlinx.coroutines.awaitCancellation

/**
 * Illustration size in sdp units. It sets the layout box and, once converted to pixels, the size
 * Glide decodes to.
 */
private const val ILLUSTRATION_WIDTH = 466
private const val ILLUSTRATION_HEIGHT = 311

/**
 * The null default means no provider is above, so the illustration falls back to loading its own
 * bitmap.
 */
private val LocalMemberCenterIllustration = compositionLocalOf<State<Bitmap?>?> { null }

@Composable
fun MemberCenterEmptyState(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MemberCenterEmptyIllustration()
        Spacer(Modifier.height(20.sdp))
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.sdp),
            color = Color(0xFF0A0A0A),
            fontSize = 24.ssp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun MemberCenterEmptyIllustration() {
    val imageModifier = Modifier.size(width = ILLUSTRATION_WIDTH.sdp, height = ILLUSTRATION_HEIGHT.sdp)
    // Inspection mode has no running Glide or drawn view to wait on, so the resource is painted
    // synchronously here.
    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(R.drawable.member_search_empty_state),
            contentDescription = null,
            modifier = imageModifier,
            contentScale = ContentScale.Fit
        )
        return
    }

    // A provided state wins, and a local load starts only when no provider is present.
    val bitmapState = LocalMemberCenterIllustration.current ?: rememberMemberCenterIllustration()
    val bitmap = bitmapState.value
    if (bitmap == null) {
        // While the bitmap is null (before loading finishes or after Glide clears it), a spacer of
        // the same size holds the space so the text does not jump.
        Spacer(imageModifier)
    } else {
        // Keyed on the bitmap, so the conversion runs again only when Glide delivers a new bitmap.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = imageModifier,
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun MemberCenterIllustrationProvider(content: @Composable () -> Unit) {
    val bitmapState = rememberMemberCenterIllustration()
    CompositionLocalProvider(
        LocalMemberCenterIllustration provides bitmapState,
        content = content
    )
}

@Composable
private fun rememberMemberCenterIllustration(): State<Bitmap?> {
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    // The value is kept at least 1 px so the Glide target always gets a positive size, even if
    // rounding yields 0.
    val widthPx = with(density) { ILLUSTRATION_WIDTH.sdp.roundToPx() }.coerceAtLeast(1)
    val heightPx = with(density) { ILLUSTRATION_HEIGHT.sdp.roundToPx() }.coerceAtLeast(1)
    // Changing context or pixel size creates a fresh null state, and the effect below reloads with
    // the same keys.
    val bitmapState = remember(context, widthPx, heightPx) { mutableStateOf<Bitmap?>(null) }

    CoreLaunchedEffect(view, context, widthPx, heightPx) {
        // Defer decoding until the view has drawn once
        view.awaitNextDraw()
        val glideRequests = Glide.with(context)
        val target = object : CustomTarget<Bitmap>(widthPx, heightPx) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Writing the state recomposes every illustration that reads it, including those
                // reached through the provider.
                bitmapState.value = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Glide calls this when the target is cleared, so readers fall back to the spacer
                // rather than holding a released bitmap.
                bitmapState.value = null
            }
        }
        try {
            glideRequests.asBitmap()
                .load(R.drawable.member_search_empty_state)
                .fitCenter()
                .into(target)
            // Suspends until the effect is cancelled by leaving composition or by a key change,
            // which keeps the request tied to this effect's lifetime.
            awaitCancellation()
        } finally {
            // Clearing the target cancels a pending load and lets Glide reclaim the bitmap, which
            // in turn fires onLoadCleared.
            glideRequests.clear(target)
        }
    }

    return bitmapState
}

@Preview
@Composable
private fun MemberCenterEmptyStatePreview() {
    OrderSystemTheme {
    }
}
