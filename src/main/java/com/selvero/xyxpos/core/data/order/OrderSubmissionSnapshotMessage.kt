/*
 * Turns an order submission snapshot exception into user-facing text. The issue first selects a
 * string resource, then a display label for the affected item is chosen, and finally the issue
 * decides which format arguments go with that resource: none for an empty order, the item plus a
 * maximum count for the two ingredient-limit issues, or just the item otherwise. Only the
 * exception's fields are read, so the same exception always yields the same text.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.text.CoreText

fun OrderSubmissionSnapshotException.toUserText(): CoreText {
    // Because this when is used as an expression, it must cover every issue constant, so adding a
    // constant fails to compile until a resource is mapped here.
    val messageRes = when (issue) {
        OrderSubmissionSnapshotIssue.EMPTY_ORDER -> R.string.core_order_issue_empty_order
        OrderSubmissionSnapshotIssue.GOODS_MISSING -> R.string.core_order_issue_goods_missing
        OrderSubmissionSnapshotIssue.GOODS_DISABLED -> R.string.core_order_issue_goods_disabled
        OrderSubmissionSnapshotIssue.GOODS_DATA_INVALID -> R.string.core_order_issue_goods_data_invalid
        OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID -> R.string.core_order_issue_shop_scope_invalid
        OrderSubmissionSnapshotIssue.SPECIFICATION_MISSING -> R.string.core_order_issue_specification_missing
        OrderSubmissionSnapshotIssue.SPECIFICATION_DISABLED -> R.string.core_order_issue_specification_disabled
        OrderSubmissionSnapshotIssue.SPECIFICATION_CHANGED -> R.string.core_order_issue_specification_changed
        OrderSubmissionSnapshotIssue.PRACTICE_CONFIGURATION_INVALID -> {
            R.string.core_order_issue_practice_configuration_invalid
        }

        OrderSubmissionSnapshotIssue.PRACTICE_MISSING -> R.string.core_order_issue_practice_missing
        OrderSubmissionSnapshotIssue.PRACTICE_DISABLED -> R.string.core_order_issue_practice_disabled
        OrderSubmissionSnapshotIssue.PRACTICE_DATA_INVALID -> R.string.core_order_issue_practice_data_invalid
        OrderSubmissionSnapshotIssue.PRACTICE_UNREADABLE -> R.string.core_order_issue_practice_unreadable
        OrderSubmissionSnapshotIssue.PRACTICE_UNAVAILABLE -> R.string.core_order_issue_practice_unavailable
        OrderSubmissionSnapshotIssue.PRACTICE_CHANGED -> R.string.core_order_issue_practice_changed
        OrderSubmissionSnapshotIssue.PRACTICE_DUPLICATED -> R.string.core_order_issue_practice_duplicated
        OrderSubmissionSnapshotIssue.PRACTICE_SINGLE_ONLY -> R.string.core_order_issue_practice_single_only
        OrderSubmissionSnapshotIssue.INGREDIENT_DISABLED -> R.string.core_order_issue_ingredient_disabled
        OrderSubmissionSnapshotIssue.INGREDIENT_MISSING -> R.string.core_order_issue_ingredient_missing
        OrderSubmissionSnapshotIssue.INGREDIENT_DATA_INVALID -> {
            R.string.core_order_issue_ingredient_data_invalid
        }

        OrderSubmissionSnapshotIssue.INGREDIENT_UNREADABLE -> R.string.core_order_issue_ingredient_unreadable
        OrderSubmissionSnapshotIssue.INGREDIENT_UNAVAILABLE -> R.string.core_order_issue_ingredient_unavailable
        OrderSubmissionSnapshotIssue.INGREDIENT_CHANGED -> R.string.core_order_issue_ingredient_changed
        OrderSubmissionSnapshotIssue.INGREDIENT_DUPLICATED -> R.string.core_order_issue_ingredient_duplicated
        OrderSubmissionSnapshotIssue.INGREDIENT_QUANTITY_INVALID -> {
            R.string.core_order_issue_ingredient_quantity_invalid
        }

        OrderSubmissionSnapshotIssue.INGREDIENT_LIMIT_EXCEEDED -> {
            R.string.core_order_issue_ingredient_limit_exceeded
        }

        OrderSubmissionSnapshotIssue.INGREDIENT_TOTAL_EXCEEDED -> {
            R.string.core_order_issue_ingredient_total_exceeded
        }

        OrderSubmissionSnapshotIssue.PACKAGE_MISSING -> R.string.core_order_issue_package_missing
        OrderSubmissionSnapshotIssue.PACKAGE_DISABLED -> R.string.core_order_issue_package_disabled
        OrderSubmissionSnapshotIssue.PACKAGE_DATA_INVALID -> R.string.core_order_issue_package_data_invalid
        OrderSubmissionSnapshotIssue.PACKAGE_CHANGED -> R.string.core_order_issue_package_changed
        OrderSubmissionSnapshotIssue.PACKAGE_CONFIGURATION_INVALID -> {
            R.string.core_order_issue_package_configuration_invalid
        }

        OrderSubmissionSnapshotIssue.PACKAGE_SNAPSHOT_INVALID -> {
            R.string.core_order_issue_package_snapshot_invalid
        }

        OrderSubmissionSnapshotIssue.PACKAGE_CONTENT_CHANGED -> {
            R.string.core_order_issue_package_content_changed
        }

        OrderSubmissionSnapshotIssue.PACKAGE_GOODS_UNAVAILABLE -> {
            R.string.core_order_issue_package_goods_unavailable
        }
    }
    // The label falls back from the name to the id and then to a generic order resource, so its
    // type is whatever String and CoreText share. For example, a blank name with id 42 gives "42".
    // A blank name with a null id gives the order resource, since the null id becomes an empty
    // string.
    val item = itemName.ifBlank { itemId?.toString().orEmpty() }.ifBlank {
        CoreText.resource(R.string.core_common_order)
    }
    // These branches must match the placeholders each resource expects, so a resource and its
    // argument count have to change together.
    return when (issue) {
        // An empty order has no item to name, so the label computed above is ignored here.
        OrderSubmissionSnapshotIssue.EMPTY_ORDER -> CoreText.resource(messageRes)
        OrderSubmissionSnapshotIssue.INGREDIENT_LIMIT_EXCEEDED,
        OrderSubmissionSnapshotIssue.INGREDIENT_TOTAL_EXCEEDED -> {
            // Both limit issues need maximumCount. If the exception was built without it,
            // requireNotNull throws IllegalArgumentException instead of producing text.
            CoreText.resource(messageRes, item, requireNotNull(maximumCount))
        }

        else -> CoreText.resource(messageRes, item)
    }
}
