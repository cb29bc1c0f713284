/*
 * Which job a customer-display screen serves: pickup calls or the dining queue.
 */
package com.selvero.xyxpos.core.pickup

enum class CdsScreenPurpose { PICKUP, DINING_QUEUE }
