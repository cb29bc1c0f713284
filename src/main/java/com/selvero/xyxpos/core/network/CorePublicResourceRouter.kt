package com.selvero.xyxpos.core.network

/**
 * Hooks through which a bound slave device opens public resources via its master instead of the
 * resource host.
 */
object CorePublicResourceRouter {
    @Volatile
    private var boundSlave: () -> Boolean = { false }

    @Volatile
    private var open: (String) -> CorePublicResource? = { null }

    fun setBoundSlave(provider: () -> Boolean) {
        boundSlave = provider
    }

    fun setOpen(opener: (String) -> CorePublicResource?) {
        open = opener
    }
}
