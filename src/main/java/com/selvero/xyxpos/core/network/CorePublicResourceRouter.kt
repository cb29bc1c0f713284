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

    /** True on a bound slave, which reaches public resources through its master. */
    fun isBoundSlave(): Boolean = boundSlave()

    /**
     * Opens [url] through the master on a bound slave; null where the resource host is fetched
     * directly. Blocking; refused on the main thread by the installed opener.
     */
    fun openRelayed(url: String): CorePublicResource? = if (boundSlave()) open(url) else null
}
