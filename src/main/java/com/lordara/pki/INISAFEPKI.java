package com.lordara.pki;

/**
 * This class provides a static method to get product information.
 */
public class INISAFEPKI {
	public boolean isPrint=true;
	/**
	 * Built at class load, so the log property must be set before first use.
	 */
	public static INISAFEPKI pki=new INISAFEPKI();
	private static String version="1.1.50";
	private static String releaseDate="2023.09.22";
	private static final String PRODUCT_NAME = "INISAFEPKI for Java";

	private INISAFEPKI(){
		String pro;

		// Only "off", in any case, disables printing; missing or other values keep it on.
		pro=System.getProperty("com.lordara.pkcs.log","on");
		if(pro.equalsIgnoreCase("on"))isPrint=true;
		else if(pro.equalsIgnoreCase("off"))isPrint=false;
		else isPrint=true;

	}
	
	/**
	 * Returns a pki object.
	 * @return pki object
	 */
	public static INISAFEPKI getInstance(){
		return pki;
	}
		/**
		 * Returns the version information of this provider
		 * @return version information
		 */
	public static String getVersion(){
			return version;
	}
		/**
		 * Returns the product name.
		 * @return product name 
		 */
	public static String getProductName(){
		return PRODUCT_NAME;
	}
}
