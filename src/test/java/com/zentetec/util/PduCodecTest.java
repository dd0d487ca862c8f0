package com.zentetec.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The PDU codec's 7-bit packing, its SMS-SUBMIT lengths and its SMS-DELIVER parsers. */
public class PduCodecTest {
	// "ABCDEFGH" fills seven octets; "ABCDEFGHI" needs an eighth.
	static final String PACKED_8 = "41E19058341E91", PACKED_9 = "41E19058341E9149";
	static final String HEAD = "0891683108100005F0" + "24";

	PduCodec codec = new PduCodec();

	@Test
	public void gsm7PackingKeepsTheLastCharacter() {
		assertEquals(PACKED_9, codec.encodeGsm7("ABCDEFGHI"));
		assertEquals(PACKED_9, PduCodec.packGbkGsm7("ABCDEFGHI"));
		assertEquals("ABCDEFGH", codec.decodeGsm7Stream(PACKED_8));
		assertEquals("ABCDEFGHI", codec.decodeGsm7Stream(PACKED_9));
	}

	@Test
	public void submitLengthKeepsThreeDigits() {
		EditableString result = new EditableString();
		assertTrue(PduCodec.buildSubmit(PduCodec.UCS2_ENCODING, "13800138000", "0123456789".repeat(6), result));
		assertTrue(result.text, result.text.startsWith("AT+CMGS=134\r"));
		assertTrue(PduCodec.buildSubmit(PduCodec.GSM7_ENCODING, "13800138000", "0123456789".repeat(12), result));
		assertTrue(result.text, result.text.startsWith("AT+CMGS=119\r"));
	}

	@Test
	public void deliverPdusGiveTheWholeSenderAndText() {
		String text = "wz,TEST-M1,user,secret#", hex = FormatUtil.stringToHex(text).toString();
		String eightBit = "0004" + "90218081234500" + String.format("%02X", text.length()) + hex;
		StringTriple fixed = codec.parseDeliverPdu(HEAD + "0D91683108108300F0" + eightBit);
		assertEquals("13800138000", fixed.first);
		assertEquals(text, fixed.third);
		// a twelve-digit sender has no F pad, and its last digit stays
		StringTriple withHeader = codec.parseDeliverPduWithHeader(HEAD + "0C91683108108300" + eightBit);
		assertEquals("861380013800", withHeader.first);
		assertEquals("2009-12-08 18:32:54", withHeader.second);
		assertEquals(text, withHeader.third);

		// 7-bit user data length counts characters, not octets
		StringTriple gsm7 = codec.parseDeliverPdu(HEAD + "0D91683108108300F0" + "0000" + "90218081234500" + "09" + PACKED_9);
		assertEquals("ABCDEFGHI", gsm7.third);
	}
}
