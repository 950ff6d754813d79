package com.zallador.cmp.webmethods.rtl.encode;

import java.io.IOException;
import java.io.Writer;

/**
 * The Encoder for application/x-www-form-urlencoded text in UTF-8.
 */
public class URLEncoder extends Encoder
{
  /**
   * The acceptable system encoding.
   */
  public static final String SYSTEM_ENCODING = "UTF-8";

  /**
   * The shared instance.
   */
  protected static Encoder encoder = new URLEncoder();

  /**
   * Returns the shared URL encoder instance.
   */
  public static Encoder encoder()
  {
    return encoder;
  }

  @Override
  public int encode(char[] src, int soffset, int length, Writer dst) throws IOException
  {
    String output = java.net.URLEncoder.encode(new String(src, soffset, length), SYSTEM_ENCODING);
    dst.write(output);
    return output.length();
  }

  @Override
  public int decode(char[] src, int soffset, int length, Writer dst) throws IOException
  {
    String output = java.net.URLDecoder.decode(new String(src, soffset, length), SYSTEM_ENCODING);
    dst.write(output);
    return output.length();
  }
}
