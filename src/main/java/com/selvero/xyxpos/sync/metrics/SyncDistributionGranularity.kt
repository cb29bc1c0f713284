/*
 * Declaration order follows the G0–G4 suffixes, so each constant's ordinal equals its wire number.
 */
package com.selvero.xyxpos.sync.metrics

enum class SyncDistributionGranularity(val wireValue: String) {
    CONTROL("G0"),
    INCREMENTAL("G1"),
    ENTITY_SNAPSHOT("G2"),
    DOMAIN_SNAPSHOT("G3"),
    FULL_MASTER_DATA("G4")
}
