/*
 * Holds one row of the process-upload queue: the shop, process, order and record it belongs to,
 * the frozen request text with its digest, retry scheduling, a lease, and a state taken from the
 * string constants below.
 */
package com.selvero.xyxpos.core.data.order

data class OrderProcessUploadTaskEntity(
  val deptId: Long,
  val processId: Long,
  val orderId: Long? = null,
  val recordId: Long? = null,
  val ownerSn: String? = null,
  val transport: String = "PROCESS",
  val state: String = LOCAL,
  val boundaryId: String? = null,
  val boundaryType: String? = null,
  val requestPayload: String? = null,
  val requestDigest: String? = null,
  val attemptCount: Int = 0,
  val nextAttemptAtMillis: Long = 0L,
  val leaseToken: String? = null,
  val leaseUntilMillis: Long = 0L,
  val lastError: String? = null,
  val createdAtMillis: Long,
  val updatedAtMillis: Long,
  val acknowledgedAtMillis: Long? = null,
) {
  /**
   * A new task starts as LOCAL, which is the default state.
   */
  companion object {
    const val LOCAL = "LOCAL"
    const val PENDING = "PENDING"
    const val NEEDS_REVIEW = "NEEDS_REVIEW"
    const val IN_FLIGHT = "IN_FLIGHT"
    const val WAITING_DEPENDENCY = "WAITING_DEPENDENCY"
    const val ACKNOWLEDGED = "ACKNOWLEDGED"
  }
}
