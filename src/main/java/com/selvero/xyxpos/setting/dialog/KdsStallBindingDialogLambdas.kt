/*
 * Holds composable lambdas for the KDS stall-binding dialog: one draws its heading as bold black
 * text at 30.ssp, the other renders the dialog with two sample stalls in PARTIAL mode while
 * dismiss and submit do nothing.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R

internal val kdsStationBindingTitleLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.setting_kds_station_binding),
        color = Color.Black,
        fontSize = 30.ssp(),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Only ID 1L is pre-bound, matching the first listed stall; the 2L stall is left out.
 */
internal val kdsStallBindingDialogPreviewLambda: @Composable () -> Unit = {
    KdsStallBindingDialog(
        allStalls = listOf(
            ShopStallEntity(1L, "热菜档口", 1L),
            ShopStallEntity(2L, "凉菜档口", 1L)
        ),
        initialMode = KdsStallBindingMode.PARTIAL,
        initialBoundStallIds = setOf(1L),
        onDismiss = {},
        onSubmit = { _, _ -> }
    )
}
