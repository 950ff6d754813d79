package com.zallador.cmp.webmethods.rtl.encode;

import java.io.IOException;
import java.io.Writer;

/**
 * The webMethods implementation of the base Encoder class for BASE64.
 */
public class BASE64Encoder extends Encoder
{
  /**
   * The acceptable system encoding.
   */
  public static final String SYSTEM_ENCODING = "UTF-8";

  /**
   * The shared instance.
   */
  protected static Encoder encoder = new BASE64Encoder();

  /**
   * Returns the shared BASE64 encoder instance.
   */
  public static Encoder encoder()
  {
    return encoder;
  }

  /**
   * Obtain the converted data.
   */
  @Override
  public int decode(char[] src, int soffset, int length, Writer dst) throws IOException
  {
    // Returns the decoded byte count, which may differ from the number of chars written to dst.
    String string = new String(src, soffset, length);
    byte[] dArray = Base64.decode(string.getBytes());
    dst.write(new String(dArray));
    return dArray.length;
  }

  /**
   * Obtain the converted data.
   */
  @Override
  public int encode(char[] src, int soffset, int length, Writer dst) throws IOException
  {
    // Returns the number of encoded chars, equal to what was written to dst.
    String output = Base64.encode(new String(src, soffset, length));
    dst.write(output);
    return output.length();
  }
}
