/*
 * Turns a queued process-upload task into an upload request, checking in turn shop and device
 * ownership, boundary order revisions, payload digest, decoded validity and payload identity; each
 * failed check throws rather than returning.
 */
package com.selvero.xyxpos.core.data.order

internal fun decodeOrderProcessUploadTask(
  task: OrderProcessUploadTaskEntity,
  boundary: OrderProcessUploadBoundaryEntity,
  shopId: Long,
  ownerSn: String,
): OrderProcessUploadRequest {
  // A blank owner is refused even when the task and the caller agree on it.
  require(
    shopId > 0L &&
      task.deptId == shopId &&
      task.ownerSn == ownerSn &&
      ownerSn.isNotBlank() &&
      task.transport == "PROCESS",
  ) { "流程责任不属于当前门店和设备" }
  OrderProcessUploadQueuePolicy.requiredOrderRevisions(task, boundary)
  val payload = requireNotNull(task.requestPayload)
  require(task.requestDigest == OrderProcessStore.digest(payload)) { "流程请求摘要不一致" }
  return decodeOrderProcessFrozenPayload(payload).requireValid().also { request ->
    OrderProcessUploadQueuePolicy.requirePayloadIdentity(
      task = task,
      processId = request.id,
      orderId = request.orderId,
      recordId = request.recordId,
      shopId = shopId,
    )
  }
}
