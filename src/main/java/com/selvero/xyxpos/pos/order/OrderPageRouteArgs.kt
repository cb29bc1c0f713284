/*
 * Holds the Intent extra keys that carry an order page's destination: desk, table, member, guest
 * count, service staff, order type, workflow stage, order ids and page module.
 */
package com.selvero.xyxpos.pos.order

internal object OrderPageRouteArgs {
    const val EXTRA_DESK_ID = "extra_desk_id"
    const val EXTRA_DESK_RECORD_ID = "extra_desk_record_id"
    const val EXTRA_TABLE_NAME = "extra_table_name"
    const val EXTRA_MEMBER_TEXT = "extra_member_text"
    const val EXTRA_GUEST_COUNT_TEXT = "extra_guest_count_text"
    const val EXTRA_SERVICE_STAFF_TEXT = "extra_service_staff_text"
    const val EXTRA_MEMBER_ID = "extra_member_id"
    const val EXTRA_SERVICE_STAFF_ID = "extra_service_staff_id"
    const val EXTRA_ORDER_TYPE = "extra_order_type"
    const val EXTRA_WORKFLOW_STAGE = "extra_workflow_stage"
    const val EXTRA_ORDER_ID = "extra_order_id"
    /**
     * This flag is stripped when the destination is saved, so a restored page never carries it.
     */
    const val EXTRA_CONFIRMED_OPEN_DESK_PAGE = "extra_confirmed_open_desk_page"
    const val EXTRA_OPEN_DESK_REMARK_TEXT = "extra_open_desk_remark_text"
    const val EXTRA_PAGE_MODULE = "extra_page_module"
    const val EXTRA_RELATED_ORDER_IDS = "extra_related_order_ids"
}
