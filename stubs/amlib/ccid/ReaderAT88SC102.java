// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for AT88SC102 secure memory cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class ReaderAT88SC102 extends Reader {

    public ReaderAT88SC102(HardwareInterface hardware) {
        super(hardware);
    }

    public int AT88SC102Cmd_OpBitGetAddr(int[] addr) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBitsGotoAddr(int addr) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBitsIncAddr(int addr) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBitsRead(int addr, byte[] data) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBytesComp(int addr, byte[] data) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBytesIncAddr(int addr) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBytesRead(int addr, byte[] writeData) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpBytesWrite(int addr, byte[] writeData) {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpReset() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpSingleBitErase() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpSingleBitWrite() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_OpStandby() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_SetFusPinHigh() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_SetFusPinLow() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_SetRstPinHigh() {
        return DEVICE_ERROR;
    }

    public int AT88SC102Cmd_SetRstPinLow() {
        return DEVICE_ERROR;
    }
}
