package com.selvero.xyxpos.router;

/**
 * Resource ids used by the router module.
 */
public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static int router_page_enter = 0x7f010020;
        public static int router_page_exit = 0x7f010021;
    }
}
