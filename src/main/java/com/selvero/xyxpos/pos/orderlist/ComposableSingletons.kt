/*
 * Holds composable lambdas for the store order date-range dialog: two outlined icons that share
 * one gray tint, the confirm button's label, and two previews. The previews render the dialog with
 * a label taken from a StoreOrderTimeType, a fixed range string and empty callbacks. Each lambda
 * is created once, when the object is first used, so callers pass the same instance on every
 * recomposition.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType

/**
 * None of these lambdas captures caller values, so one instance of each can be shared by every
 * use.
 */
object `ComposableSingletonsStoreOrderDateRangeDialogKt` {
  /**
   * Clock icon. Its contentDescription is null, so accessibility services treat it as decorative
   * and announce nothing for it.
   */
  internal val clockIcon: @Composable ()
     -> Unit =
     {
        Icon(imageVector = Icons.Outlined.AccessTime,
             contentDescription = null,
             tint = Color(0xFF6A7282))
      }
  // Sample dialog with a fixed order-time range
  internal val orderTimeRangeDialogPreview: @Composable ()
     -> Unit =
     {
        StoreOrderDateRangeDialog(stringResource(StoreOrderTimeType.ORDER_TIME.labelResId),
                                  StoreOrderTimeType.ORDER_TIME,
                                  "12/02/2026 00:00 - 12/02/2026 23:59",
                                  {
                                  },
                                  {
                                  })
      }
  // Sample dialog with a fixed business-date range
  internal val businessDateRangeDialogPreview: @Composable ()
     -> Unit =
     {
        StoreOrderDateRangeDialog(stringResource(StoreOrderTimeType.BUSINESS_DATE.labelResId),
                                  StoreOrderTimeType.BUSINESS_DATE,
                                  "12/02/2026 - 12/02/2026",
                                  {
                                  },
                                  {
                                  })
      }
  /**
   * Calendar icon with the same gray tint and null description as the clock icon, so the two icons
   * look alike.
   */
  internal val dateRangeIcon: @Composable ()
     -> Unit =
     {
        Icon(imageVector = Icons.Outlined.DateRange,
             contentDescription = null,
             tint = Color(0xFF6A7282))
      }
  /**
   * Button body: the confirm string from core resources, centered in a Box, in white, sized with
   * 24.ssp() and medium weight. The white text depends on the button's container colour for
   * contrast.
   */
  internal val confirmButtonContent: @Composable ()
     -> Unit =
     {
        Box(contentAlignment = Alignment.Center) { Text(text = stringResource(R.string.core_common_confirm),
                                                        color = Color.White,
                                                        fontSize = 24.ssp(),
                                                        fontWeight = FontWeight.Medium,) }
      }
}
