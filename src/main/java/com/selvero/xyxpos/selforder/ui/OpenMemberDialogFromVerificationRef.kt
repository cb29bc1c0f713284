package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and descriptor as OpenMemberDialogRef; the two are separate classes with identical
 * behaviour.
 */
private class OpenMemberDialogFromVerificationRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "openMemberDialog",
    "openMemberDialog()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).openMemberDialog()
    }
}
