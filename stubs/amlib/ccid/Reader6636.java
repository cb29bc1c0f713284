// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for SLE6636 counter cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class Reader6636 extends Reader {

    public Reader6636(HardwareInterface hardware) {
        super(hardware);
    }

    public int SLE6636Cmd_Authentication(byte subscription, byte authLength, byte mode, byte[] authData, byte atr, byte[] data, int[] resp) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_ReadCounters(byte keyNo, byte[] keyResponseC1_C3, int[] responseLen) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_ReadMemory(byte memoryCode, byte DataAddr, byte len, byte[] data, int[] resp) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_Reload(byte subscription, byte keyNumber, byte[] RandomNum, int[] resp) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_Verification(byte subscription, byte keyNumber, byte datalen, byte dataMask, byte[] data, int[] resp) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_WriteCounter(byte counterNo, byte counterMask, byte counterAdjustMask, byte[] data, int[] resp) {
        return DEVICE_ERROR;
    }

    public int SLE6636Cmd_WriteMemory(int writedataLen, byte memoryCode, byte DataAddr, byte[] wData, byte Len, byte[] Data, int[] resp) {
        return DEVICE_ERROR;
    }
}
