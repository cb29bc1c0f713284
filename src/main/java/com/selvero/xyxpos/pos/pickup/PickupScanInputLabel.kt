/*
 * Holds the localized pickup scan input text as a composable lambda, suitable for passing as a
 * label slot.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Line height 33 is 1.5 times font size 22, both in ssp.
 */
internal val pickupScanInputLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.pickup_scan_input),
        fontSize = 22.ssp,
        lineHeight = 33.ssp
    )
}
