/*
 * The six kinds of desk edit; only DINERS, CANCEL and MOVE add extra rules.
 */
package com.selvero.xyxpos.core.data.order

enum class DeskEditingKind {
    DINERS,
    REMARK,
    MEMBER,
    SERVICE_STAFF,
    CANCEL,
    MOVE,
}
