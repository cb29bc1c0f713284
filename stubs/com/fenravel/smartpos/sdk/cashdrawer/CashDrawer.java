// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk.cashdrawer), which no
// registry here serves: kicks the cash drawer by writing the ESC/POS drawer pulse (ESC p 0 25 250)
// to its device file. open() uses the built-in drawer node /dev/cashbox_io, openEx() the first USB
// drawer node /dev/ttyCB0..9. Each returns false, writing nothing, when its node is absent.
package com.fenravel.smartpos.sdk.cashdrawer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CashDrawer {
    private static final byte[] PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    private CashDrawer() {
    }

    public static boolean open() throws IOException {
        return kick(new File("/dev/cashbox_io"));
    }

    public static boolean openEx() throws IOException {
        for (int index = 0; index <= 9; index++) {
            File node = new File("/dev/ttyCB" + index);
            if (node.exists()) {
                return kick(node);
            }
        }
        return false;
    }

    private static boolean kick(File node) throws IOException {
        if (!node.exists()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(node, true)) {
            out.write(PULSE);
            out.flush();
        }
        return true;
    }
}
