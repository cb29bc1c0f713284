/*
 * Holds the delay-limit constant in the JVM facade class ShopOrderFlowSettingsKt.
 */
@file:JvmName("ShopOrderFlowSettingsKt")

package com.selvero.xyxpos.core.data.shop

const val MAX_AUTO_TABLE_CLEAR_DELAY_MINUTES = 99_999
