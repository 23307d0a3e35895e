package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

import java.io.ByteArrayOutputStream;

public class Data implements PKCS7Type
{
	private byte[] data;
	/**
	 * Encoded in place of null data, so the output always holds an OCTET STRING.
	 */
	final byte[] EMPTY = new byte[0];


	/**
	 * Constructor
	 */
	public Data() {}

	public Data(byte[] aData)
	{
		data = aData;
	}


	public byte[] getRawContent()
	{
		return data;
	}


	// Returns the content as a String.
	@Override
	public String toString()
	{
		// Bytes are decoded with the platform default charset.
		if( data != null )
			return new String( data );
		else
			return "";
	}


	public PKCS7Type getContent()
		throws PKCS7Exception
	{
		return null;
	}


	public void setContent( PKCS7Type aContent )
	{
	}

	public ASN1OID getContentType()
	{
		return null;
	}


	/**
	 * Returns the type of data.
	 */
	public ASN1OID getType()
	{
		return PKCS7Factory.data;
	}

	/**
	 * Stores the data.
	 */
	public void setContent(byte[] aData)
	{
		data = aData;
	}


	/**
	 * Encodes the data for transmittal.
	 */
	public void encode( ASN1Encoder enc )
		throws ASN1Exception
	{
		if(data == null)
		{
			// Null data encodes as an empty OCTET STRING, so decoding it back gives an empty
			// array, not null.
			enc.encodeOctetString( this.EMPTY );
		}
		else
		{
			enc.encodeOctetString( data );
		}
	}


	/**
	 * Decodes received data.
	 */
	public void decode( ASN1Decoder dec )
		throws ASN1Exception
	{
		// data may either be a constructed OCTET STRING or a primitive OCTET STRING
		// if data is constructed decode it into a byte array
		if( (dec.peekNextTag() & 0x20) != 0 )
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dec.nextIsImplicit( 4 );	// OCTET STRING tag
			int seqTag = dec.decodeSequence();
			while( !dec.endOf( seqTag ) )
			{
				byte[] bytes = dec.decodeOctetString();
				try
				{
					// ByteArrayOutputStream does not throw here; the catch is only there because
					// OutputStream.write declares IOException.
					baos.write( bytes );
				}
				catch( Exception e )
				{}
			}
			data = baos.toByteArray();
		}
		else
		{
			data = dec.decodeOctetString();
		}
	}
}
