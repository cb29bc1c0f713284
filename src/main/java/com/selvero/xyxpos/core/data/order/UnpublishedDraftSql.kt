/*
 * Both queries take a shop ID and a list of order IDs. The count keeps listed orders that are not
 * deleted and not reported, have a hold_order row, and have no payment and no backend
 * acknowledgement. Each such order must also have either no desk record, or a desk record with no
 * desk and no live order outside the list.
 */
package com.selvero.xyxpos.core.data.order

/** SQL for counting unpublished draft orders and selecting the order processes they own. */
const val UNPUBLISHED_DRAFT_ORDERS_SQL = "SELECT COUNT(*) FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = :shopId AND o.id IN (:orderIds) AND (o.desk_record_id IS NULL OR (EXISTS (SELECT 1 FROM desk_record d WHERE d.id = o.desk_record_id AND d.deptId = :shopId AND d.deskId IS NULL) AND NOT EXISTS (SELECT 1 FROM order_info sibling WHERE sibling.is_deleted = 0 AND sibling.dept_id = :shopId AND sibling.desk_record_id = o.desk_record_id AND sibling.id NOT IN (:orderIds)))) AND COALESCE(o.reported, 0) = 0 AND EXISTS (SELECT 1 FROM hold_order h WHERE h.is_deleted = 0 AND h.id = o.id AND h.dept_id = :shopId) AND NOT EXISTS (SELECT 1 FROM order_payment p WHERE p.order_id = o.id AND p.dept_id = :shopId) AND NOT EXISTS (SELECT 1 FROM order_backend_acknowledgement a WHERE a.order_id = o.id AND a.dept_id = :shopId)"

/**
 * A process matches by its order ID. If it has no order ID, it matches through a listed order's
 * desk record, or by a record ID that equals a listed order ID when no desk record has that ID.
 */
const val DRAFT_OWNED_PROCESSES_SQL = "SELECT id FROM order_process p WHERE dept_id = :shopId AND (order_id IN (:orderIds) OR (order_id IS NULL AND (EXISTS (SELECT 1 FROM order_info o WHERE o.is_deleted = 0 AND o.dept_id = :shopId AND o.id IN (:orderIds) AND o.desk_record_id = p.record_id) OR (record_id IN (:orderIds) AND NOT EXISTS (SELECT 1 FROM desk_record d WHERE d.id = p.record_id AND d.deptId = :shopId)))))"
