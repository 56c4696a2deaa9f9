/*
 * Checks that two envelope headers with the same message ID, whose created times fall in the same
 * second and differ only in milliseconds, are equal and share a hash code.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A boríték fejléc egyenlősége: az időpontok milliszekundumok nélkül számítanak.
 */
class VPEnvelopeHeaderTest {

	@Test
	void headersDifferingOnlyInMillisecondsAreEqualWithEqualHashCodes() {
		// A whole second (the value ends in 000 ms), so adding 100 and 900 ms leaves both times in
		// the same second.
		long second = 1700000000000L;
		VPEnvelopeHeader header = new VPEnvelopeHeader();
		header.setMessageIDRaw("AB12");
		header.setCreated(new Date(second + 100));
		VPEnvelopeHeader other = new VPEnvelopeHeader(header);
		other.setCreated(new Date(second + 900));

		assertEquals(header, other);
		assertEquals(header.hashCode(), other.hashCode());
	}
}
