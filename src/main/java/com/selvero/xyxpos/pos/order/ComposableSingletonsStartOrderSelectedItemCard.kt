/*
 * Provides two composable lambdas that take no parameters. The first builds one
 * StartOrderSelectedItemUiState with fixed ids, texts, three package children and weightDishes
 * set. It then passes that state to StartOrderSelectedItemCard with an empty click handler. The
 * second draws the refunded-dish string resource on its own as a compact styled label.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

/**
 * All values are fixed. totalAmountText is supplied as text, not computed from quantity 2, and
 * selected = false means this card is drawn unselected.
 */
internal val selectedItemCardLambda: @Composable () -> Unit = {
    StartOrderSelectedItemCard(
        item = StartOrderSelectedItemUiState(
            orderItemId = 1L,
            productId = 1L,
            lineId = 10L,
            name = "超级可口肥牛豆腐豆芽汤",
            specText = "小份",
            practiceText = "微辣、普通汤底",
            ingredientText = "牛肉 x4、玉米 x4",
            packageChildren = listOf(
                OrderPackageChildUiState(name = "牛肉汉堡", quantity = 1),
                OrderPackageChildUiState(name = "薯条", quantity = 1),
                OrderPackageChildUiState(name = "可乐", quantity = 2)
            ),
            count = 2,
            totalPriceText = "$50.00",
            weightDishes = true
        ),
        selected = false,
        onClick = {}
    )
}

/**
 * Padding goes through sdp and text sizes through ssp. With softWrap off and maxLines 1, text
 * wider than the available space is clipped instead of wrapping to a second line. The leading FF
 * alpha byte makes the color fully opaque.
 */
internal val refundedLabelLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.pos_order_dish_refunded),
        modifier = Modifier.padding(horizontal = 5.sdp(), vertical = 2.sdp()),
        color = Color(0xFFFF5C00),
        fontSize = 14.ssp(),
        fontWeight = FontWeight.Medium,
        lineHeight = 18.ssp(),
        softWrap = false,
        maxLines = 1
    )
}
