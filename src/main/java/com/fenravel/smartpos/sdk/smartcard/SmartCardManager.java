/*
 * Drives a USB smart-card reader through the amlib CCID library for one card family at a time.
 * init scans the attached USB devices for a matching vendor and product ID, asks for USB
 * permission, opens a HardwareInterface on that device and builds at most one reader object,
 * chosen by the card mode. Every later call switches on mCardMode, or tests its family's reader
 * field, to reach that single reader. Callers are expected to run init, then selectSlot, powerOn,
 * then getATR, sendAPDU or the family commands, and finally powerOff and deinit. The static
 * initFlag is shared by all instances and gates the lifecycle methods, which throw
 * SmartPosException. The family command wrappers skip that gate and return -1 instead.
 */
package com.fenravel.smartpos.sdk.smartcard;

import amlib.ccid.Reader;
import amlib.ccid.Reader4428;
import amlib.ccid.Reader4442;
import amlib.ccid.Reader6636;
import amlib.ccid.ReaderAT24C;
import amlib.ccid.ReaderAT45D041;
import amlib.ccid.ReaderAT88SC102;
import amlib.ccid.ReaderAT88SC1608;
import amlib.ccid.SCError;
import amlib.hw.HWType;
import amlib.hw.HardwareInterface;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fenravel.smartpos.sdk.SmartPosException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance owns the USB transport and the reader built over it. The init guard is static, so
 * only one instance at a time can be in the initialized state.
 */
public class SmartCardManager {

    /**
     * Card modes accepted by init(Context, int). No constant has the value 6. For a value outside
     * this list, init builds no reader, so the mode-dispatched calls have no reader to reach.
     */
    public static final int SCR_MODE_ISO7816 = 1;
    public static final int SCR_MODE_AT24C = 2;
    public static final int SCR_MODE_SLE4428 = 3;
    public static final int SCR_MODE_SLE4442 = 4;
    public static final int SCR_MODE_AT88SC1608 = 5;
    public static final int SCR_MODE_AT45D041 = 7;
    public static final int SCR_MODE_SLE6636 = 8;
    public static final int SCR_MODE_AT88SC102 = 9;

    /**
     * getProtocol returns PROTOCOL_NA when no ISO7816 reader exists. Otherwise it returns the byte
     * the reader reports, which this class does not map onto these constants.
     */
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;
    public static final int PROTOCOL_NA = 3;

    /**
     * Result codes returned by the amlib reader calls. powerOn, powerOff, getProtocol, getSN and
     * sendAPDU pass them unchanged into SmartPosException. The numbering jumps from 9 to 0x10.
     */
    public static final int SCR_ERR_CODE_SUCCESSFUL = 0; // successful
    public static final int SCR_ERR_CODE_TRANSMIT_ERROR = 1; // transmit error
    public static final int SCR_ERR_CODE_CMD_FAIL = 2; // command execute failed
    public static final int SCR_ERR_CODE_CMD_BUSY = 3; // device busy
    public static final int SCR_ERR_CODE_NOT_SUPPORT = 4; // do not support
    public static final int SCR_ERR_CODE_NO_CARD = 5; // no card inserted
    public static final int SCR_ERR_CODE_MEM_ERROR = 6; // memory error
    public static final int SCR_ERR_CODE_TIMEOUT = 7; // time out
    public static final int SCR_ERR_CODE_INVALID_PARAMETER = 8; // invalid parameter
    public static final int SCR_ERR_CODE_NOT_INITIALIZED = 9; // device is not initialized
    public static final int SCR_ERR_CODE_PBOC_FAIL = 0x10; // PBOC process error
    public static final int SCR_ERR_CODE_CARD_INACTIVE = 0x11; // card not powered up
    public static final int SCR_ERR_CODE_CARD_LOCKED = 0x12; // card is locked
    public static final int SCR_ERR_CODE_DEV_ERR = 0x13; // device error

    /**
     * Codes in the 241 to 245 range sit well above the reader's result codes. That lets a
     * SmartPosException raised by this class's own checks be told apart from one carrying a reader
     * code.
     */
    public static final int SCR_ERR_INIT = 241;
    public static final int SCR_ERR_DEINIT = 242;
    public static final int SCR_ERR_NO_INIT = 243;
    public static final int SCR_ERR_ALREADY_INIT = 244;
    public static final int SCR_ERR_PARAM = 245;

    private static final String TAG = "SmartCardManager";
    /**
     * Action of the broadcast the platform sends back when the user answers the USB permission
     * request. setPackage in init limits that broadcast to this app's own package.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenravel.smartpos.sdk.smartcard.USB_PERMISSION";
    /**
     * USB transport shared by whichever reader init builds. deinit closes it after closing that
     * reader, and a failed Init closes it at once.
     */
    private HardwareInterface mHwIf;
    /**
     * One field per card family. init fills at most the one that matches mCardMode, and deinit
     * clears all of them. The family wrappers below use a null field to detect that their family
     * is not active.
     */
    private Reader mISO7816Reader;
    private ReaderAT24C mAT24CReader;
    private Reader4428 mSLE4428Reader;
    private Reader4442 mSLE4442Reader;
    private ReaderAT88SC1608 mAT88SC1608Reader;
    private ReaderAT45D041 mAT45D01Reader;
    private Reader6636 mSLE6636Reader;
    private ReaderAT88SC102 mAT88SC102Reader;
    private UsbManager mManager;
    /**
     * Kept after init so the product ID can decide whether the reader reports one channel or two.
     */
    private UsbDevice mUsbDev;
    /**
     * Written at the start of init, before the null-context check. A failed init therefore still
     * leaves the requested mode in place.
     */
    private int mCardMode = SCR_MODE_ISO7816;
    /**
     * Static, so a second instance's init throws SCR_ERR_ALREADY_INIT while another instance holds
     * the reader. Only a fully successful init sets it, and deinit clears it.
     */
    private static boolean initFlag = false;

    /**
     * Shortcut that initializes for ISO7816 cards.
     */
    public int init(Context context) throws SmartPosException {
        return init(context, SCR_MODE_ISO7816);
    }

    /**
     * Returns the number of channels the found reader reports: 2 for three of the accepted product
     * IDs, otherwise 1. Throws SCR_ERR_ALREADY_INIT if already initialized and SCR_ERR_PARAM for a
     * null context. Every failure inside the try surfaces as SCR_ERR_INIT.
     */
    public int init(Context context, int cardMode) throws SmartPosException {
        if (initFlag) {
            throw new SmartPosException(SCR_ERR_ALREADY_INIT);
        }

        mCardMode = cardMode;

        Log.d(TAG, "amlib ver:v1.0.27.0");

        // This null check comes after the already-init check, so calling twice with a null context
        // reports ALREADY_INIT rather than PARAM.
        if (context == null) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        int channel_id;
        try {
            // The HardwareInterface is created before the device search. If no matching device is
            // found, it has been built but is not closed on the way out.
            mHwIf = new HardwareInterface(HWType.eUSB, context);
            mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();

            UsbDevice readerDev = null;
            // The first matching device wins. HashMap iteration order is not defined, so with two
            // matching readers attached, which one is picked is not fixed.
            Iterator iter = deviceList.values().iterator();

            while (iter.hasNext()) {
                UsbDevice dev = (UsbDevice) iter.next();
                if (isAlcorReader(dev)) {
                    readerDev = dev;
                    break;
                }
            }

            // No accepted reader is attached: init fails with SCR_ERR_INIT and initFlag stays
            // false.
            if (readerDev == null) {
                throw new SmartPosException(SCR_ERR_INIT);
            }

            // ask for USB permission
            PendingIntent pendingUsbIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            // requestPermission returns at once. The user's answer arrives later as the
            // ACTION_USB_PERMISSION broadcast, and nothing in this method waits for it before Init
            // runs below.
            mManager.requestPermission(readerDev, pendingUsbIntent);
            // Stored before Init because the channel check after the switch reads the product ID
            // from this field.
            mUsbDev = readerDev;

            // When the interface cannot be opened on the device, it is closed and cleared before
            // throwing. A later init then starts from a fresh HardwareInterface.
            if (!mHwIf.Init(mManager, readerDev)) {
                if (mHwIf != null) {
                    mHwIf.Close();
                    mHwIf = null;
                }
                throw new SmartPosException(SCR_ERR_INIT);
            }

            // Builds only the reader for the chosen mode, on the shared interface. For an unlisted
            // mode none is built, yet init still succeeds. For example, init(ctx, 6) returns a
            // channel count, and a later powerOn finds getSlotStatus defaulting to
            // SCR_ERR_CODE_NO_CARD and throws code 5.
            switch (mCardMode) {
                case SCR_MODE_ISO7816:
                    mISO7816Reader = new Reader(mHwIf);
                    break;
                case SCR_MODE_AT24C:
                    mAT24CReader = new ReaderAT24C(mHwIf);
                    break;
                case SCR_MODE_SLE4428:
                    mSLE4428Reader = new Reader4428(mHwIf);
                    break;
                case SCR_MODE_SLE4442:
                    mSLE4442Reader = new Reader4442(mHwIf);
                    break;
                case SCR_MODE_AT88SC1608:
                    mAT88SC1608Reader = new ReaderAT88SC1608(mHwIf);
                    break;
                case SCR_MODE_AT45D041:
                    mAT45D01Reader = new ReaderAT45D041(mHwIf);
                    break;
                case SCR_MODE_SLE6636:
                    mSLE6636Reader = new Reader6636(mHwIf);
                    break;
                case SCR_MODE_AT88SC102:
                    mAT88SC102Reader = new ReaderAT88SC102(mHwIf);
                    break;
                default:
                    break;
            }

            // these reader models report two channels
            if ((mUsbDev.getProductId() == 0x9522)
                    ||
                    (mUsbDev.getProductId() == 0x9525)
                    ||
                    (mUsbDev.getProductId() == 0x9526)
                    ) {
                // Informational only. selectSlot accepts slot 0 or 1 whatever count init returned.
                channel_id = 2;
            } else {
                channel_id = 1;
            }

        } catch (Exception ex) {
            // Only the message is logged. The thrown SmartPosException carries SCR_ERR_INIT and
            // does not wrap the original exception.
            Log.d(TAG, "init err:" + ex.getMessage());
            throw new SmartPosException(SCR_ERR_INIT);
        }
        // Set after the try, so it becomes true only when the device search, Init and reader
        // construction all completed.
        initFlag = true;

        return channel_id;
    }

    /**
     * No initFlag check, so this can run before init or twice. If the mode's reader is null, the
     * close call throws, the catch logs it, and the field resets after the catch still run.
     */
    public void deinit() {
        int rtValue = 0;
        try {
            // Repeats close with no pause for as long as the reader returns SCR_ERR_CODE_CMD_BUSY
            // (3). Any other result, success or failure, ends the loop.
            do {
                switch (mCardMode) {
                    case SCR_MODE_AT24C:
                        rtValue = mAT24CReader.close();
                        break;
                    case SCR_MODE_SLE4428:
                        rtValue = mSLE4428Reader.close();
                        break;
                    case SCR_MODE_SLE4442:
                        rtValue = mSLE4442Reader.close();
                        break;
                    case SCR_MODE_AT45D041:
                        rtValue = mAT45D01Reader.close();
                        break;
                    case SCR_MODE_AT88SC1608:
                        rtValue = mAT88SC1608Reader.close();
                        break;
                    case SCR_MODE_SLE6636:
                        rtValue = mSLE6636Reader.close();
                        break;
                    case SCR_MODE_AT88SC102:
                        rtValue = mAT88SC102Reader.close();
                        break;
                    case SCR_MODE_ISO7816:
                        rtValue = mISO7816Reader.close();
                        break;
                    default:
                        break;
                }
            } while (rtValue == SCR_ERR_CODE_CMD_BUSY);

            // The transport is closed only after the reader, because the reader's close goes
            // through it.
            if (mHwIf != null) {
                mHwIf.Close();
                mHwIf = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, "deinit err:" + ex.getMessage());
        }
        // These resets sit after the catch, so they run even when closing threw. That lets init be
        // called again afterwards.
        mISO7816Reader = null;
        mAT24CReader = null;
        mSLE4428Reader = null;
        mSLE4442Reader = null;
        mAT88SC1608Reader = null;
        mAT45D01Reader = null;
        mSLE6636Reader = null;
        mAT88SC102Reader = null;
        initFlag = false;
    }

    /**
     * Valid slots are 0 and 1. setSlot runs before open on the mode's reader. The index is cast to
     * byte, and the range check keeps that cast lossless.
     */
    public void selectSlot(int slotIndex) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        // Rejected with SCR_ERR_PARAM before any reader is touched, for example selectSlot(2) or
        // selectSlot(-1).
        if ((slotIndex < 0) || (slotIndex > 1)) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }

        try {
            switch (mCardMode) {
                case SCR_MODE_AT24C:
                    mAT24CReader.setSlot((byte) slotIndex);
                    mAT24CReader.open();
                    break;
                case SCR_MODE_SLE4428:
                    mSLE4428Reader.setSlot((byte) slotIndex);
                    mSLE4428Reader.open();
                    break;
                case SCR_MODE_SLE4442:
                    mSLE4442Reader.setSlot((byte) slotIndex);
                    mSLE4442Reader.open();
                    break;
                case SCR_MODE_AT88SC1608:
                    mAT88SC1608Reader.setSlot((byte) slotIndex);
                    mAT88SC1608Reader.open();
                    break;
                case SCR_MODE_AT45D041:
                    mAT45D01Reader.setSlot((byte) slotIndex);
                    mAT45D01Reader.open();
                    break;
                case SCR_MODE_SLE6636:
                    mSLE6636Reader.setSlot((byte) slotIndex);
                    mSLE6636Reader.open();
                    break;
                case SCR_MODE_AT88SC102:
                    mAT88SC102Reader.setSlot((byte) slotIndex);
                    mAT88SC102Reader.open();
                    break;
                case SCR_MODE_ISO7816:
                // An unlisted mode shares the ISO7816 branch. init left that reader null in this
                // case, so the call throws NullPointerException, the catch below logs it, and
                // selectSlot returns normally.
                default:
                    mISO7816Reader.setSlot((byte) slotIndex);
                    mISO7816Reader.open();
                    break;
            }
        } catch (NullPointerException ex) {
            Log.d(TAG, "selectSlot err:" + ex.getMessage());
        }
    }

    /**
     * Checks card presence first. Only a NO_CARD status stops the call. A card reported as present
     * but unpowered maps to SCR_ERR_CODE_CARD_INACTIVE (0x11), which is not NO_CARD, so power-up
     * proceeds. A reader error code from the status query also lets it proceed.
     */
    public void powerOn() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_CODE_NO_CARD);
        }

        // Preset so that an unlisted mode, or a null reader whose NullPointerException is caught
        // below, ends in a SmartPosException with code 9 rather than a silent return.
        int result = SCR_ERR_CODE_NOT_INITIALIZED;
        try {
            switch (mCardMode) {
                case SCR_MODE_AT24C:
                    // Every card family receives the same argument, 1, here. powerOff passes -1
                    // instead.
                    result = mAT24CReader.setPower(1);
                    break;
                case SCR_MODE_SLE4428:
                    result = mSLE4428Reader.setPower(1);
                    break;
                case SCR_MODE_SLE4442:
                    result = mSLE4442Reader.setPower(1);
                    break;
                case SCR_MODE_AT88SC1608:
                    result = mAT88SC1608Reader.setPower(1);
                    break;
                case SCR_MODE_AT45D041:
                    result = mAT45D01Reader.setPower(1);
                    break;
                case SCR_MODE_SLE6636:
                    result = mSLE6636Reader.setPower(1);
                    break;
                case SCR_MODE_AT88SC102:
                    result = mAT88SC102Reader.setPower(1);
                    break;
                case SCR_MODE_ISO7816:
                    result = mISO7816Reader.setPower(1);
                    break;
                default:
                    break;
            }

        } catch (NullPointerException ex) {
            Log.d(TAG, "powerOn err:" + ex.getMessage());
        }

        // Any nonzero reader result becomes the exception code unchanged. For example, a reader
        // reply of SCR_ERR_CODE_TIMEOUT throws a SmartPosException with code 7.
        if (result != SCR_ERR_CODE_SUCCESSFUL) {
            throw new SmartPosException(result);
        }
    }

    /**
     * Mirrors powerOn with setPower(-1). It also refuses with NO_CARD when the status query
     * reports no card, so a card removed before this call is reported rather than powered down.
     */
    public void powerOff() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_CODE_NO_CARD);
        }

        // Same preset as powerOn. Unknown modes and caught NullPointerExceptions end in an
        // exception with code 9.
        int result = SCR_ERR_CODE_NOT_INITIALIZED;

        try {
            switch (mCardMode) {
                case SCR_MODE_AT24C:
                    result = mAT24CReader.setPower(-1);
                    break;
                case SCR_MODE_SLE4428:
                    result = mSLE4428Reader.setPower(-1);
                    break;
                case SCR_MODE_SLE4442:
                    result = mSLE4442Reader.setPower(-1);
                    break;
                case SCR_MODE_AT88SC1608:
                    result = mAT88SC1608Reader.setPower(-1);
                    break;
                case SCR_MODE_AT45D041:
                    result = mAT45D01Reader.setPower(-1);
                    break;
                case SCR_MODE_SLE6636:
                    result = mSLE6636Reader.setPower(-1);
                    break;
                case SCR_MODE_AT88SC102:
                    result = mAT88SC102Reader.setPower(-1);
                    break;
                case SCR_MODE_ISO7816:
                    result = mISO7816Reader.setPower(-1);
                    break;
                default:
                    break;
            }

        } catch (NullPointerException ex) {
            Log.d(TAG, "powerOff err:" + ex.getMessage());
        }

        if (result != SCR_ERR_CODE_SUCCESSFUL) {
            throw new SmartPosException(result);
        }
    }

    /**
     * Returns whatever array the mode's reader gives back. Unlike the power calls it never throws
     * for a reader failure: any exception gives null, and so does an unlisted mode. Only a missing
     * init throws.
     */
    public byte[] getATR() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        byte[] atr = null;
        try {
            switch (mCardMode) {
                case SCR_MODE_AT24C:
                    atr = mAT24CReader.getAtr();
                    return atr;
                case SCR_MODE_SLE4428:
                    atr = mSLE4428Reader.getAtr();
                    return atr;
                case SCR_MODE_SLE4442:
                    atr = mSLE4442Reader.getAtr();
                    return atr;
                case SCR_MODE_AT88SC1608:
                    atr = mAT88SC1608Reader.getAtr();
                    return atr;
                case SCR_MODE_AT45D041:
                    atr = mAT45D01Reader.getAtr();
                    return atr;
                case SCR_MODE_SLE6636:
                    atr = mSLE6636Reader.getAtr();
                    return atr;
                case SCR_MODE_AT88SC102:
                    atr = mAT88SC102Reader.getAtr();
                    return atr;
                // The ISO7816 branch breaks instead of returning, but reaches the same result
                // through the return at the end of the method.
                case SCR_MODE_ISO7816:
                    atr = mISO7816Reader.getAtr();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Log.d(TAG, "getATR err:" + ex.getMessage());
            return null;
        }

        return atr;
    }

    /**
     * Tests for the presence of the ISO7816 reader rather than reading mCardMode. Because init
     * builds only the mode's reader, every other mode gets PROTOCOL_NA.
     */
    public int getProtocol() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (mISO7816Reader != null) {
            byte[] protocolByte = new byte[1];
            int ret = mISO7816Reader.getProtocol(protocolByte);

            if (ret != SCR_ERR_CODE_SUCCESSFUL) {
                // On failure, the reader's extra fail code is logged in hex, while the exception
                // carries only the primary result code.
                Log.e(TAG, "getProtocol fail: " + Integer.toString(ret) + "(" + Integer.toHexString(mISO7816Reader.getCmdFailCode()) + ")");
                throw new SmartPosException(ret);
            }
            // The reported byte widens to int with its sign. A value above 0x7F would come back
            // negative.
            return protocolByte[0];
        }
        return PROTOCOL_NA;
    }

    /**
     * Returns null for any mode other than ISO7816, and throws the reader code on failure.
     */
    public byte[] getSN() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (mISO7816Reader != null) {
            // The one-element array carries the buffer size in (32) and the reported length out.
            // That length is held in a signed byte, so it reads correctly only up to 127.
            byte[] getVersionELen = new byte[1];
            getVersionELen[0] = 32;
            byte[] getVersionE = new byte[getVersionELen[0]];
            int ret = mISO7816Reader.getSN(getVersionE, getVersionELen);

            if (ret != SCR_ERR_CODE_SUCCESSFUL) {
                Log.d(TAG, "getSN fail: (" + Integer.toHexString(mISO7816Reader.getCmdFailCode()) + ")");
                throw new SmartPosException(ret);
            }

            // Trims to the reported length. For example, if the reader reports 8, an 8-byte copy
            // of the first 8 bytes of the 32-byte buffer is returned.
            byte[] realArray = new byte[getVersionELen[0]];
            System.arraycopy(getVersionE, 0, realArray, 0, getVersionELen[0]);
            return realArray;
        } else {
            return null;
        }
    }

    /**
     * Sends one command through the ISO7816 reader and returns a right-sized copy of the reply.
     * Returns null in any other mode. A null commandAPDU throws NullPointerException at the length
     * read.
     */
    public byte[] sendAPDU(byte[] commandAPDU) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (mISO7816Reader != null) {
            int[] dataoutLen = new int[1];
            // Fixed 300-byte receive buffer. The reader reports the used length in dataoutLen[0].
            byte[] dataout = new byte[300];
            int result = mISO7816Reader.transmit(commandAPDU, commandAPDU.length, dataout, dataoutLen);

            if (result != SCR_ERR_CODE_SUCCESSFUL) {
                Log.e(TAG, "sendAPDU fail: " + Integer.toString(result) + "(" + Integer.toHexString(mISO7816Reader.getCmdFailCode()) + ")");
                throw new SmartPosException(result);
            }

            // Copies only the reported bytes. For example, a bare 2-byte status reply yields a
            // 2-byte array instead of 300 bytes.
            byte response[] = new byte[dataoutLen[0]];
            System.arraycopy(dataout, 0, response, 0, dataoutLen[0]);
            return response;
        } else {
            return null;
        }
    }

    /**
     * Variant that writes the reply into the caller's buffer and length holder, passed straight to
     * transmit. In any mode other than ISO7816 it returns without touching them and without
     * throwing.
     */
    public void sendAPDU(byte[] commandAPDU, byte[] resposeAPDU, int[] len) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }

        if (mISO7816Reader != null) {
            int result = mISO7816Reader.transmit(commandAPDU, commandAPDU.length, resposeAPDU, len);
            if (result != SCR_ERR_CODE_SUCCESSFUL) {
                Log.e(TAG, "sendAPDU fail: " + Integer.toString(result) + "(" + Integer.toHexString(mISO7816Reader.getCmdFailCode()) + ")");
                throw new SmartPosException(result);
            }
        }
    }

    /**
     * Static and independent of init. It returns the amlib library's text for any result code.
     */
    public static String errCode2String(int errCode) {
        return SCError.errorCode2String(errCode);
    }

    /**
     * The family wrappers from here on skip the initFlag check. Each returns -1 when its family's
     * reader was not built, whether because of another mode, no init, or after deinit. Otherwise
     * it returns the library call's code. -1 matches none of the SCR_ codes above.
     */
    public int AT24CSeriesCmdRead(int cardMemSize, byte deviceAddress, int readAddress, byte[] data, int[] len) {
        int result = -1;
        if (mAT24CReader != null) {
            result = mAT24CReader.AT24CSeriesCmd_Read(cardMemSize, deviceAddress, readAddress, data, len);
        }

        return result;
    }

    public int AT24CSeriesCmdWrite(int cardMemSize, byte deviceAddress, int writeAddress, int writedataLen, byte[] writeData) {
        int result = -1;
        if (mAT24CReader != null) {
            result = mAT24CReader.AT24CSeriesCmd_Write(cardMemSize, deviceAddress, writeAddress, writedataLen, writeData);
        }

        return result;
    }

    /**
     * Unlike AT24CSeriesCmdRead, the size of the card is selected by cardType, and the write
     * variant below takes no device address.
     */
    public int AT24CxxCmdRead(byte deviceAddress, int cardType, int readAddress, byte[] data, int[] len) {
        int result = -1;
        if (mAT24CReader != null) {
            result = mAT24CReader.AT24CxxCmd_Read(deviceAddress, cardType, readAddress, data, len);
        }

        return result;
    }

    public int AT24CxxCmdWrite(int cardType, int writeAddress, int writedataLen, byte[] writeData) {
        int result = -1;
        if (mAT24CReader != null) {
            result = mAT24CReader.AT24CxxCmd_Write(cardType, writeAddress, writedataLen, writeData);
        }

        return result;
    }

    /**
     * All arguments go straight to the single AT45D041 reader call. The reply lands in RAPDU, with
     * its length in rapduLen.
     */
    public int AT45D041Cmd(byte command, int address, int pageAddr, int cmddataLen, byte[] cmdData, int returnLen, byte[] RAPDU, int[] rapduLen) {
        int result = -1;
        if (mAT45D01Reader != null) {
            result = mAT45D01Reader.AT45D041Cmd(command, address, pageAddr, cmddataLen, cmdData, returnLen, RAPDU, rapduLen);
        }

        return result;
    }

    /**
     * AT88SC1608 wrappers. Each is live only when init ran with SCR_MODE_AT88SC1608, and each
     * passes its arguments to the same-named library call unchanged.
     */
    public int AT88SC1608CmdInitializeAuthentication(byte[] RAPDU) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_InitializeAuthentication(RAPDU);
        }

        return result;
    }

    public int AT88SC1608CmdReadConfigurationZone(byte startAddr, byte readLength, byte[] RAPDU, int[] rapduLen) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_ReadConfigurationZone(startAddr, readLength, RAPDU, rapduLen);
        }

        return result;
    }

    public int AT88SC1608CmdReadUserZone(byte startAddr, byte readLen, byte[] RAPDU, int[] rapduLen) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_ReadUserZone(startAddr, readLen, RAPDU, rapduLen);
        }

        return result;
    }

    public int AT88SC1608CmdSetUserZoneAddress(byte userZoneAddrss) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_SetUserZoneAddress(userZoneAddrss);
        }

        return result;
    }

    public int AT88SC1608CmdVerifyAuthentication(byte[] RAPDU) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_VerifyAuthentication(RAPDU);
        }

        return result;
    }

    /**
     * The three bytes b1 to b3 and the pwdBlock and isWritePwd selectors are forwarded as given.
     * This class applies no checking.
     */
    public int AT88SC1608CmdVerifyPassword(byte pwdBlock, boolean isWritePwd, byte b1, byte b2, byte b3) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_VerifyPassword(pwdBlock, isWritePwd, b1, b2, b3);
        }

        return result;
    }

    public int AT88SC1608CmdWriteConfigurationZone(byte startAddr, byte writeLen, byte[] writeData) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_WriteConfigurationZone(startAddr, writeLen, writeData);
        }

        return result;
    }

    public int AT88SC1608CmdWriteUserZone(byte startAddr, byte writeLen, byte[] writeData) {
        int result = -1;
        if (mAT88SC1608Reader != null) {
            result = mAT88SC1608Reader.AT88SC1608Cmd_WriteUserZone(startAddr, writeLen, writeData);
        }

        return result;
    }

    /**
     * AT88SC102 wrappers. Each is live only in SCR_MODE_AT88SC102, and the address-based and
     * pin-level calls all map one-to-one onto library methods.
     */
    public int AT88SC102CmdOpBitGetAddr(int[] addr) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBitGetAddr(addr);
        }

        return result;
    }

    public int AT88SC102CmdOpBitsGotoAddr(int addr) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBitsGotoAddr(addr);
        }

        return result;
    }

    public int AT88SC102CmdOpBitsIncAddr(int addr) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBitsIncAddr(addr);
        }

        return result;
    }

    public int AT88SC102CmdOpBitsRead(int addr, byte[] data) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBitsRead(addr, data);
        }

        return result;
    }

    public int AT88SC102CmdOpBytesComp(int addr, byte[] data) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBytesComp(addr, data);
        }

        return result;
    }

    public int AT88SC102CmdOpBytesIncAddr(int addr) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBytesIncAddr(addr);
        }

        return result;
    }

    public int AT88SC102CmdOpBytesRead(int addr, byte[] writeData) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBytesRead(addr, writeData);
        }

        return result;
    }

    public int AT88SC102CmdOpBytesWrite(int addr, byte[] writeData) {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpBytesWrite(addr, writeData);
        }

        return result;
    }

    public int AT88SC102CmdOpReset() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpReset();
        }

        return result;
    }

    public int AT88SC102CmdOpSingleBitErase() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpSingleBitErase();
        }

        return result;
    }

    public int AT88SC102CmdOpSingleBitWrite() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpSingleBitWrite();
        }

        return result;
    }

    public int AT88SC102CmdOpStandby() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_OpStandby();
        }

        return result;
    }

    /**
     * The pin-level calls below take no arguments and return the library's code, or -1 without an
     * AT88SC102 reader.
     */
    public int AT88SC102CmdSetFusPinHigh() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_SetFusPinHigh();
        }

        return result;
    }

    public int AT88SC102CmdSetFusPinLow() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_SetFusPinLow();
        }

        return result;
    }

    public int AT88SC102CmdSetRstPinHigh() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_SetRstPinHigh();
        }

        return result;
    }

    public int AT88SC102CmdSetRstPinLow() {
        int result = -1;
        if (mAT88SC102Reader != null) {
            result = mAT88SC102Reader.AT88SC102Cmd_SetRstPinLow();
        }

        return result;
    }

    /**
     * SLE4428 wrappers, live only in SCR_MODE_SLE4428. Read results come back through the
     * caller-supplied responseData and responseLength arrays.
     */
    public int SLE4428CmdRead8Bits(int addr, int dataLength, byte[] responseData, int[] responseLength) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_Read8Bits(addr, dataLength, responseData, responseLength);
        }

        return result;
    }

    /**
     * Like Read8Bits, but the extra flip array is also passed to the library call.
     */
    public int SLE4428CmdRead9Bits(int addr, int dataLength, byte[] flip, byte[] responseData, int[] responseLength) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_Read9Bits(addr, dataLength, flip, responseData, responseLength);
        }

        return result;
    }

    public int SLE4428CmdVerify1stPSC(byte psc) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_Verify1stPSC(psc);
        }

        return result;
    }

    public int SLE4428CmdVerify2ndPSC(byte psc) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_Verify2ndPSC(psc);
        }

        return result;
    }

    /**
     * Both PSC bytes are sent in one call. Only a response length comes back, through
     * responseLength.
     */
    public int SLE4428CmdVerifyPSCAndEraseErrorCounter(byte firstPsc, byte secondPsc, int[] responseLength) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_VerifyPSCAndEraseErrorCounter(firstPsc, secondPsc, responseLength);
        }

        return result;
    }

    public int SLE4428CmdWriteEraseWithoutPB(int addr, byte data) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_WriteEraseWithoutPB(addr, data);
        }

        return result;
    }

    public int SLE4428CmdWriteEraseWithPB(int addr, byte data) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_WriteEraseWithPB(addr, data);
        }

        return result;
    }

    public int SLE4428CmdWriteErrorCounter(byte errorCounter) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_WriteErrorCounter(errorCounter);
        }

        return result;
    }

    public int SLE4428CmdWritePBWithDataComparison(int addr, byte data) {
        int result = -1;
        if (mSLE4428Reader != null) {
            result = mSLE4428Reader.SLE4428Cmd_WritePBWithDataComparison(addr, data);
        }

        return result;
    }

    /**
     * SLE4442 wrappers, live only in SCR_MODE_SLE4442. Addresses and lengths are single bytes
     * here, unlike the int addresses of the SLE4428 calls.
     */
    public int SLE4442CmdCompareVerificationData(byte addr, byte data) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_CompareVerificationData(addr, data);
        }

        return result;
    }

    public int SLE4442CmdReadMainMemory(byte addr, byte dataLength, byte[] responseData, int[] len) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_ReadMainMemory(addr, dataLength, responseData, len);
        }

        return result;
    }

    public int SLE4442CmdReadProtectionMemory(byte addr, byte[] memory, int[] len) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_ReadProtectionMemory(addr, memory, len);
        }

        return result;
    }

    public int SLE4442CmdReadSecurityMemory(byte addr, byte[] memory, int[] len) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_ReadSecurityMemory(addr, memory, len);
        }

        return result;
    }

    public int SLE4442CmdUpdateMainMemory(byte addr, byte data) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_UpdateMainMemory(addr, data);
        }

        return result;
    }

    public int SLE4442CmdUpdateSecurityMemory(byte addr, byte data) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_UpdateSecurityMemory(addr, data);
        }
        return result;
    }

    /**
     * The PIN is passed as an int, and any reply goes into the caller's response array.
     */
    public int SLE4442CmdVerify(int pin, byte[] response) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_Verify(pin, response);
        }
        return result;
    }

    public int SLE4442CmdWriteProtectionMemory(byte addr, byte data) {
        int result = -1;
        if (mSLE4442Reader != null) {
            result = mSLE4442Reader.SLE4442Cmd_WriteProtectionMemory(addr, data);
        }

        return result;
    }

    /**
     * SLE6636 wrappers, live only in SCR_MODE_SLE6636. Each forwards its byte arguments and arrays
     * unchanged and returns the library's code.
     */
    public int SLE6636CmdAuthentication(byte subscription, byte authLength, byte mode, byte[] authData, byte atr, byte[] data, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_Authentication(subscription, authLength, mode, authData, atr, data, resp);
        }

        return result;
    }

    public int SLE6636CmdReadCounters(byte keyNo, byte[] keyResponseC1_C3, int[] responseLen) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_ReadCounters(keyNo, keyResponseC1_C3, responseLen);
        }

        return result;
    }

    public int SLE6636CmdReadMemory(byte memoryCode, byte DataAddr, byte len, byte[] data, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_ReadMemory(memoryCode, DataAddr, len, data, resp);
        }

        return result;
    }

    public int SLE6636CmdReload(byte subscription, byte keyNumber, byte[] RandomNum, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_Reload(subscription, keyNumber, RandomNum, resp);
        }

        return result;
    }

    public int SLE6636CmdVerification(byte subscription, byte keyNumber, byte datalen, byte dataMask, byte[] data, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_Verification(subscription, keyNumber, datalen, dataMask, data, resp);
        }

        return result;
    }

    public int SLE6636CmdWriteCounter(byte counterNo, byte counterMask, byte counterAdjustMask, byte[] data, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_WriteCounter(counterNo, counterMask, counterAdjustMask, data, resp);
        }

        return result;
    }

    /**
     * writedataLen and Len are forwarded independently. This class does not check them against the
     * array lengths.
     */
    public int SLE6636CmdWriteMemory(int writedataLen, byte memoryCode, byte DataAddr, byte[] wData, byte Len, byte[] Data, int[] resp) {
        int result = -1;
        if (mSLE6636Reader != null) {
            result = mSLE6636Reader.SLE6636Cmd_WriteMemory(writedataLen, memoryCode, DataAddr, wData, Len, Data, resp);
        }

        return result;
    }

    /**
     * Folds the reader's status query into one code. A nonzero reader result is returned as-is.
     * Otherwise status byte 2 gives SCR_ERR_CODE_NO_CARD, 1 gives SCR_ERR_CODE_CARD_INACTIVE, and
     * any other value gives SCR_ERR_CODE_SUCCESSFUL.
     */
    private int getSlotStatus() {
        byte[] cardStatus = new byte[1];
        // Preset to NO_CARD so that a throw before assignment reports no card. For example, a null
        // reader throws NullPointerException, the catch returns this 5, and powerOn then throws
        // NO_CARD.
        int result = SCR_ERR_CODE_NO_CARD;

        try {
            switch (mCardMode) {
                case SCR_MODE_AT24C:
                    result = mAT24CReader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_SLE4428:
                    result = mSLE4428Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_SLE4442:
                    result = mSLE4442Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_AT88SC1608:
                    result = mAT88SC1608Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_AT45D041:
                    result = mAT45D01Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_SLE6636:
                    result = mSLE6636Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_AT88SC102:
                    result = mAT88SC102Reader.getCardStatus(cardStatus);
                    break;
                case SCR_MODE_ISO7816:
                    result = mISO7816Reader.getCardStatus(cardStatus);
                    break;
                default:
                    // An unlisted mode always reads as no card, so powerOn and powerOff throw
                    // NO_CARD for it.
                    result = SCR_ERR_CODE_NO_CARD;
                    break;
            }

            if(result != SCR_ERR_CODE_SUCCESSFUL){
                return result;
            }

            if (cardStatus[0] == 2) {
                return SCR_ERR_CODE_NO_CARD;
            } else if (cardStatus[0] == 1) {
                return SCR_ERR_CODE_CARD_INACTIVE;
            }

        } catch (Exception ex) {
            Log.d(TAG, "getSlotStatus err:" + ex.getMessage());
            return result;
        }

        return SCR_ERR_CODE_SUCCESSFUL;
    }

    /**
     * Requires the vendor ID to match and the product ID to be one of six listed values. Three of
     * those six are the ones init counts as two-channel.
     */
    private boolean isAlcorReader(UsbDevice dev) {
        if ((dev.getVendorId() == 0x058F) &&
                (
                        (dev.getProductId() == 0x9540)
                                ||
                                (dev.getProductId() == 0x9560)
                                ||
                                (dev.getProductId() == 0x9520)
                                ||
                                (dev.getProductId() == 0x9522)
                                ||
                                (dev.getProductId() == 0x9525)
                                ||
                                (dev.getProductId() == 0x9526)
                )
                ) {
            return true;
        }

        return false;
    }
}
