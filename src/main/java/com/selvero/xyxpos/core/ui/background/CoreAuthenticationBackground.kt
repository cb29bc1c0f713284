/*
 * Draws the authentication screen backdrop in three layers: a fixed dark fill, a blurred drawable
 * image cropped to fill the box when the bitmap is non-null, and a translucent darkening layer on
 * top. The darkening layer appears whenever the shared selection holds an image path or a preset.
 * The selection is read from AppBackgroundStore as lifecycle-aware state, so the overlay follows
 * new values emitted by the store. The drawn image is always the same login drawable, whatever the
 * selection holds.
 */
package com.selvero.xyxpos.core.ui.background

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage

@Composable
fun CoreAuthenticationBackground(modifier: Modifier = Modifier) {
    val state by AppBackgroundStore.selection.collectAsStateWithLifecycle()
    val bitmap = rememberAppBackgroundImage(
        R.drawable.login_password_bg,
        blurRadius = 12.dp,
    )

    // The solid fill shows on its own while the bitmap is null, and it also shows through any
    // transparent pixels of the image.
    Box(
        modifier = modifier.background(Color(0xFF1C1B1B)),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Darken the artwork while a custom background is selected
        if (state.imagePath != null || state.preset != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x80131326)),
            )
        }
    }
}
