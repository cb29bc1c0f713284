/*
 * Builds a non-null member identity from nullable fields: null values become empty strings, and a
 * blank name falls back to other values.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfMemberIdentityProjection(
    val memberName: String,
    val memberNo: String,
    val memberMobile: String,
    val memberEmail: String,
)

fun resolveSelfMemberIdentity(
    memberId: Long,
    memberName: String?,
    memberNo: String?,
    memberMobile: String?,
    memberEmail: String?,
): SelfMemberIdentityProjection {
    /**
     * The number is resolved first because the name fallback reads it; for example, a name of "
     * ", a null number and id 42 give the name "42".
     */
    val resolvedMemberNo = memberNo.orEmpty()
    // Display name falls back to the member number, then to the member id
    val resolvedMemberName = memberName.orEmpty().ifBlank { resolvedMemberNo }.ifBlank { memberId.toString() }
    return SelfMemberIdentityProjection(
        memberName = resolvedMemberName,
        memberNo = resolvedMemberNo,
        memberMobile = memberMobile.orEmpty(),
        memberEmail = memberEmail.orEmpty(),
    )
}
