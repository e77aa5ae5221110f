/*
 * Round-trips newline-separated decimal text through the 32-bit signed and unsigned parse and
 * print pairs, and checks the byte layout of a negative value.
 */
package arto.byteswork;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Little-endian text and bytes.
 */
class BytesConverterLETest {

	@Test
	void decimal32LinesKeepTheirOrderAndNegativesTakeFourBytes() {
		assertEquals("1\n-2", BytesConverterLE.printDec32Signed(BytesConverterLE.parseDec32Signed("1\n-2")));
		assertEquals("7\n4000000000", BytesConverterLE.printDec32Unsigned(BytesConverterLE.parseDec32Unsigned("7\n4000000000")));
		// -2 is 0xFFFFFFFE; it is laid out low byte first, as signed bytes.
		assertArrayEquals(new byte[] {-2, -1, -1, -1}, BytesConverterLE.stripDec32Signed(-2));
	}
}
