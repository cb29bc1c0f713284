/*
 * Records where a pending session came from; it is persisted by name.
 */
package com.selvero.xyxpos.core.data.payment

enum class QrisSessionSource {
    POS,
    SELF
}
