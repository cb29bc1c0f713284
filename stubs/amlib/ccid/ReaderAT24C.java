// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for AT24C-series memory cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class ReaderAT24C extends Reader {

    public ReaderAT24C(HardwareInterface hardware) {
        super(hardware);
    }

    public int AT24CSeriesCmd_Read(int cardMemSize, byte deviceAddress, int readAddress, byte[] data, int[] len) {
        return DEVICE_ERROR;
    }

    public int AT24CSeriesCmd_Write(int cardMemSize, byte deviceAddress, int writeAddress, int writedataLen, byte[] writeData) {
        return DEVICE_ERROR;
    }

    public int AT24CxxCmd_Read(byte deviceAddress, int cardType, int readAddress, byte[] data, int[] len) {
        return DEVICE_ERROR;
    }

    public int AT24CxxCmd_Write(int cardType, int writeAddress, int writedataLen, byte[] writeData) {
        return DEVICE_ERROR;
    }
}
