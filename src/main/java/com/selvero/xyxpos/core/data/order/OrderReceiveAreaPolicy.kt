package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings

/**
 * With all areas enabled every order shows, even one with a null areaId; otherwise isAreaVisible
 * decides.
 */
object OrderReceiveAreaPolicy {
  /**
   * Self-service orders and no-table or takeout orders are always visible;
   * other orders are filtered by the configured table areas.
   */
  fun isVisible(
    settings: TableDisplayAreaSettings,
    source: String?,
    orderType: String?,
    areaId: Long?,
  ): Boolean = settings.allAreasEnabled ||
    source == "SELF" ||
    orderType == OrderType.NO_TABLE_IN.apiValue ||
    orderType == OrderType.TAKE_OUT.apiValue ||
    settings.isAreaVisible(areaId)
}
