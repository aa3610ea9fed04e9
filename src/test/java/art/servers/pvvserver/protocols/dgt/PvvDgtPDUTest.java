/*
 * Tests PvvDgtPDU framing and reading. createMessage puts address, function and information
 * between stx and etx, followed by a CRC and byte stuffing. removeStuffing reverses the stuffing,
 * and the read methods walk the information with one shared cursor.
 */
package art.servers.pvvserver.protocols.dgt;

import art.library.utils.common.ArrayUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PvvDgtPDUTest {

	/**
	 * The CRC covers address, function and information, in that order, but not stx or etx.
	 */
	private static PvvDgtPDU pdu(int address, int function, int... information) {
		PvvDgtPDU pdu = new PvvDgtPDU();
		pdu.stx = 0x02;
		pdu.etx = 0x03;
		pdu.address = address;
		pdu.function = function;
		pdu.information = information;
		return pdu;
	}

	/**
	 * Also used by PvvDgtProtocolTest, which imports it statically.
	 */
	static byte[] bytes(int... values) {
		return ArrayUtils.toByteArray(values);
	}

	@Test
	void createMessageAppendsCrcXmodemHighByteFirst() throws Exception {
		// CRC-XMODEM("123456789") = 0x31C3
		assertArrayEquals(bytes(0x02, '1', '2', '3', '4', '5', '6', '7', '8', '9', 0x31, 0xC3, 0x03),
				pdu('1', '2', '3', '4', '5', '6', '7', '8', '9').createMessage());
	}

	@Test
	void stuffingEscapesControlValuesInsideTheFrameAndIsReversible() throws Exception {
		// CRC over 05 06 10 02 03 57 is 0x8402: its low byte is stuffed too.
		byte[] stuffed = bytes(0x02, 0x10, 0x85, 0x10, 0x86, 0x10, 0x90, 0x10, 0x82, 0x10, 0x83, 0x57, 0x84, 0x10, 0x82,
				0x03);
		assertArrayEquals(stuffed, pdu(0x05, 0x06, 0x10, 0x02, 0x03, 0x57).createMessage());

		int[] received = new int[stuffed.length]; // as unsigned values
		for (int i = 0; i < stuffed.length; i++)
			received[i] = stuffed[i] & 0xFF;
		// The result keeps stx, etx and the CRC bytes, giving the frame as it was before stuffing.
		assertArrayEquals(new int[] { 0x02, 0x05, 0x06, 0x10, 0x02, 0x03, 0x57, 0x84, 0x02, 0x03 },
				new PvvDgtPDU().removeStuffing(received));
	}

	@Test
	void readMethodsConsumeInformationInOrder() throws Exception {
		PvvDgtPDU pdu = pdu(1, 1, 0x01, 0x02, 0x01, 0x02, 0x03, 0x04, 0x81, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
				9, 8, 7, 6, 0, 5, 0xFF);
		// Multi-byte reads are big-endian: 0x01, 0x02 gives 0x0102.
		assertEquals(0x0102, pdu.readShort());
		assertEquals(0x01020304, pdu.readInt());
		// The top bit of 0x81 makes the long negative.
		assertEquals(0x8102030405060708L, pdu.readLong());
		// readFully returns the rest without moving the cursor, so a second call gives the same
		// values and readByte still starts at 9.
		assertArrayEquals(new int[] { 9, 8, 7, 6, 0, 5, 0xFF }, pdu.readFully());
		assertArrayEquals(new int[] { 9, 8, 7, 6, 0, 5, 0xFF }, pdu.readFully());
		assertEquals(9, pdu.readByte());
		assertArrayEquals(new int[] { 8, 7 }, pdu.readIntArray(2));
		// Reading stops at 0 and consumes it, so the next readByte gives 5.
		assertArrayEquals(new int[] { 6 }, pdu.readIntArrayUntilValue(0));
		assertEquals(5, pdu.readByte());
		assertFalse(pdu.eof());
		assertEquals(0xFF, pdu.readByte());
		assertTrue(pdu.eof());
		// Past the end, a read throws rather than returning a marker value.
		assertThrows(ArrayIndexOutOfBoundsException.class, pdu::readByte);
	}
}
