package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.pos.bean.member.MemberCreateResult
import java.math.BigDecimal

// Builds a local member record from a freshly created member; the shop name is only
// filled in when the cached shop info belongs to the given shop.
private fun MemberCreateResult.toMemUserEntity(shopId: Long): MemUserEntity {
    // Arguments are positional, so they must follow MemUserEntity's constructor order. A change
    // there shifts values silently when adjacent types match. Fields the create result lacks stay
    // null, and the numeric fields start at zero.
    return MemUserEntity(
        memberId,
        input.name,
        input.mobile,
        input.memberCode,
        null,
        null,
        null,
        null,
        null,
        input.sex,
        input.birthday,
        "POS",
        null,
        input.address,
        false,
        input.remark,
        shopId,
        ShopInfoManager.peekShopInfo()?.takeIf { it.id == shopId }?.name,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        0L,
        null,
        null,
        null,
        null,
        null
    )
}
