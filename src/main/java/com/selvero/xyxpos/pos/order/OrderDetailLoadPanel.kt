/*
 * Full-screen white placeholder for an order detail that is loading or failed to load: one flag
 * switches between a centered spinner and an error message with a retry button.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults

/**
 * Stateless: it keeps no flag of its own, so the error view stays until the caller passes
 * loadFailed as false; onRetry only reports the tap.
 */
@Composable
fun OrderDetailLoadPanel(
    loadFailed: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Failure view: the message and the retry button stack vertically and stay centered by the
        // Column's arrangement.
        if (loadFailed) {
            Text(
                text = stringResource(R.string.core_common_failed_to_load_data),
                fontSize = 24.ssp,
                lineHeight = 32.ssp,
            )
            TextButton(
                onClick = onRetry,
                contentPadding = CoreButtonDefaults.textContentPadding(),
            ) {
                Text(
                    text = stringResource(R.string.core_common_try_again),
                )
            }
        } else {
            // Any state other than failure, including the first load, shows an indeterminate
            // spinner with no text.
            CircularProgressIndicator(
                modifier = Modifier.size(40.sdp),
                color = Color(0xFFFF5C00),
                strokeWidth = 3.sdp,
            )
        }
    }
}
