/*
 * Checks whether the running build matches the expected app name, version and build number and, on
 * standard screen densities, whether the MD5 digest of the launcher icon resource is in a fixed
 * list of known hex digests. getIconDigest reads the icon's raw bytes and hashes them through
 * md5Hex, and isValidBuild compares the resulting string against that list. The version and build
 * constants also serve DeviceInfo as fallbacks when no Context is available.
 */
package com.zalmerel.dialer.device;

import android.content.Context;

import com.zalmerel.dialer.R;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppIntegrity {

	private static String appName = "Platinum Dialer";
	public static String version = "6.16.0";
	public static int buildNumber = 78;
    /**
     * Lowercase hex strings compared with equals, so they must match md5Hex's output exactly,
     * including its lack of leading zeros.
     */
    private static String[] validHashes = {
		"117e1a9f4e62ecfe8ca2c36ea0991a27",
		"b42af5b3c77e7b7f0fbf8089a34d5c64",
		"4928326e2beaf22d779cb1116bed091a",
		"b72a7687a2a1862302d2ffdeada5ed7b",
		"c8ed9429634fe28cc1b0bc5bc2cb81c7",
		"6e817bebaf85359fc24d9c41c5c19c96",
		"22b9345e2bb5a62867934bfb14d12de7",
		"6f95505c3c0f89918cbc42d8328deb4",
		"20fe5810058eba5d3ffc71fb3dfefc4d",
		"f23d5217c3099a3c8124effdde0ee45e",
		"4cbf917421f166ba496a6ef649e115fe",
		"60f4506b7a98d585aa5f0693d9475a38",
		"dcc6e7a0ba5f8ffef64ef975ebb52ba9",
		"2d23faab5917f999c1bfad8b6824ebfe",
		"f6a5b67be777178d165df23d630655f0",
		"df88d3868d6ca817d3eb4bfe9a9840b",
		"3f66c2198415fd28e7d0b4fe287b1676",
		"7b816b08f10f5abf65e0c692a37bf8aa",
		"2a537509dc16012efc59481673197c7a",
		"20365518a5e90a2e9ca9fb037f063666",
		"7d1f291cd97d5680a8f1e30ba3610c95",
		"4b5e7ee93ae4609c5e4dbe9536f83d1f",
		"c7a4bcfb822ae7dbf25793214245d46f",
		"7c764e3101ba222ca247c2ad8c3aae6e",
		""
	};

    // The build is accepted if name, version and build number match. On the
    // standard densities (120, 160, 240, 320, 480 dpi) the launcher icon digest
    // must also be one of the known hashes; other densities skip the icon check.
    public static boolean isValidBuild(Context context, String appName,
                                       String iconDigest, String buildVersion, int build) {

        // A null appName or buildVersion skips that comparison, while build must always match
        // exactly.
        if (appName != null && !appName.equals(AppIntegrity.appName)) return false;
        if (buildVersion != null && !buildVersion.equals(version)) return false;
        if (build != buildNumber) return false;

        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi != 120 &&
                densityDpi != 160 &&
                densityDpi != 240 &&
                densityDpi != 320 && densityDpi != 480) return true; // Icon is not checked on other densities.

        boolean allegedOk = false; // Guilty until proven innocent.
        // Linear exact-match search; the first match ends the loop.
        for (int i = 0; i < validHashes.length; i++) {
            if (iconDigest.equals(validHashes[i])) {
                allegedOk = true;
                break;
            }
        }

        return allegedOk;
    }

    public static String getIconDigest(Context context) {
        // Any failure to open or read the resource, or to hash it, gives an empty string.
        try (InputStream inputStream = context.getResources().openRawResource(R.drawable.ic_launcher)) {
            byte[] data = IOUtils.toByteArray(inputStream);
           return md5Hex(data);
        } catch (Exception e) {
        }
        return "";
    }

    private static String md5Hex(byte[] data) {
        String data_ = null;
        try {
            // The bytes are decoded as UTF-8 text and then re-encoded with the platform default
            // charset before hashing, so the digest is of the re-encoded text, not of the raw
            // resource bytes.
            data_ = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        mdEnc.update(data_.getBytes(), 0, data_.length());
        // Signum 1 treats the digest as positive, and toString(16) omits leading zeros, so a
        // digest beginning with a zero byte gives fewer than 32 hex digits.
        return new BigInteger(1, mdEnc.digest()).toString(16);
    }

}
