/*
 * Supplies an empty applied-task result for remote snapshot commits.
 */
package com.selvero.xyxpos.sync.order

private suspend fun emptyRemoteSnapshotCommitResult(): OrderSyncTaskService.AppliedTaskResult =
    OrderSyncTaskService.AppliedTaskResult()
