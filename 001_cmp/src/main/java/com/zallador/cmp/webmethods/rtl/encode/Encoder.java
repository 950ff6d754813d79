package com.zallador.cmp.webmethods.rtl.encode;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This abstract class encodes characters.
 */
public abstract class Encoder
{
  /**
   * A CharArrayWriter that writes into the given array, starting at the given offset.
   */
  protected class FixedCharArrayWriter extends CharArrayWriter
  {
    /**
     * Writes straight into the caller's buf from offset, and the 16-char buffer from super is
     * discarded. If output outgrows buf, CharArrayWriter copies to a new array and later chars no
     * longer reach the caller's array.
     */
    public FixedCharArrayWriter(char[] buf, int offset)
    {
      super(16);
      this.buf = buf;
      this.count = offset;
    }
  }

  /**
   * Obtain the converted data.
   */
  public String encode(String src)
  {
    // Round-trips through char[], so src must not be null.
    return new String(encode(src.toCharArray()));
  }

  /**
   * Obtain the converted data.
   */
  public String decode(String src)
  {
    return new String(decode(src.toCharArray()));
  }

  /**
   * Obtain the converted data.
   */
  public char[] encode(char[] src)
  {
    return encode(src, 0, src.length);
  }

  /**
   * Obtain the converted data.
   */
  public char[] decode(char[] src)
  {
    return decode(src, 0, src.length);
  }

  /**
   * Encode data.
   * 
   * @return The length of the encoded data, or 0 on an I/O error.
   */
  public int encode(char[] src, char[] dst, int doffset)
  {
    int outLength = 0;
    // Output goes into dst from doffset. dst needs enough room, or later chars go to a grown copy
    // instead.
    CharArrayWriter dstWriter = new FixedCharArrayWriter(dst, doffset);
    try
    {
      outLength = encode(src, 0, src.length, dstWriter);
    }
    catch (IOException ex)
    {
      outLength = 0;
    }

    return outLength;
  }

  /**
   * Decode data.
   * 
   * @return The length of the decoded data, or 0 on an I/O error.
   */
  public int decode(char[] src, char[] dst, int doffset)
  {
    int outLength = 0;
    // As in encode, output goes into dst from doffset and needs room there.
    CharArrayWriter dstWriter = new FixedCharArrayWriter(dst, doffset);
    try
    {
      outLength = decode(src, 0, src.length, dstWriter);
    }
    catch (IOException ex)
    {
      outLength = 0;
    }

    return outLength;
  }

  /**
   * Encode data.
   */
  public int encode(String src, Writer dst) throws IOException
  {
    // A null or empty src writes nothing and returns 0.
    if (src != null && src.length() > 0)
      return encode(src.toCharArray(), dst);
    return 0;
  }

  /**
   * Decode data.
   */
  public int decode(String src, Writer dst) throws IOException
  {
    if (src != null && src.length() > 0)
      return decode(src.toCharArray(), dst);
    return 0;
  }

  /**
   * Encode data.
   */
  public int encode(char[] src, Writer dst) throws IOException
  {
    return encode(src, 0, src.length, dst);
  }

  /**
   * Decode data.
   */
  public int decode(char[] src, Writer dst) throws IOException
  {
    return decode(src, 0, src.length, dst);
  }

  /**
   * Encode data.
   * <p>
   * USE ONLY IF THE CHARACTER SET IS KNOWN AND SPECIFIED.
   */
  public char[] encode(char[] src, int soffset, int length)
  {
    // length + 256 is only a starting capacity, and the writer grows as needed. On IOException,
    // whatever was written before it is returned.
    CharArrayWriter tmpWriter = new CharArrayWriter(length + 256);
    try
    {
      encode(src, soffset, length, tmpWriter);
    }
    catch (IOException ex)
    {
    }

    return tmpWriter.toCharArray();
  }

  /**
   * Decode data.
   * <p>
   * USE ONLY IF THE CHARACTER SET IS KNOWN AND SPECIFIED.
   */
  public char[] decode(char[] src, int soffset, int length)
  {
    // Same sizing and IOException handling as encode.
    CharArrayWriter tmpWriter = new CharArrayWriter(length + 256);
    try
    {
      decode(src, soffset, length, tmpWriter);
    }
    catch (IOException ex)
    {
    }

    return tmpWriter.toCharArray();
  }

  /**
   * The implementer must encode the character data to the Writer as appropriate.
   * <p>
   * USE ONLY IF THE CHARACTER SET IS KNOWN AND SPECIFIED.
   */
  public abstract int encode(char[] src, int soffset, int length, Writer dst) throws IOException;

  /**
   * The implementer must decode the character data to the Writer as appropriate.
   * <p>
   * USE ONLY IF THE CHARACTER SET IS KNOWN AND SPECIFIED.
   */
  public abstract int decode(char[] src, int soffset, int length, Writer dst) throws IOException;
}
