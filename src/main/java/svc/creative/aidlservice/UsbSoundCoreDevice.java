/*
 * Bridges a USB accessory to the app's callback broadcasts. A command arrives as a hex string and
 * is permission-checked, then written to the accessory, and the sending thread blocks until a
 * matching reply arrives or the wait runs out. Incoming bytes are split into SOP-framed packets
 * and passed through FirmwareBugPatch with the cached device id; for several response codes the
 * fragments are reassembled in a shared list before one hex string is broadcast as RECEIVED and
 * cached. Sender and receiver coordinate only through mWaitCounter and the mResponseWaitObj
 * monitor. init must run before any send or receive, because both paths use the query manager it
 * creates.
 */
package svc.creative.aidlservice;

import android.annotation.SuppressLint;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

import java.util.ArrayList;

import svc.creative.deviceimage.DevicesQueryManager;
import svc.creative.deviceimage.FirmwareBugPatch;

/**
 * One instance per attached accessory: the constructor derives its address from the accessory's
 * identity strings, and init/uninit bracket the period in which commands can be sent and replies
 * parsed.
 */
@SuppressLint("NewApi")
public class UsbSoundCoreDevice extends SoundCoreDevice {
    private static final String TAG = "USBSoundCoreDevice";

    /**
     * Created in init and cleared in uninit; sendAndWaitForReply and handleIncomingCommands
     * dereference it, so both need init to have run first.
     */
    private DevicesQueryManager mDeviceQueryManager = null;

    // Variables for letting the sending thread wait for a response
    private int mDefaultWaitInterval = 30;
    /**
     * The initializers below read mDefaultWaitInterval, so they depend on it being declared first;
     * with 30 ms this gives ceil(2000/30) = 67 waits as the lower bound for a device-requested
     * pending wait.
     */
    private int mDefaultDataPendingWaitCount = (int)Math.ceil(2000.0/mDefaultWaitInterval);
    /**
     * Upper bound for a device-requested pending wait: ceil(600000/30) = 20000 waits of 30 ms.
     */
    private int mMaxDataPendingWaitCount = (int)Math.ceil(600000.0/mDefaultWaitInterval);
    /**
     * Shared countdown between the waiting sender and the receiver: positive means keep waiting, 0
     * means the attempt timed out, and -1 (set by processIncomingCommand) means the expected reply
     * arrived.
     */
    private int mWaitCounter = 0;

    /**
     * Response code of the fragments currently held in mPacketBuf, or 0 when nothing is buffered;
     * a packet with a different code discards the buffered fragments.
     */
    private int mLastResponseCmdID = 0;
    /**
     * Fragments of one multi-packet response, kept in arrival order until the final fragment lets
     * processIncomingCommand build a single packet from them.
     */
    private ArrayList<byte[]> mPacketBuf = new ArrayList<byte[]>();
    /**
     * Expected number of calibration fragments for response code 53; while it is 0 every code 53
     * fragment is rejected, and a completed reassembly sets it back to 0.
     */
    private int mCalibrationNumPackets = 0;

    /**
     * Length of one send attempt: ceil(1000/30) = 34 waits, roughly one second unless
     * notifications wake the waiter early.
     */
    private int mDefaultWaitCount = (int)Math.ceil(1000.0/mDefaultWaitInterval);
    /**
     * When true, only an acknowledgement naming the last sent command ends the wait; a response
     * carrying the same code does not.
     */
    private boolean mLastSentResponseAckOnly = false;
    /**
     * Command code (byte 1 of the sent command) that a reply must match to end the wait.
     */
    private int mLastSentCmdID = 0;
    /**
     * Set when a protocol version request (code 1) is sent; an unsolicited code 1 response is
     * dropped while it is false.
     */
    private boolean mProtocolVersionRequested = false;

    /**
     * Monitor the sender waits on in 30 ms slices; processIncomingCommand notifies it after every
     * packet so the countdown is re-checked at once.
     */
    private Object mResponseWaitObj = new Object();

    private String mAddress;

    private USBAccessoryManager mAccessoryManager;

    private ConnectionService mService;

    /**
     * The address has the form USB\manufacturer\model\serial, built from the accessory's reported
     * strings, and getAddress tags every broadcast with it.
     */
    public UsbSoundCoreDevice(USBAccessoryManager usbAccessoryManager, ConnectionService service) {
        super();
        mAccessoryManager = usbAccessoryManager;
        mService = service;

        String manufacturer = mAccessoryManager.getAccessoryManufacturer();
        String accessoryModel = mAccessoryManager.getAccessoryModel();
        String serialNumber = mAccessoryManager.getAccessorySerialNumber();

        // build the address from vendor, model and serial number
        mAddress = "USB\\" + manufacturer + "\\" + accessoryModel + "\\" + serialNumber;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getName() {
        return mAccessoryManager.getAccessoryName();
    }

    /**
     * Registers mDevicesQueryListener so cached replies feed back into handleIncomingCommands,
     * then caches the device id derived from the accessory model.
     */
    void init() {
        mDeviceQueryManager = new DevicesQueryManager(mService.getApplicationContext(), this);

        mDeviceQueryManager.setListener(mDevicesQueryListener);

        String model = mAccessoryManager.getAccessoryModel();
        // A result of -1 means the model is not recognised, and then no device id is cached, so
        // handleIncomingCommands patches packets with device id 0.
        int deviceId = FirmwareBugPatch.getDeviceIdFromAccessoryModel(model);
        CtUtilityLogger.v(TAG, "init() - model: " + model + ", deviceId: " + Integer.toHexString(deviceId));
        if (deviceId != -1) {
            // Stored in decimal, the form Integer.parseInt reads back in handleIncomingCommands.
            String deviceName = Integer.toString(deviceId);
            mDeviceQueryManager.cacheDeviceId(deviceName);
        }
    }

    /**
     * After this, init must run again before sending or receiving, since both paths call the query
     * manager.
     */
    void uninit() {
        mDeviceQueryManager.removeListener();
        mDeviceQueryManager = null;
    }

    /**
     * The message is hex text whose first byte gives the number of send attempts and whose
     * remaining bytes are the command itself; for example "03" followed by the command bytes tries
     * up to three times. A rejected command is reported as NOT_PERMITTED, and an exhausted retry
     * count is reported as TIMEOUT, both through broadcastCallbackEventToUI.
     */
    void sendCommand(String message, Integer pid) {
        CtUtilityLogger.v(TAG, "sendCommand() - send message through accessory manager, message: " + message);
        byte[] buffer = hexStringToByteArray(message);
        // A message of zero or one byte holds no command and is ignored without any broadcast.
        if (buffer.length > 1) {

            // first byte is the retry count, the rest is the command
            int nTries = buffer[0] & 0xff;
            byte[] binaryCommand = new byte[buffer.length - 1];
            System.arraycopy(buffer, 1, binaryCommand, 0, buffer.length - 1);
            //Verify caller's permission
            if (!mService.isCallerTrustedApp(pid) && !mService.isCommandPermitted(binaryCommand)) {
                broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.NOT_PERMITTED, message);
            }
            else {
                // Byte 1 of the command is its code; code 1 arms mProtocolVersionRequested so the
                // matching response is not discarded as unsolicited.
                int cmdID = binaryCommand[1] & 0xff;
                if (cmdID == 1)
                {
                    CtUtilityLogger.v(TAG, "sendCommand() - protocol version request");
                    mProtocolVersionRequested = true;
                }
                boolean success = sendAndWaitForReply(binaryCommand, nTries);
                if(!success) {
                    broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.TIMEOUT, message);
                }
            }
        }
    }

    /**
     * Blocks the calling thread. It records the command code and the ack-only flag before the
     * first write, so a reply that arrives quickly is still matched. Each attempt starts a 34-step
     * countdown of 30 ms waits, and it returns true as soon as the receiver has set mWaitCounter
     * below zero.
     */
    boolean sendAndWaitForReply(byte[] data, int nTries) {
        CtUtilityLogger.v(TAG, "sendAndWaitForReply()");
        mLastSentCmdID = unsigned(data[1]);
        storeExpectedResponseCode(data);

        boolean success = false;
        // With nTries of 0 nothing is written and the result is false; the loop stops at the first
        // successful attempt.
        for (int i = 0; (!success) && (i < nTries); i++) {
            // Wait for receiving acknowledgment/response; a cached response ends the wait as well
            mWaitCounter = mDefaultWaitCount;
            // On the first attempt the command is written only when queryCachedResponse returns
            // true; every later attempt writes unconditionally. Through the listener, the query
            // manager can feed a cached reply into handleIncomingCommands, which ends the wait in
            // the same way a USB reply does.
            if (i > 0 || mDeviceQueryManager.queryCachedResponse(data)) {
                // Write through the USB connection
                mAccessoryManager.write(data);
            }

            // Each notification from the receiver also consumes one step, so the countdown is a
            // count of wake-ups rather than a fixed time; the receiver can refill the counter to
            // extend the wait or set it to -1 to stop it.
            while (mWaitCounter > 0) {
                mWaitCounter--;
                synchronized (mResponseWaitObj) {
                    try {
                        mResponseWaitObj.wait(mDefaultWaitInterval);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Reaching exactly 0 means the attempt timed out; only the receiver's -1 (which may
            // drop further, say to -2, if it lands between the loop check and the decrement)
            // counts as success.
            if (mWaitCounter < 0) {
                success = true;
            }
        }

        CtUtilityLogger.v(TAG, "sendAndWaitForReply() - success: " + success);
        return success;
    }

    /**
     * Decides from the sent command whether an acknowledgement alone completes it, reading byte 3
     * for some codes, so a command from those groups needs at least four bytes.
     */
    private void storeExpectedResponseCode(byte[] sendCommand) {
        switch (mLastSentCmdID) {
            case 6:
            case 26:
            case 29:
            case 35:
            case 36:
            case 38:
            case 42:
            case 43:
            case 49:
            case 52:
            case 54:
            case 56:
            case 57:
            case 58:
                // For these codes a zero in byte 3 makes the command ack-only; any other value
                // expects a response carrying the command's own code.
                mLastSentResponseAckOnly = (unsigned(sendCommand[3]) == 0);
                break;
            case 8:
            case 18:
            case 28:
            case 69:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                // These codes are always completed by their acknowledgement.
                mLastSentResponseAckOnly = true;
                break;
            case 53:
                // Code 53 is ack-only when the command carries bytes beyond its code and length
                // header.
                mLastSentResponseAckOnly = (sendCommand.length > 3);
                break;
            case 55:
                // Code 55 is ack-only when bit 7 of byte 3 is clear, for example 0x05; with 0x85
                // it waits for the response itself.
                mLastSentResponseAckOnly = ((unsigned(sendCommand[3]) & 0x80) == 0);
                break;
            default:
                mLastSentResponseAckOnly = false;
                break;
        }
    }

    /**
     * Converts each pair of hex digits into one byte, high digit first, so "1A05" becomes {0x1A,
     * 0x05}, that is {26, 5}.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Drains everything the accessory has buffered, one read per available() result, and stops
     * when available() reports 0; nothing is read once the accessory has disconnected.
     */
    void dataReceived() {
        CtUtilityLogger.v(TAG, "dataReceived()");

        if (mAccessoryManager.isConnected()) {
            int sizePacket = mAccessoryManager.available();
            while (sizePacket > 0) {
                byte[] data = new byte[sizePacket];
                int sizeRead = mAccessoryManager.read(data);

                CtUtilityLogger.v(TAG, "dataReceived() - sizePacket: " + sizePacket + ", sizeRead: " + sizeRead);
                CtUtilityLogger.v(TAG, "dataReceived() - data: " + CtUtilityString.hexConvert(data));

                // The size reported by available() is passed as the length to parse.
                handleIncomingCommands(data, sizePacket);

                sizePacket = mAccessoryManager.available();
            }

        } else {
            CtUtilityLogger.w(TAG, "dataReceived() - accessory is already disconnected.");
        }
    }

    /**
     * Splits a buffer into packets laid out as SOP byte 90, code, LEN and LEN parameter bytes, so
     * each packet spans LEN + 3 bytes. For example 5A 02 01 1A 5A 03 00 gives a 4-byte packet at
     * index 0 and a 3-byte packet at index 4. Each packet is patched and handed to
     * processIncomingCommand in order.
     */
    void handleIncomingCommands(byte[] readBuf, int length) {
        int i = 0;
        int packetLen = 0;

        // Three bytes is the smallest possible packet (SOP, code, LEN with no parameters).
        if (readBuf == null || length < 3) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incomming packet. Length:" + length);
            return;
        }

        CtUtilityLogger.d(TAG, "[RFCOMM_IN] readBuf: " + CtUtilityString.hexConvert(readBuf));

        // Parsing stops silently at the first byte that is not the SOP marker, so trailing bytes
        // after a valid packet are ignored.
        while (i < length && unsigned(readBuf[i]) == 90/*SOP*/) {
            // Both the LEN byte and the whole packet it declares must lie inside the buffer; a
            // truncated packet ends parsing of the rest of the buffer.
            if ((i + 2 < length) && (i + 3 + unsigned(readBuf[i + 2]) <= length)) {
                //get length of parameters in Byte and 3 counts integer SOP, CMD, LEN
                packetLen = unsigned(readBuf[i + 2]) + 3;

                byte[] packetBuf = new byte[packetLen];
                System.arraycopy(readBuf, i, packetBuf, 0, packetLen);

                // The device id is looked up again for every packet; when none is cached, 0 is
                // passed to the patch.
                String queriedDeviceId = mDeviceQueryManager.deviceIdQuery();
                int deviceId;
                if (queriedDeviceId != null) {
                    deviceId = Integer.parseInt(queriedDeviceId);
                } else {
                    deviceId = 0;
                }
                // The patched packet may differ in length from the original, so its own length is
                // passed on.
                byte[] newPacketBuf = FirmwareBugPatch.applyFirmwareBugPatch(packetBuf, packetBuf.length, deviceId);

                processIncomingCommand(newPacketBuf, newPacketBuf.length);
            } else {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incoming packet.");
                return;
            }

            // Advances by the original packet length, not the patched one, so the next SOP is
            // found in the raw buffer.
            i += packetLen;
        }
    }

    /**
     * Handles one framed packet. An acknowledgement may ask the sender to keep waiting; other
     * packets are either passed through as a copy or collected as fragments in mPacketBuf until a
     * final one lets them be merged. The finished packet is broadcast and cached, and it ends the
     * sender's wait when it matches the last sent command. The method always ends by notifying
     * mResponseWaitObj.
     */
    private void processIncomingCommand(byte[] packetBuf, int packetLen) {
        boolean pendingResponse = false;
        boolean combinedResponse = false;
        boolean validPacket = false;
        int dataPendingWaitCountUsed = mDefaultDataPendingWaitCount;
        byte[] responseBuf = null;

        if (packetBuf == null || packetBuf.length < 3 || packetBuf.length != packetLen) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in response packet");
            return;
        }

        // Byte 1 is the response code and byte 2 the parameter count.
        int responseCode = unsigned(packetBuf[1]);
        int responseLen = unsigned(packetBuf[2]);

        // The declared length must fill the packet exactly, for example LEN 4 needs 7 bytes, or
        // the packet is discarded before any state changes.
        if (responseLen + 3 != packetLen) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Response length does not match expected length");
            return;
        }

        // protocol version response
        if (responseCode == 1) {
            // Only one code 1 response is accepted per request; a second one arriving before the
            // next request is dropped.
            if (!mProtocolVersionRequested) {
                CtUtilityLogger.v(TAG, "protocol version not requested, return.");
                return;
            }
            else {
                CtUtilityLogger.v(TAG, "protocol version request processed.");
                mProtocolVersionRequested = false;
            }
        }

        int ackCommandID = 0;
        // Acknowledgement layout: byte 3 is the acknowledged command code, byte 4 flags a pending
        // response (0x01), and bytes 5 and 6 optionally give how long to keep waiting.
        if (responseCode == 2) /*Acknowledgement Response*/ {
            if (responseLen < 1) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Acknowledge packet too short");
                return;
            }
            //Acknowledge is received
            ackCommandID = unsigned(packetBuf[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Acknowledge cmd :" + CtUtilityString.hexConvert((byte) ackCommandID));

            // A LEN of 1 or 3 carries no pending flag and is treated as a plain acknowledgement.
            if ((responseLen == 2) || (responseLen == 4)) {
                pendingResponse = unsigned(packetBuf[4]) == 0x01;

                if (responseLen == 4) {
                    // Little-endian 16-bit value: bytes 0x0A 0x00 give 10.
                    int dataPendingWaitInterval = unsigned(packetBuf[5]) | (unsigned(packetBuf[6]) << 8);
                    // The value is treated as seconds: 10 gives ceil(10000/30) = 334 waits,
                    // clamped to the range 67 to 20000. A pending acknowledgement skips the
                    // reassembly below and is not broadcast.
                    dataPendingWaitCountUsed = (int) Math.ceil((double) (dataPendingWaitInterval * 1000) / mDefaultWaitInterval);
                    if (dataPendingWaitCountUsed < mDefaultDataPendingWaitCount) {
                        dataPendingWaitCountUsed = mDefaultDataPendingWaitCount;
                    } else if (dataPendingWaitCountUsed > mMaxDataPendingWaitCount) {
                        dataPendingWaitCountUsed = mMaxDataPendingWaitCount;
                    }
                }
            }
        }

        if (!pendingResponse) {
            // A packet with a new code abandons any partly collected response of another code, so
            // fragments of two codes cannot be mixed.
            if (responseCode != mLastResponseCmdID) {
                mPacketBuf.clear();
                mLastResponseCmdID = responseCode;
            }

            // Each multi-packet code reads fixed header offsets below; this check keeps those
            // reads inside the packet.
            if (packetLen < minimumPacketLength(responseCode, packetBuf)) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Response packet too short for command: " + responseCode);
                return;
            }

            int startIndex = 0;
            int lastIndex = 0;

            // Each reassembling case accepts a fragment only when its continuity check passes, and
            // keeps collecting while the fragment's "more" flag is set. On the final fragment it
            // builds SOP, code, a total LEN of dataSize + sum(LEN - dataSize), the header fields,
            // and the payloads joined in order. dataSize is the number of header bytes after LEN
            // in each fragment.
            switch (responseCode) {
                // Header is byte 3 (a count, summed over fragments) and byte 4 (nonzero means more
                // fragments follow); there is no continuity check, so every fragment is added.
                case 17:
                case 19:
                case 34: {
                    int dataSize = 2;
                    combinedResponse = unsigned(packetBuf[4]) != 0;
                    mPacketBuf.add(packetBuf);

                    if (!combinedResponse && (!mPacketBuf.isEmpty())) {
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            // Example: fragments with LEN 10 and LEN 6 give 2 + 8 + 4 = 14, so the
                            // rebuilt packet has 17 bytes.
                            iTotalLen += unsigned(iter[2]) - dataSize;
                            iSecondParameter += unsigned(iter[3]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        // The summed count is cast to a byte, so totals above 255 wrap.
                        buffer[3] = (byte) iSecondParameter;
                        buffer[4] = 0;/* processing is done */

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            // Each fragment contributes everything after its 5-byte header, that
                            // is LEN - 2 bytes.
                            System.arraycopy(iter, 5, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 3 is a data id that must equal the first buffered fragment's id; byte 4 is
                // a count summed over fragments; a nonzero byte 5 means more follow; the payload
                // starts at offset 6.
                case 20: {
                    int dataIDCurrent = 0;
                    int dataIDInPackets = 0;
                    if (!mPacketBuf.isEmpty()) {
                        dataIDCurrent = unsigned(packetBuf[3]);
                        dataIDInPackets = unsigned(mPacketBuf.get(0)[3]);
                    }
                    // With an empty buffer both ids stay 0, so the first fragment is always
                    // accepted; a later fragment with another id is dropped, which leaves the
                    // buffer and the wait counter untouched.
                    if (dataIDCurrent == dataIDInPackets) {
                        validPacket = true;
                        combinedResponse = (unsigned(packetBuf[5]) != 0);
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 3;
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                            iSecondParameter += unsigned(iter[4]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = (byte) iSecondParameter;
                        buffer[5] = 0;/* processing is done */

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 6, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }
                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 3 packs the data id in its low 4 bits and the "more" flag in bit 7; byte 4
                // is a count summed over fragments; the payload starts at offset 5.
                case 21: {
                    int dataIDCurrent = 0;
                    int dataIDInPackets = 0;
                    if (!mPacketBuf.isEmpty()) {
                        // Only the low nibble is compared, so 0x83 and 0x03 belong to the same
                        // response.
                        dataIDCurrent = unsigned(packetBuf[3]) & 0xF;
                        dataIDInPackets = unsigned(mPacketBuf.get(0)[3]) & 0xF;
                    }
                    if (dataIDCurrent == dataIDInPackets) {
                        validPacket = true;
                        combinedResponse = (unsigned(packetBuf[3]) & 0x80) != 0;
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 2;
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                            iSecondParameter += unsigned(iter[4]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        // The rebuilt byte 3 keeps only the id, clearing the "more" bit; this case
                        // leaves no processing-done byte.
                        buffer[3] = (byte) (mPacketBuf.get(0)[3] & 0xF);
                        buffer[4] = (byte) iSecondParameter;

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 5, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // The first fragment has a 4-byte header: bit 7 of byte 3 flags more, bytes 4 and
                // 5 are copied, and byte 6 is its count. Later fragments use 3 header bytes: byte
                // 3 for the flag, byte 4 for the count and byte 5 for the start index. A fragment
                // is accepted only if its start index continues the last one.
                case 25: {
                    if (!mPacketBuf.isEmpty()) {
                        // The expected start is the first fragment's count when only it is
                        // buffered (its own start is implicitly 0), otherwise the last fragment's
                        // count plus its start; for example a first count of 4 and then start 4
                        // with count 2 expects 6 next.
                        startIndex = unsigned(packetBuf[5]);
                        if (mPacketBuf.size() == 1) {
                            lastIndex = unsigned(mPacketBuf.get(0)[6]);
                        } else {
                            lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4])
                                    + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[5]);
                        }
                    }
                    // With an empty buffer both indices stay 0, so the first fragment is accepted
                    // without reading byte 5.
                    if (startIndex == lastIndex) {
                        validPacket = true;
                        combinedResponse = (packetBuf[3] & 0x80) != 0;
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 3;
                        // the first packet carries a 4 byte payload header
                        int iTotalLen = unsigned(mPacketBuf.get(0)[2]);
                        int iSecondParameter = unsigned(mPacketBuf.get(0)[6]);
                        // The first fragment counts its whole LEN, later ones LEN - 3; for example
                        // LEN 8 and LEN 5 give 8 + 2 = 10.
                        for (int j = 1; j < mPacketBuf.size(); j++) {
                            iTotalLen += unsigned(mPacketBuf.get(j)[2]) - dataSize;
                            iSecondParameter += unsigned(mPacketBuf.get(j)[4]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = 0;/* processing is done */
                        buffer[4] = mPacketBuf.get(0)[4];
                        buffer[5] = mPacketBuf.get(0)[5];
                        buffer[6] = (byte) iSecondParameter;

                        int iBufferIndex = 3 + 4;
                        // The first fragment's payload follows its 7-byte prefix and the others
                        // follow 6 bytes, so the write index after the first copy is its length.
                        System.arraycopy(mPacketBuf.get(0), 7, buffer, iBufferIndex, mPacketBuf.get(0).length - 3 - 4);
                        iBufferIndex = mPacketBuf.get(0).length - 3 - 4 + 7;
                        for (int j = 1; j < mPacketBuf.size(); j++) {
                            System.arraycopy(mPacketBuf.get(j), 6, buffer, iBufferIndex, mPacketBuf.get(j).length - 3 - dataSize);
                            iBufferIndex += mPacketBuf.get(j).length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 4 is a count, byte 6 a start index, and a nonzero byte 5 means more; a
                // fragment is accepted when its start equals the previous fragment's start plus
                // count, and 0 when none is buffered.
                case 33: {
                    startIndex = unsigned(packetBuf[6]);
                    if (mPacketBuf.isEmpty()) {
                        lastIndex = 0;
                    } else {
                        // Example: a buffered fragment with start 0 and count 8 makes 8 the only
                        // accepted next start.
                        lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4])
                                + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6]);
                    }
                    if (startIndex == lastIndex) {
                        validPacket = true;
                        combinedResponse = unsigned(packetBuf[5]) != 0;
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 4;
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                            iSecondParameter += unsigned(iter[4]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = (byte) iSecondParameter;
                        buffer[5] = 0;/* processing is done */
                        buffer[6] = mPacketBuf.get(0)[6];

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 7, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 6 is a count, byte 7 a start index, and a nonzero byte 4 means more; the
                // next start must be the previous start plus count, and the payload begins at
                // offset 8.
                case 37: {
                    startIndex = unsigned(packetBuf[7]);
                    if (mPacketBuf.isEmpty()) {
                        lastIndex = 0;
                    } else {
                        lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6])
                                + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7]);
                    }
                    if (startIndex == lastIndex) {
                        validPacket = true;
                        combinedResponse = unsigned(packetBuf[4]) != 0;
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 5;
                        // No count is summed here, so the rebuilt byte 6 keeps only the first
                        // fragment's count.
                        int iTotalLen = dataSize;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = 0;/* processing is done */
                        buffer[5] = mPacketBuf.get(0)[5];
                        buffer[6] = mPacketBuf.get(0)[6];
                        buffer[7] = mPacketBuf.get(0)[7];

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 8, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Only sub-operation 2 in byte 3 is reassembled, without a continuity check; other
                // sub-operations are passed through unchanged.
                case 42:
                case 43: {
                    if (unsigned(packetBuf[3]) == 2) {
                        validPacket = true;
                        // The flag is inverted compared with the other codes: a clear bit 7 in
                        // byte 4 means more fragments follow, and a set bit marks the last one.
                        combinedResponse = (packetBuf[4] & 0x80) != 0x80;
                        mPacketBuf.add(packetBuf);

                        if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                            int dataSize = 2;
                            int iTotalLen = dataSize;
                            for (byte[] iter : mPacketBuf) {
                                iTotalLen += unsigned(iter[2]) - dataSize;
                            }

                            // Start to reconstruct response packet
                            byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                            buffer[0] = mPacketBuf.get(0)[0];// SOP
                            buffer[1] = mPacketBuf.get(0)[1];// cmd code
                            buffer[2] = (byte) iTotalLen;
                            buffer[3] = mPacketBuf.get(0)[3];
                            // Byte 4 is taken from the last fragment, so the rebuilt packet keeps
                            // the final marker.
                            buffer[4] = mPacketBuf.get(mPacketBuf.size() - 1)[4];

                            int iBufferIndex = 3 + dataSize;
                            for (byte[] iter : mPacketBuf) {
                                System.arraycopy(iter, 5, buffer, iBufferIndex, iter.length - 3 - dataSize);
                                iBufferIndex += iter.length - 3 - dataSize;
                            }

                            responseBuf = buffer;
                        }
                        break;
                    }
                    responseBuf = packetBuf.clone();
                    break;
                }

                // Calibration data: bytes 3 and 4 are a little-endian fragment index, byte 5 is
                // the payload length, and the payload starts at offset 6.
                case 53: {
                    startIndex = unsigned(packetBuf[3]) | (unsigned(packetBuf[4]) << 8);
                    if (mPacketBuf.isEmpty()) {
                        lastIndex = 0;
                    } else {
                        int lowByte = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[3]);
                        // Indices must run 0, 1, 2 and so on: the next accepted index is the last
                        // buffered index plus one.
                        lastIndex = ((unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4]) << 8) | lowByte) + 1;
                    }
                    if (mCalibrationNumPackets > 0 && startIndex == lastIndex) {
                        validPacket = true;
                        // With mCalibrationNumPackets of 3, indices 0 and 1 are kept as "more" and
                        // index 2 completes the response.
                        combinedResponse = (startIndex < mCalibrationNumPackets - 1);
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 3;
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            // The total is built from the per-fragment length in byte 5 rather
                            // than from LEN, and the same sum is stored as byte 5 of the result.
                            iTotalLen += unsigned(iter[5]);
                            iSecondParameter += unsigned(iter[5]);
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = 0;
                        buffer[4] = 0;
                        buffer[5] = (byte) iSecondParameter;

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            int dataLen = iter.length - 3 - dataSize;

                            // A fragment whose bytes after the 6-byte header would overflow the
                            // sized buffer is skipped rather than copied.
                            if (buffer.length >= (iBufferIndex + dataLen)) {
                                System.arraycopy(iter, 6, buffer, iBufferIndex, dataLen);
                                iBufferIndex += dataLen;
                            }
                        }

                        responseBuf = buffer;
                        // Reset after completion, so further code 53 fragments are rejected until
                        // the count is positive again.
                        mCalibrationNumPackets = 0;
                    }
                    break;
                }

                // Only operation 2 in byte 3 is reassembled: byte 6 is a count (summed), byte 7 a
                // start index continuing the previous start plus count, and bit 7 of byte 5 means
                // more.
                case 54: {
                    int operation = unsigned(packetBuf[3]);
                    if (operation == 2) {
                        startIndex = unsigned(packetBuf[7]);
                        if (mPacketBuf.isEmpty()) {
                            lastIndex = 0;
                        } else {
                            lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6])
                                    + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7]);
                        }
                        if (startIndex == lastIndex) {
                            validPacket = true;
                            combinedResponse = (packetBuf[5] & 0x80) != 0;
                            mPacketBuf.add(packetBuf);
                        }

                        if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                            int dataSize = 5;
                            int iTotalLen = dataSize;
                            int iSecondParameter = 0;
                            for (byte[] iter : mPacketBuf) {
                                iTotalLen += unsigned(iter[2]) - dataSize;
                                iSecondParameter += unsigned(iter[6]);
                            }

                            // Start to reconstruct response packet
                            byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                            buffer[0] = mPacketBuf.get(0)[0];// SOP
                            buffer[1] = mPacketBuf.get(0)[1];// cmd code
                            buffer[2] = (byte) iTotalLen;
                            buffer[3] = mPacketBuf.get(0)[3];
                            buffer[4] = mPacketBuf.get(0)[4];
                            buffer[5] = 0;/* processing is done */
                            buffer[6] = (byte) iSecondParameter;
                            buffer[7] = mPacketBuf.get(0)[7];

                            int iBufferIndex = 3 + dataSize;
                            for (byte[] iter : mPacketBuf) {
                                System.arraycopy(iter, 8, buffer, iBufferIndex, iter.length - 3 - dataSize);
                                iBufferIndex += iter.length - 3 - dataSize;
                            }

                            responseBuf = buffer;
                        }
                        break;
                    }
                    // Other operations are passed on as a copy of the single packet.
                    responseBuf = packetBuf.clone();
                    break;
                }

                // Bit 7 of byte 5 flags more and its low 7 bits are this fragment's count; there
                // is no continuity check.
                case 55: {
                    int dataSize = 3;
                    combinedResponse = (packetBuf[5] & 0x80) != 0;
                    mPacketBuf.add(packetBuf);

                    if (!combinedResponse && (!mPacketBuf.isEmpty())) {
                        int iTotalLen = dataSize;
                        int iSecondParameter = 0;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                            // Masking drops the flag bit, so counts of 0x85 and 0x03 add up to 8.
                            iSecondParameter += unsigned(iter[5]) & 0x7F;
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = mPacketBuf.get(0)[4];
                        buffer[5] = (byte) iSecondParameter;

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 6, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 7 is a count, byte 8 a start index continuing the previous start plus
                // count, and a nonzero byte 5 means more; the 6 header bytes put the payload at
                // offset 9.
                case 56: {
                    startIndex = unsigned(packetBuf[8]);
                    if (mPacketBuf.isEmpty()) {
                        lastIndex = 0;
                    } else {
                        lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7])
                                + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[8]);
                    }
                    if (startIndex == lastIndex) {
                        validPacket = true;
                        combinedResponse = unsigned(packetBuf[5]) != 0;
                        mPacketBuf.add(packetBuf);
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 6;
                        int iTotalLen = dataSize;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = mPacketBuf.get(0)[4];
                        buffer[5] = 0;/* processing is done */
                        buffer[6] = mPacketBuf.get(0)[6];
                        buffer[7] = mPacketBuf.get(0)[7];
                        buffer[8] = mPacketBuf.get(0)[8];

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 9, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Byte 5 must repeat the first fragment's value, byte 6 of the first fragment is
                // the full payload size, and a nonzero byte 4 means more; each fragment carries
                // LEN - 4 payload bytes.
                case 81: {
                    startIndex = unsigned(packetBuf[5]);
                    if (mPacketBuf.isEmpty()) {
                        // With an empty buffer the check always passes; afterwards byte 5 must
                        // equal the last fragment's byte 5 exactly, not an incremented value.
                        lastIndex = startIndex;
                    } else {
                        lastIndex = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[5]);
                    }
                    if (startIndex == lastIndex) {
                        int dataSize = 4;
                        // Adds this fragment's payload to what is already buffered, so overflow
                        // can be rejected before the fragment is stored.
                        int dataLen = unsigned(packetBuf[2]) - dataSize;
                        for (byte[] iter : mPacketBuf) {
                            dataLen += unsigned(iter[2]) - dataSize;
                        }
                        int maxDataLen;
                        if (mPacketBuf.isEmpty()) {
                            maxDataLen = unsigned(packetBuf[6]);
                        } else {
                            maxDataLen = unsigned(mPacketBuf.get(0)[6]);
                        }
                        // A fragment that would push the total past the announced size is dropped
                        // and the buffered ones are kept.
                        if (dataLen <= maxDataLen) {
                            // The response completes only when the total matches exactly: with a
                            // size of 20, payloads of 12 and 8 complete it, while 12 alone with
                            // its flag clear is stored but never broadcast.
                            validPacket = (dataLen == maxDataLen);
                            combinedResponse = unsigned(packetBuf[4]) != 0;
                            mPacketBuf.add(packetBuf);
                        }
                    }

                    if (validPacket && !combinedResponse && (!mPacketBuf.isEmpty())) {
                        int dataSize = 4;
                        int iTotalLen = dataSize;
                        for (byte[] iter : mPacketBuf) {
                            iTotalLen += unsigned(iter[2]) - dataSize;
                        }

                        // Start to reconstruct response packet
                        byte[] buffer = new byte[iTotalLen + 3];// 3 = Count of SOP + CMD_CODE + LEN in Byte
                        buffer[0] = mPacketBuf.get(0)[0];// SOP
                        buffer[1] = mPacketBuf.get(0)[1];// cmd code
                        buffer[2] = (byte) iTotalLen;
                        buffer[3] = mPacketBuf.get(0)[3];
                        buffer[4] = 0;/* processing is done */
                        buffer[5] = mPacketBuf.get(0)[5];
                        buffer[6] = mPacketBuf.get(0)[6];

                        int iBufferIndex = 3 + dataSize;
                        for (byte[] iter : mPacketBuf) {
                            System.arraycopy(iter, 7, buffer, iBufferIndex, iter.length - 3 - dataSize);
                            iBufferIndex += iter.length - 3 - dataSize;
                        }

                        responseBuf = buffer;
                    }
                    break;
                }

                // Codes that need no reassembly, including plain acknowledgements and protocol
                // version responses, are forwarded as a copy.
                default: {
                    responseBuf = packetBuf.clone();
                    break;
                }
            }
        }

        if (pendingResponse) {
            // The sender's countdown is refilled with the device-requested length, for example 334
            // waits for 10 seconds.
            mWaitCounter = dataPendingWaitCountUsed;
        } else if (combinedResponse) {
            // Each accepted fragment restarts the one-second window, so a long multi-packet
            // response does not time out while it keeps arriving.
            mWaitCounter = mDefaultWaitCount;
        } else if (responseBuf != null) {
            // Clearing the buffer and the remembered code here means the next packet starts a new
            // response.
            mPacketBuf.clear();
            mLastResponseCmdID = 0;

            String hexStr = SocketIO.bytesToHex(responseBuf);
            // Trimmed to two hex characters per byte, the same form sendCommand accepts.
            hexStr = hexStr.substring(0, responseBuf.length * 2);

            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.RECEIVED, hexStr);

            // cache the response for device information
            mDeviceQueryManager.cacheResponse(hexStr);

            // For ack-only commands only an acknowledgement naming the sent code ends the wait;
            // for other commands a response with the same code or such an acknowledgement does.
            if (mLastSentResponseAckOnly) {
                if (ackCommandID == mLastSentCmdID) {
                    // recover right away
                    mWaitCounter = -1;
                    CtUtilityLogger.i(TAG, "processIncomingCommand() - m_WaitCounter: " + mWaitCounter);
                }
            }
            else if ((responseCode == mLastSentCmdID) || (ackCommandID == mLastSentCmdID)) {
                // Recover the pause condition right away here!
                mWaitCounter = -1;
                CtUtilityLogger.i(TAG, "processIncomingCommand() - m_WaitCounter: " + mWaitCounter);
            }
        }

        // Notifies on every path, including rejected packets, so the waiting sender re-checks the
        // counter immediately.
        synchronized (mResponseWaitObj) {
            mResponseWaitObj.notifyAll();
        }
    }

    /**
     * Every event carries this device's address so receivers can tell devices apart.
     */
    private void broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT event, String message) {
        mService.getBroadcaster().broadcastCallbackEventToUI(event, message, getAddress());
    }

    /**
     * Widens a byte to 0 to 255, for example 0xFF to 255 rather than -1.
     */
    private static int unsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the smallest total packet length, header included, that covers the highest offset
     * read for this code in processIncomingCommand; for example code 37 reads byte 7 and so needs
     * 8 bytes.
     */
    private int minimumPacketLength(int responseCode, byte[] packetBuf) {
        switch (responseCode) {
            case 17: case 19: case 21: case 34:
                return 5;
            case 20: case 53: case 55:
                return 6;
            case 25:
                // Only the first code 25 fragment carries the extra header byte 6.
                return mPacketBuf.isEmpty() ? 7 : 6;
            case 33: case 81:
                return 7;
            case 37:
                return 8;
            case 42: case 43:
                // Sub-operation 2 reads byte 4; other sub-operations read only byte 3.
                return (packetBuf.length > 3 && unsigned(packetBuf[3]) == 2) ? 5 : 4;
            case 54:
                return (packetBuf.length > 3 && unsigned(packetBuf[3]) == 2) ? 8 : 4;
            case 56:
                return 9;
            default:
                return 3;
        }
    }

    /**
     * Lets the query manager answer from its cache: byte replies go through the same parsing as
     * USB data, while string replies are broadcast directly.
     */
    private DevicesQueryManager.Listener mDevicesQueryListener = new DevicesQueryManager.Listener() {
        @Override
        public void sendCachedResponse(byte[] response) {
            // Because this runs the full parse, a cached reply can complete a pending
            // sendAndWaitForReply just as a live reply would.
            handleIncomingCommands(response, response.length);
        }

        @Override
        public void sendAsyncCachedResponse(String response) {
            // The string is broadcast as received without being parsed, so it neither changes the
            // wait counter nor touches mPacketBuf.
            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.RECEIVED, response);
        }
    };
}
