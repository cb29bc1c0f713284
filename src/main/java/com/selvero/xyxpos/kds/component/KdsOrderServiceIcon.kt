/*
 * Shows the icon for an order's service type. Each of the three types gets its own Material icon
 * and fixed tint, drawn at 24 scaled units on top of the caller's modifier.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.TakeoutDining
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.kds.bean.KdsOrderServiceType

@Composable
fun KdsOrderServiceIcon(
    serviceType: KdsOrderServiceType,
    modifier: Modifier = Modifier,
) {
    // The when is an expression with no else branch, so a new service type fails to compile until
    // it gets a pair here.
    val (imageVector, tint) = when (serviceType) {
        KdsOrderServiceType.DINE_IN -> Icons.Filled.TableRestaurant to Color(0xFF3B82F6)
        KdsOrderServiceType.NO_TABLE_DINE_IN -> Icons.Filled.Restaurant to Color(0xFF8B5CF6)
        KdsOrderServiceType.TAKEAWAY -> Icons.Filled.TakeoutDining to Color(0xFF14B8A6)
    }
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = modifier.size(24.sdp()),
        tint = tint,
    )
}
