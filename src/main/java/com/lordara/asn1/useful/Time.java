/*
 * Converts between a java.util.Date and the DER of an X.509 Time, using Bouncy Castle to build and
 * parse the two string forms. encode picks the form from the date's UTC year, and decode accepts
 * whichever form arrives.
 */
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }: UTCTime (YYMMDDhhmmssZ) up to
 * 2049, GeneralizedTime from 2050, as RFC 5280 has it. Both forms are read.
 */
public class Time implements ASN1Type {
	private Date time;

	public Time() {
	}

	public Time(Date time) {
		this.time = time;
	}

	public Date getTime() {
		return time;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// The year is read in UTC, not the default zone, so an instant such as
		// 2049-12-31T23:30-02:00, which is 2050-01-01T01:30Z, falls to GeneralizedTime.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(time);
		int year = c.get(Calendar.YEAR);
		try {
			if (year >= 1950 && year < 2050)
				enc.encodeAny(new DERUTCTime(time).getEncoded());
			else
				enc.encodeAny(new DERGeneralizedTime(time).getEncoded());
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		try {
			ASN1Primitive p = ASN1Primitive.fromByteArray(dec.decodeAnyAsByteArray());
			// getAdjustedDate expands the two-digit year of UTCTime to a four-digit one, so values
			// written by encode come back with the same year.
			if (p instanceof ASN1UTCTime)
				time = ((ASN1UTCTime) p).getAdjustedDate();
			else if (p instanceof ASN1GeneralizedTime)
				time = ((ASN1GeneralizedTime) p).getDate();
			else
				throw new ASN1Exception("Time: neither UTCTime nor GeneralizedTime");
		} catch (IOException | ParseException e) {
			throw new ASN1Exception("Time: " + e);
		}
	}
}
