/*
 * Pairs each manual store sync task with its request id, plus an optional role request id.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

internal data class ManualStoreItems(
    val tasks: Map<RealDataSyncTask, String>,
    val roleRequestId: String?,
)
