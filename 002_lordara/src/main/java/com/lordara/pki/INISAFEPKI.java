package com.lordara.pki;

/**
 * Process-wide singleton; logging is read once, when the class loads.
 */
public class INISAFEPKI {

	public boolean isPrint = true;
	public static INISAFEPKI pki = new INISAFEPKI();
	private static String ProductVersion = "1.1.50";
	private static String BuildDate = "2023.09.22";
	private static final String PRODUCT_NAME = "INISAFEPKI for Java";

	private INISAFEPKI() {
		// Only "off" (any case) disables logging; unset or unknown values leave it on.
		String tmp = System.getProperty("com.lordara.pkcs.log", "on");
		if (tmp.equalsIgnoreCase("on")) {
			isPrint = true;
		} else if (tmp.equalsIgnoreCase("off")) {
			isPrint = false;
		} else {
			isPrint = true;
		}

	}

	public static INISAFEPKI getInstance() {
		return pki;
	}

	public static String getVersion() {
		return ProductVersion;
	}

	public static String getProductName() {
		return PRODUCT_NAME;
	}
}
