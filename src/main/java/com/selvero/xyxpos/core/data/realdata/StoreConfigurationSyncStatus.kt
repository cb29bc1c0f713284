/*
 * States of a store-configuration sync, including outcomes and not-applicable.
 */
package com.selvero.xyxpos.core.data.realdata

enum class StoreConfigurationSyncStatus {
    WAITING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
    NOT_APPLICABLE
}
