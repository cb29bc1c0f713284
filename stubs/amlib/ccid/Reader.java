// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: an ISO 7816
// reader and the base of the memory-card readers. With no reader reachable (see HardwareInterface),
// every command answers DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class Reader {
    /** The result every command gives here: "device error". */
    protected static final int DEVICE_ERROR = 0x13;

    public Reader(HardwareInterface hardware) {
    }

    public int open() {
        return DEVICE_ERROR;
    }

    public int close() {
        return DEVICE_ERROR;
    }

    public int setSlot(byte slot) {
        return DEVICE_ERROR;
    }

    /** 1 powers the card on, -1 off. */
    public int setPower(int mode) {
        return DEVICE_ERROR;
    }

    /** The card's answer to reset, or null without a card. */
    public byte[] getAtr() {
        return null;
    }

    public int getCardStatus(byte[] status) {
        return DEVICE_ERROR;
    }

    public int getProtocol(byte[] protocol) {
        return DEVICE_ERROR;
    }

    public int getSN(byte[] serial, byte[] length) {
        return DEVICE_ERROR;
    }

    public int transmit(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        return DEVICE_ERROR;
    }

    /** The reader's own code for the last failed command. */
    public int getCmdFailCode() {
        return DEVICE_ERROR;
    }
}
