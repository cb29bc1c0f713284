// Stand-in for the amlib card-reader library (amlib.ccid), which no registry here serves: the texts
// of the reader's result codes (the codes SmartCardManager compares reader results with).
package amlib.ccid;

public final class SCError {
    private SCError() {
    }

    public static String errorCode2String(int errorCode) {
        switch (errorCode) {
            case 0x00: return "successful";
            case 0x01: return "transmit error";
            case 0x02: return "command execute failed";
            case 0x03: return "device busy";
            case 0x04: return "do not support";
            case 0x05: return "no card inserted";
            case 0x06: return "memory error";
            case 0x07: return "time out";
            case 0x08: return "invalid parameter";
            case 0x09: return "device is not initialized";
            case 0x10: return "PBOC process error";
            case 0x11: return "card not powered up";
            case 0x12: return "card is locked";
            case 0x13: return "device error";
            default: return "unknown error " + errorCode;
        }
    }
}
