/*
 * Checks the static helpers of BytesConverter and ByteArrayRepresentation: printing byte arrays as
 * unsigned decimals, parsing a binary line, padding lengths to whole format sizes and normalizing
 * typed numbers. Each test only compares returned values.
 */
package idm.byteswork;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Format codes, padding to the format size, and typed text.
 */
class BytesConverterTest {

	@Test
	void unsignedPrintersReadTheWholeArrayAndABadBinaryDigitGivesNull() {
		// The four bytes are read as one unsigned value, 0xFF000001 = 4278190081, even though the
		// format code is the 16-bit one.
		assertEquals("4278190081", BytesConverter.printBytes(new byte[] {-1, 0, 0, 1}, BytesConverter.DEC16_UNSIGN));
		// Eight 0xFF bytes give 2^64 - 1, which is beyond the range of a signed long, so the
		// printer must produce the full unsigned value.
		assertEquals("18446744073709551615",
				BytesConverter.printBytes(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, BytesConverter.DEC32_UNSIGN));
		// The digit 2 is not binary, so the parser returns null and does not throw.
		assertNull(BytesConverter.readBytesFromBinaryLine("102"));
	}

	@Test
	void lengthsArePaddedToWholeFormatSizes() {
		// For DEC32_SIGN each length is rounded up to a multiple of 4, so 5 becomes 8, 3 becomes 4
		// and 4 stays 4.
		assertArrayEquals(new int[] {8, 4, 4}, BytesConverter.completeLengths(new int[] {5, 3, 4}, BytesConverter.DEC32_SIGN));
		// One 5-byte field is padded out to 8 bytes. The expected array fixes the layout: bytes
		// 2..5 come first, then three zero bytes, then the first input byte.
		assertArrayEquals(new byte[] {2, 3, 4, 5, 0, 0, 0, 1},
				BytesConverter.rearrangeByteArray(new byte[] {1, 2, 3, 4, 5}, new int[] {5}, BytesConverter.DEC32_SIGN));
	}

	@Test
	void blankOrIndentedNumbersAreNormalized() {
		// Leading zeros are dropped from each number, while the spaces around the numbers are
		// kept.
		assertEquals(" 7 1", ByteArrayRepresentation.toNormalView(" 007 1", BytesConverter.DEC16_SIGN));
		assertEquals("", ByteArrayRepresentation.toNormalView("", BytesConverter.FLOAT));
	}
}
