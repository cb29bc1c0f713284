/*
 * Holds two composable lambdas as object fields, so each is created once and reused rather than
 * rebuilt on every composition. One draws the content of the order-creation wait dialog. The other
 * shows the whole SelfOrderCreatingDialog for previewing. All sizes go through sdp and text
 * through ssp, so the layout scales with the screen.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

object `ComposableSingletonsSelfOrderCreatingDialogKt` {
    // Dialog body: progress spinner above the "creating order" label
    internal val creatingOrderDialogBody: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 26.sdp(), vertical = 30.sdp()),
            verticalArrangement = Arrangement.spacedBy(17.sdp()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the spinner animates indefinitely instead of showing
            // a fraction.
            CircularProgressIndicator(
                modifier = Modifier.Companion.size(39.sdp()),
                color = Color(0xFFFF5C00),
                strokeWidth = 3.sdp()
            )
            // The label is resolved with stringResource during composition, so it follows the
            // current locale.
            Text(
                text = stringResource(R.string.self_creating_order),
                color = Color(0xFF24140D),
                fontSize = 17.ssp(),
                fontWeight = FontWeight.Companion.Bold,
                textAlign = TextAlign.Companion.Center
            )
        }
    }

    /**
     * Calls SelfOrderCreatingDialog with no arguments, so the preview shows it with its default
     * parameters.
     */
    internal val orderCreatingDialogPreview: @Composable () -> Unit = {
        SelfOrderCreatingDialog()
    }
}
