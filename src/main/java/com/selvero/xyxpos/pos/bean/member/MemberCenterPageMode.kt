/*
 * Lists the two modes a member center page can take: the center view or transaction detail.
 */
package com.selvero.xyxpos.pos.bean.member

enum class MemberCenterPageMode {
    CENTER,
    TRANSACTION_DETAIL
}
