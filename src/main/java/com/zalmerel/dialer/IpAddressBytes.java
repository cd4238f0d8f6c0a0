/*
 * Packs a host, converted to an int by DeviceInfo.hostToInt, into four bytes.
 */
package com.zalmerel.dialer;

import com.zalmerel.dialer.device.DeviceInfo;

public final class IpAddressBytes {

    // only the first host is packed into the four returned bytes
    public static byte[] toIpBytes(String[] hostList) {
        byte[] ipAddressBytes = new byte[4];
        for (int i = 0; i <= 0; i++) {

            int ipIntVal = DeviceInfo.hostToInt(hostList[0]);

            // Most significant byte first: 0x01020304 gives {1, 2, 3, 4}. The byte cast keeps the
            // low eight bits, so the first shift needs no mask.
            byte[] byteArr = new byte[]{
                    (byte) (ipIntVal >> 24),
                    (byte) ((ipIntVal >> 16) & 0xFF),
                    (byte) ((ipIntVal >> 8) & 0xFF),
                    (byte) (ipIntVal & 0xFF)
            };
            System.arraycopy(byteArr, 0, ipAddressBytes, 0, 4);
        }
        return ipAddressBytes;
    }

}
