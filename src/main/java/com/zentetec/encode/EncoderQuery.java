/*
 * Looks up the Encoder to use for a given terminal type string.
 */
package com.zentetec.encode;

public interface EncoderQuery 
{
  public Encoder getEncoder(String termType);
}
