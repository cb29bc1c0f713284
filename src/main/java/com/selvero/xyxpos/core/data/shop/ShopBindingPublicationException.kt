/*
 * Records the expected and publication generations, and reuses the cause's message.
 */
package com.selvero.xyxpos.core.data.shop

class ShopBindingPublicationException(
    val expectedGeneration: Long,
    val publicationGeneration: Long,
    cause: Exception,
) : IllegalStateException(cause.message, cause)
