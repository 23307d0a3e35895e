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
	private static String version="1.1.31";
	private static String releaseDate="2018.2.5";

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
		return "INISAFEPKI for Java";
	}
}
