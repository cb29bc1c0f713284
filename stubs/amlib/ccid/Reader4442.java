// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the reader
// for SLE4442 memory cards. With no reader reachable (see HardwareInterface), every command answers
// DEVICE_ERROR and gives no data.
package amlib.ccid;

import amlib.hw.HardwareInterface;

public class Reader4442 extends Reader {

    public Reader4442(HardwareInterface hardware) {
        super(hardware);
    }

    public int SLE4442Cmd_CompareVerificationData(byte addr, byte data) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_ReadMainMemory(byte addr, byte dataLength, byte[] responseData, int[] len) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_ReadProtectionMemory(byte addr, byte[] memory, int[] len) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_ReadSecurityMemory(byte addr, byte[] memory, int[] len) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_UpdateMainMemory(byte addr, byte data) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_UpdateSecurityMemory(byte addr, byte data) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_Verify(int pin, byte[] response) {
        return DEVICE_ERROR;
    }

    public int SLE4442Cmd_WriteProtectionMemory(byte addr, byte data) {
        return DEVICE_ERROR;
    }
}
