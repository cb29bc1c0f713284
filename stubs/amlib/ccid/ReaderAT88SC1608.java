// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for AT88SC1608 secure memory cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class ReaderAT88SC1608 extends Reader {

    public ReaderAT88SC1608(HardwareInterface hardware) {
        super(hardware);
    }

    public int AT88SC1608Cmd_InitializeAuthentication(byte[] RAPDU) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_ReadConfigurationZone(byte startAddr, byte readLength, byte[] RAPDU, int[] rapduLen) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_ReadUserZone(byte startAddr, byte readLen, byte[] RAPDU, int[] rapduLen) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_SetUserZoneAddress(byte userZoneAddrss) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_VerifyAuthentication(byte[] RAPDU) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_VerifyPassword(byte pwdBlock, boolean isWritePwd, byte b1, byte b2, byte b3) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_WriteConfigurationZone(byte startAddr, byte writeLen, byte[] writeData) {
        return DEVICE_ERROR;
    }

    public int AT88SC1608Cmd_WriteUserZone(byte startAddr, byte writeLen, byte[] writeData) {
        return DEVICE_ERROR;
    }
}
