/*
 * Names the sections that make up a member's detail view.
 */
package com.selvero.xyxpos.core.data.member

enum class MemberDetailSection {
    PROFILE,
    CONSUMPTION,
    HISTORY,
}
