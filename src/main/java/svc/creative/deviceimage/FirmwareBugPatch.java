package svc.creative.deviceimage;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * The Class FirmwareBugPatch.
 */
public class FirmwareBugPatch {

    public static String TAG = "FirmwareBugPatch";
    /* Masks for SBX10 */
    private static final int SOUNDCORE_MALCOLM_FEATURE_MASK_HARDWARE_CONTROL = 0x04;
    private static final int SOUNDCORE_MALCOLM_FEATURE_MASK_ADVANCED_CONTROL = 0x08;
    private static final int SOUNDCORE_MALCOLM_FEATURE_MASK_FEATURE_CONTROL = 0x10;
    public static final int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_PROFILES = 0x1000;

    public class DeviceConstants {

        // Devices currently supported
        public static final int DEVICE_ID_D3xm = 14;
        public static final int DEVICE_ID_D5xm = 12;
        public static final int DEVICE_ID_EVO_ZXR = 12841;
        public static final int DEVICE_ID_EVO_ZX = 12842;
        public static final int DEVICE_ID_SBX_20 = 12482;
        public static final int DEVICE_ID_SBX_10 = 12485;
        public static final int DEVICE_ID_SBX_12 = 12487;
        public static final int DEVICE_ID_SBX_15 = 12486;
        public static final int DEVICE_ID_SB_E5 = 12860;
        public static final int DEVICE_ID_SB_X7 = 12858;
    }

    /**
     * Patches known firmware issues in a response byte array
     *
     * @param cmd the raw response
     * @param dataLength the length of the received data
     * @param deviceId the id of the device the response came from
     * @return the patched response */
    public static byte[] applyFirmwareBugPatch(final byte[] cmd, final int dataLength, final int deviceId) {
        // Cases 5 and 16 patch the caller's array in place, and so does case 40 when the array
        // already has 8 bytes. A new array is returned only when one is extended, so callers must
        // use the return value.
        byte[] cmdRaw = cmd;

        CtUtilityLogger.v(TAG, "Apply Response Patch");

        // Byte 1 is the response id and byte 2 the payload size. Input shorter than this 3-byte
        // header comes back unchanged.
        if (cmdRaw == null || cmdRaw.length < 3) {
            CtUtilityLogger.e(TAG, "Response length does not match expected length");
            return cmdRaw;
        }

        // Parse raw command data
        final int response_id = signToUnsigned(cmdRaw[1]);
        final int payloadSize = signToUnsigned(cmdRaw[2]);

        // Verify if data matches the length?
        if ((payloadSize+3) > dataLength || (payloadSize+3) > cmdRaw.length) {
            CtUtilityLogger.e(TAG, "Response length does not match expected length");
            return cmdRaw;
        }

        switch (response_id) {
        // SOUNDCORE_COMMAND_FEATURE_MASK : Apply feature mask patch for SBX10. Report supports hardware and advanced control.
        case 5:
            if ((payloadSize == 4) && (deviceId == DeviceConstants.DEVICE_ID_SBX_10)) {
                // The payload is a 32-bit little-endian value in bytes 3..6. With bytes 01 00 00
                // 00 the mask is 0x1, and after the two ORs it is 0xD, written back low byte
                // first.
                int feature_mask = signToUnsigned(cmdRaw[3]) | (signToUnsigned(cmdRaw[4]) << 8)
                        | (signToUnsigned(cmdRaw[5]) << 16) | (signToUnsigned(cmdRaw[6]) << 24);
                CtUtilityLogger.i(TAG, "Feature Mask: " + feature_mask);

                // Set features
                feature_mask |= SOUNDCORE_MALCOLM_FEATURE_MASK_HARDWARE_CONTROL;
                feature_mask |= SOUNDCORE_MALCOLM_FEATURE_MASK_ADVANCED_CONTROL;

                cmdRaw[3] = (byte) (feature_mask & 0xff);
                cmdRaw[4] = (byte) ((feature_mask >> 8) & 0xff);
                cmdRaw[5] = (byte) ((feature_mask >> 16) & 0xff);
                cmdRaw[6] = (byte) ((feature_mask >> 24) & 0xff);
                CtUtilityLogger.d(TAG, "Feature Mask Patched for SBX 10!!! " + feature_mask);
            }
            break;

        // SOUNDCORE_COMMAND_SUB_FEATURE_MASK : Apply sub feature mask patch for SBX10. Report supports profiles.
        case 16:
            if ((payloadSize == 4) && (deviceId == DeviceConstants.DEVICE_ID_SBX_10)) {
                int subfeatureMask = signToUnsigned(cmdRaw[3]) | (signToUnsigned(cmdRaw[4]) << 8)
                        | (signToUnsigned(cmdRaw[5]) << 16) | (signToUnsigned(cmdRaw[6]) << 24);
                CtUtilityLogger.i(TAG, "Sub Feature Mask : " + Integer.toHexString(subfeatureMask));

                // Set features
                subfeatureMask |= SOUNDCORE_MALCOLM_SUBFEATURE_MASK_PROFILES;

                cmdRaw[3] = (byte) (subfeatureMask & 0xff);
                cmdRaw[4] = (byte) ((subfeatureMask >> 8) & 0xff);
                cmdRaw[5] = (byte) ((subfeatureMask >> 16) & 0xff);
                cmdRaw[6] = (byte) ((subfeatureMask >> 24) & 0xff);
                CtUtilityLogger.d(TAG, "Sub Feature Mask Patched for SBX 10!!! subfeatureMask: " + subfeatureMask);
            }
            break;

        // SOUNDCORE_COMMAND_DEVICEINFO : Apply device information patch for SB E5
        case 7:
            // Check for SB E5 device
            if (payloadSize == 6) {
                // This is a 16-bit little-endian id. Bytes 0x3C,0x32 give 0x323C, which is 12860
                // (DEVICE_ID_SB_E5).
                int device_id = signToUnsigned(cmdRaw[3]) | (signToUnsigned(cmdRaw[4]) << 8);

                if (device_id == DeviceConstants.DEVICE_ID_SB_E5) {
                    final byte[] d = new byte[19];
                    // The payloadSize check guarantees 9 bytes, the header plus 6 payload bytes.
                    // The new 19-byte array is the header plus 16 payload bytes, with the last 10
                    // zero.
                    System.arraycopy(cmdRaw, 0, d, 0, 9);
                    // change length in the byte array
                    d[2] = (byte) 0x10;
                    cmdRaw = d;// extend the payload to 16 bytes
                    CtUtilityLogger.d(TAG, "Device Info Patched for SB E5 6 byte payload!!!");
                }
            }
            break;

        case 40:
            // Control Reply
            if (payloadSize == 2) {

                final int control_opcode = signToUnsigned(cmdRaw[3]);
                // Proceed if this is a GETVAL operation
                CtUtilityLogger.i(TAG, "SOUNDCORE_COMMAND_BATTERYSTATUS opResponse : " + Integer.toHexString(control_opcode));
                if (control_opcode == 1) {

                    // One byte is widened to a 4-byte little-endian field in bytes 4..7, and the
                    // size becomes 5 (opcode plus 4). Bytes 5..7 are therefore always 0, so
                    // [..,40,2,1,0x3A] becomes [..,40,5,1,0x3A,0,0,0].
                    final long data = signToUnsigned(cmdRaw[4]);
                    CtUtilityLogger.i(TAG, "batteryStatusMask : " + Long.toHexString(data));

                    if (cmdRaw.length < 8) {
                        final byte[] d = new byte[8];
                        System.arraycopy(cmdRaw, 0, d, 0, cmdRaw.length);
                        cmdRaw = d;// extend the payload to 5 bytes
                    }

                    cmdRaw[2] = (byte) 5;
                    cmdRaw[4] = (byte) ((data) & 0xff);
                    cmdRaw[5] = (byte) ((data >> 8) & 0xff);
                    cmdRaw[6] = (byte) ((data >> 16) & 0xff);
                    cmdRaw[7] = (byte) (((data) >> 24) & 0xff);

                    CtUtilityLogger.d(TAG, "Battery Status Mask Patched for 1 byte payload!!! batteryStatusMask: " + data);
                }
            }
            break;

        default:
            break;
        }

        return cmdRaw;
    }

    /**
     * Gets the device id from accessory model.
     * 
     * @param accessoryModelNumber
     *            the accessory model number
     * 
     * @return the device id from accessory model
     */
    public static int getDeviceIdFromAccessoryModel(final String accessoryModelNumber) {

        // Only these two model strings are mapped. Null or any other string gives -1.
        if (accessoryModelNumber != null) {
            if (accessoryModelNumber.equals("SB1590")) // SOUNDCORE_DEVICE_SB1590
                    {
                return DeviceConstants.DEVICE_ID_SB_E5;
            } else if (accessoryModelNumber.equals("SB1580")) // SOUNDCORE_DEVICE_SB1580
            {
                return DeviceConstants.DEVICE_ID_SB_X7;
            } else
                return -1;
        } else
            return -1;
    }

    private static int signToUnsigned(byte b) {
        // Java bytes are signed, and masking yields 0..255, so (byte)0xF0 gives 240 instead of
        // -16.
        return b & 0xff;
    }

}
