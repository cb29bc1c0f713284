/*
 * Looks up a member by dynamic code through the remote member repository and returns its nullable
 * result directly.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository

suspend fun queryMemberByDynamicCode(dynamicCode: String): MemUserEntity? {
    return MemberRemoteRepository.fetchMemberByDynamicCode(dynamicCode)
}
