/*
 * Static helpers that read device, network, package and contact details from Android system
 * services and convert IPv4 addresses between dotted strings, ints and packed byte arrays. Most
 * methods catch their own exceptions and return a fixed fallback such as "0", 0, an empty string
 * or null rather than throwing. The xorDecrypt helper applies a repeating digit key to a string
 * with XOR.
 */
package com.zalmerel.dialer.device;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class DeviceInfo {

	public static String getMobileCountryCode(Context context) {
		String mcc = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null)
				mcc += Integer.parseInt(networkOperator.substring(0, 3));
		} catch (Exception e) {
			return "0";
		}
		return mcc;
	}

	public static String getMobileNetworkCode(Context context) {
		String mnc = "";
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A connected Wi-Fi network short-circuits to "0" before the telephony service is queried.
		if (wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnected()) {
			return "0";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null)
				mnc += networkOperator.substring(3);
		} catch (Exception e) {
			return "0";
		}
		return mnc;
	}

	public static String getDeviceId(Context context) {

		if (context == null)
			return "0";

		String deviceId = null;

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
		}

		return deviceId == null ? "0" : deviceId;
	}
	
	/**
	 * Returns the major and minor parts of the version name, for example "2.5.1" gives {2, 5}; a
	 * null context, a missing package, a name with no dot or a non-numeric part all end with {0,
	 * 0}.
	 */
	public static int[] getVersionParts(Context context) {
		int[] parts = new int[2];
		if (context == null) {
		    parts[0] = 0; parts[1] = 0;
		}
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String[] versionParts = packageInfo.versionName.split("\\.");
			parts[0] = Integer.parseInt(versionParts[0]);
			parts[1] = Integer.parseInt(versionParts[1]);
			return parts;
		} catch (Exception e) {
	    }
	
	    parts[0] = 0; parts[1] = 0;
	    return parts;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean connected = false;
		
		if (context == null) return connected;

		try {
		    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		    
		    if (networkInfo != null && networkInfo.isConnected()) 
		        connected = true;
		} catch (Exception e) {
	        return false;
	    }
		
		return connected;
	}

    public static String getAppVersionName (Context context) {

	    String version = "0";
	    
	    // Without a context the value built into AppIntegrity is returned, whereas a missing
	    // package gives "0".
	    if (context == null) return AppIntegrity.version;

	    PackageInfo packageInfo = null;
	    try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
	    }

	    if (packageInfo != null) {
	        version = packageInfo.versionName;
	    }

	    return version;
	}
  
    public static int getAppVersionCode(Context context) {
	
	    int version = 0;
	    
	    if (context == null) return AppIntegrity.buildNumber;
	    
	    PackageInfo packageInfo = null;
	    try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
	    }
	
	    if (packageInfo != null) {
	        version = packageInfo.versionCode;
	    }
	
	    return version;
	}

    public static List<String> bytesToHostList(byte[] ips) {
		List<String> hosts = new ArrayList<String>();
		try {
			for (int i = 0; i < ips.length; i += 4) {
				String host = InetAddress.getByAddress(Arrays.copyOfRange(ips, i, i + 4)).getHostAddress();
				hosts.add(host);
			}
		} catch (UnknownHostException e) {
			Log.e("", e.getMessage());
		}
		return hosts;
	}
  
    public static int hostToInt(String host) {
	    int addr = 0;
	    try {
	        byte[] ipAddr = InetAddress.getByName(host).getAddress();
	        for (byte b : ipAddr) {
			    addr = addr << 8 | (b & 0xFF);
	        }
	    } catch (UnknownHostException e) {
	    }
	    return addr;
    }

    public static Bitmap getContactPhoto(long contactId, Context context) {
	    if (context == null) return null;
		
	    try {
	        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	        Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null); 
	
	        if (cursor != null) {
		        try {
		            if (cursor.moveToFirst()) {
		                byte[] data = cursor.getBlob(0);
		                return data == null ? null : BitmapFactory.decodeStream(new ByteArrayInputStream(data));
		            }
		        } finally {
		             // Closed in finally so the cursor is released even when the return inside try
		             // is taken.
		             cursor.close();
		        }
	        }
	    } catch (Exception e) {
	    }
	    
	    return null;
    }

    public static long getContactIdByNumber(String num, Context context) {
        if (null == num) return 0;
        if (context == null) return 0;
        try {
            String contactNumber = Uri.encode(num);
            long contactId = new Random().nextInt();
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
            // If several contacts match, the _ID of the last row the cursor returns is kept.
            while (cursor != null && cursor.moveToNext()) {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            if (cursor != null) {
                cursor.close();
            }
            return contactId;
        } catch (Exception e) {
            return 0;
        }
    }
	
    public static String intToHost(int addr) {
	    BigInteger ipAddr = BigInteger.valueOf(addr);
	    byte[] chars = ipAddr.toByteArray();
	
	    try {
	        byte[] ipAddress = new byte[4];
	        int index = 0;
	        for (int i = chars.length - 1; i >= 0; ++index, --i) {
	             ipAddress[index] = chars[i];
	        }
	
	        for (int i = chars.length; i < 4; ++i) {
	             ipAddress[i] = 0;
	        }
	        InetAddress address = InetAddress.getByAddress(ipAddress);
	        return address.getHostAddress();
	    } catch (UnknownHostException e) {
            Log.e("", e.getMessage());
	    }
	    return "";
    }

	public static String xorDecrypt(String key, String secret) {
		char result[] = new char[secret.length()];
		char[] kStrings = key.toCharArray();
		char[] sStrings = secret.toCharArray();
		
		int resultCounts = 0;
		int keyCounts = 0;
		for (char str : sStrings) {
			// Each character is XORed with its key character minus '0', so the key is read as
			// digits; with key "12", 'a' (97) XOR 1 gives '`' (96), and the key index wraps back
			// to 0 at the key's end.
			result[resultCounts++] = (char) (str ^ ((kStrings[keyCounts] - 48)));
			if (++keyCounts >= key.length()) {
				keyCounts = 0;
			}
		}
		
		return new String(result);
	}
}
