package com.lordara.cryptox.spec;

/**
 * PBE parameters of the PEOBE private-key extension: salt and iteration count plus the sign
 * history and the key factor IDs.
 */
public class PEOBEParameterSpec extends PBEParameterSpec
{
	private final String signHistory;
	private final String[] keyFactorIDs;

	/**
	 * @param salt the salt
	 * @param iterationCount the iteration count
	 * @param signHistory the sign history
	 * @param keyFactorIDs the key factor IDs
	 */
	public PEOBEParameterSpec(byte[] salt, int iterationCount, String signHistory,
		String[] keyFactorIDs)
	{
		super(salt, iterationCount);
		this.signHistory = signHistory;
		this.keyFactorIDs = keyFactorIDs;
	}

	/** @return the sign history */
	public String getSignHistory()
	{
		return signHistory;
	}

	/** @return the key factor IDs */
	public String[] getKeyFactorIDs()
	{
		return keyFactorIDs;
	}
}
