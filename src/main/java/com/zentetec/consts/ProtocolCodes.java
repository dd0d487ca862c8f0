/*
 * Integer protocol codes named by their decimal value, e.g. CODE_138 is 0x8A; CODE_128_A and
 * CODE_128_B both equal 0x80.
 */
package com.zentetec.consts;

public class ProtocolCodes {
	public static final int CODE_128_A = 0x80; 
	public static final int CODE_128_B = 0x80; 
	public static final int CODE_129 = 0x81; 
	public static final int CODE_138 = 0x8A; 
	public static final int CODE_139 = 0x8B;
	public static final int CODE_140 = 0x8C; 
	public static final int CODE_141 = 0x8D; 
	public static final int CODE_256 = 0x100; 
	public static final int CODE_257 = 0x101; 
	public static final int CODE_258 = 0x102; 

	
}
