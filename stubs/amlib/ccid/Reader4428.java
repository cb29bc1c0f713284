// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for SLE4428 memory cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class Reader4428 extends Reader {

    public Reader4428(HardwareInterface hardware) {
        super(hardware);
    }

    public int SLE4428Cmd_Read8Bits(int addr, int dataLength, byte[] responseData, int[] responseLength) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_Read9Bits(int addr, int dataLength, byte[] flip, byte[] responseData, int[] responseLength) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_Verify1stPSC(byte psc) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_Verify2ndPSC(byte psc) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_VerifyPSCAndEraseErrorCounter(byte firstPsc, byte secondPsc, int[] responseLength) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_WriteEraseWithPB(int addr, byte data) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_WriteEraseWithoutPB(int addr, byte data) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_WriteErrorCounter(byte errorCounter) {
        return DEVICE_ERROR;
    }

    public int SLE4428Cmd_WritePBWithDataComparison(int addr, byte data) {
        return DEVICE_ERROR;
    }
}
