/*
 * Lists order-intake sources, each tied to the string key it is stored under.
 */
package com.selvero.xyxpos.core.data.order

/** 接单来源及其持久化键。 */
enum class OrderReceiveSource(internal val persistedName: String) {
  ALL("ORDER_SOURCE_ALL"),
  KIOSK("ORDER_SOURCE_KIOSK"),
  PAD("ORDER_SOURCE_PAD"),
  MOBILE_QUICK_ORDER("ORDER_SOURCE_MOBILE_QUICK_ORDER"),
  MOBILE_TABLE_ORDER("ORDER_SOURCE_MOBILE_TABLE_ORDER"),
  THIRD_PARTY_DELIVERY("ORDER_SOURCE_THIRD_PARTY_DELIVERY"),
  ;

  companion object {
    /**
     * An unknown stored key yields null, not an exception.
     */
    internal fun fromPersistedName(value: String): OrderReceiveSource? = entries.firstOrNull {
      it.persistedName == value
    }
  }
}
