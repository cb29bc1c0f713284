// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk), which no registry here
// serves: the SDK's checked exception, made from an error code.
package com.fenravel.smartpos.sdk;

public class SmartPosException extends Exception {

    public SmartPosException(int errorCode) {
        super("SmartPOS error code " + errorCode);
    }
}
