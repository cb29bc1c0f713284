/*
 * Chooses between live rows and a snapshot, calling only the selected supplier.
 */
package com.selvero.xyxpos.pos.order

internal fun <T> resolveOrderApprovalDisplaySource(
  hasCurrentRows: Boolean,
  current: () -> T,
  snapshot: () -> T,
): T {
  return if (hasCurrentRows) current() else snapshot()
}
