/*
 * Holds a design-time preview of the package option dialog and a composable that draws its confirm
 * label from a string resource. The preview builds one dialog state from a package product plus
 * its content items and hands the dialog no-op dismiss and confirm callbacks, so taps in the
 * preview change nothing.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState

import java.math.BigDecimal

@Composable
@Preview
private fun DialogPreview() {
    // The product is flagged as a package, and its two content items at 10.0 each add up to its
    // 20.0 price, so the numbers shown stay consistent; the tint value is passed through as a raw
    // ARGB long.
    SelfPackageOptionDialog(
        state = SelfProductOptionDialogUiState(
            product = SelfOrderProductUiState(
                id = 10L,
                categoryId = 1L,
                name = "夏日套餐",
                price = BigDecimal("20.0"),
                priceText = "$ 20",
                targetId = 1L,
                imageTintArgb = 4294963896L,
                isPackage = true,
            ),
            packageItems = listOf(
                SelfPackageContentUiState(
                    goodsId = 1L,
                    name = "圣代",
                    count = 1,
                    price = BigDecimal("10.0"),
                ),
                SelfPackageContentUiState(
                    goodsId = 2L,
                    name = "冰咖啡",
                    count = 1,
                    price = BigDecimal("10.0"),
                ),
            ),
        ),
        onDismiss = { },
        onConfirm = { },
    )
}

/**
 * 描述：OptionDialog 确认按钮文字
 */
@Composable
private fun confirmLabel() {
    // With a bare Modifier the Box only wraps the text and centers it, leaving size and background
    // to whatever button hosts this label.
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
        // The label is fixed to white bold text, and its size of 11 goes through ssp rather than a
        // plain sp value.
        Text(
            text = stringResource(R.string.core_common_confirm),
            color = Color.White,
            fontSize = ssp(11),
            fontWeight = FontWeight.Bold,
        )
    }
}
