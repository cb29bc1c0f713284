// Stand-in for the amlib card-reader library (amlib.hw), which no registry here serves: the link to a
// CCID smart-card reader. The stand-in has no CCID transport, so no reader is ever reached: Init
// always reports failure and the caller gives up on the reader.
package amlib.hw;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class HardwareInterface {

    public HardwareInterface(HWType type, Context context) {
    }

    /** false: no reader can be driven here. */
    public boolean Init(UsbManager manager, UsbDevice device) {
        return false;
    }

    public void Close() {
    }
}
