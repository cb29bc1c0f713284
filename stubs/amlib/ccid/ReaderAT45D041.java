// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for AT45D041 flash cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class ReaderAT45D041 extends Reader {

    public ReaderAT45D041(HardwareInterface hardware) {
        super(hardware);
    }

    public int AT45D041Cmd(byte command, int address, int pageAddr, int cmddataLen, byte[] cmdData, int returnLen, byte[] RAPDU, int[] rapduLen) {
        return DEVICE_ERROR;
    }
}
