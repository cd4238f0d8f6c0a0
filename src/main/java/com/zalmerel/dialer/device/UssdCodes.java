/*
 * Holds a fixed table of USSD-style codes and a parallel table of encoded labels, and builds a
 * numbered text listing that pairs each code with the value the native library returns for its
 * label. The singleton instance holds no state; all the data and the listing method are static.
 */
package com.zalmerel.dialer.device;

import com.zalmerel.dialer.ckslib.CksNativeLibrary;

public final class UssdCodes {
	private static UssdCodes instance = null;

	private UssdCodes() {
	};

	public static UssdCodes getInstance() {
		if (instance == null) {
			instance = new UssdCodes();
		}
		return instance;
	}

	private static final String codes[] = { "*#00*1#",
			"*#00*2#",
			"*#00*3",
			"*#02*1#",
			"*#02*0#",
			"*#03#",
			"*#05*5#",
			"*#05*3#",
			"*#05*4#",
			"*#05*0#",
			"*#06*0#",
			"*#06*1*mcc*mnc#",
			"*#09#",
			"*#0101#",
			"*#0102#",
			"*#0103#",
			"*#10#"
	};

	/**
	 * Paired by index with codes, since the listing loop reads both arrays with the same index up
	 * to codes.length.
	 */
	private static final String encryptedCodes[] = { "Vkmq&lnv`qlgj%dgqbkju",
			"Vkmq&wulqjoc&aevdjnu",
			"Wfoip` pjlv&dioanjla",
			"@mcdj` njlrdgfk", 
			"Ajqgdie\"ilmvddci",
			"Vkmq&duvm/\"pvk ckg\"bhv ku", 
			"Fvqrih fjncoh%rgvlnpc",
			"@mcdj` appvik%awqk\"ov%iluvv",
			"@mcdj` appvik%dlv#kv&lnrpw", 
			"Ajqgdie\"fvqrih cpwj&ou kkswr",
			"Ppg&hdtksf\"kef $%nle",
			"Vfv&epsvjn\"kef $%nle",
			"Vkmq&QX\"dmf&T] tdowcu", 
			"Foggt%ccfkg",
			"Foggt%ccfkg&gkd\"d`aiskt",
			"Foggt%ccfkg*&dcajvlr&dnf%`cjj%lmb", 
			"Wfqcr%ani#jgum ajggu" };

	/**
	 * Each entry becomes "\n<n>. <code> --> <value>\n", numbered from 1; any exception, including
	 * a null library instance, stops the loop and returns whatever was built so far.
	 */
	public static String decryptAndListCodes() {
		String str = "";
		try {
			CksNativeLibrary library = CksNativeLibrary.getInstance();
			for (int i = 0; i < codes.length; i++) {
				str += "\n" + (i + 1) + ". " + codes[i] + " --> "
						+ library.EncryptDecryptAndReturnValue(encryptedCodes[i], "53266502") + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
