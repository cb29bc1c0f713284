/*
 * Three distribution categories, each mapped to a snake_case wireValue string.
 */
package com.selvero.xyxpos.sync.metrics

enum class SyncDistributionCategory(val wireValue: String) {
    BUSINESS_MESSAGE("business_message"),
    DATA_TASK("data_task"),
    TRANSPORT_CONTROL("transport_control")
}
