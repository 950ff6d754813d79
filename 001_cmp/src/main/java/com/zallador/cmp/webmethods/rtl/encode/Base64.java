package com.zallador.cmp.webmethods.rtl.encode;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648, padded, no line breaks) for BASE64Encoder.
 */
public class Base64
{
  public static byte[] decode(byte[] base64Bytes)
  {
    return java.util.Base64.getDecoder().decode(base64Bytes);
  }

  public static String encode(String plain)
  {
    return java.util.Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
  }
}
