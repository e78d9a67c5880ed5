/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a fixed key and IV, and returns
 * the ciphertext as Base64 text. decrypt takes the input's UTF-8 bytes and hands them to
 * encryptAes, which builds the key and IV through the two padding helpers; decrypt then
 * Base64-encodes the result.
 */
package com.taltalia.everyday.manage.jiaheng.coach.image;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils
{
  public static String decrypt(String src) {
    byte[] decrypted = null;

    byte[] contentBuf = null;
    try {
      contentBuf = src.getBytes("UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    String key = "YOUR_AES_KEY";
    String iv = "YOUR_AES_IV";
    byte[] encrypted = encryptAes(contentBuf, key, iv);
    org.apache.commons.codec.binary.Base64 decoder = new org.apache.commons.codec.binary.Base64();
    decrypted = decoder.encode(encrypted);
    return new String(decrypted);
  }

  private static byte[] encryptAes(byte[] content, String password, String vector) {
    byte[] ret = null;
    SecretKeySpec secretKeySpec = null;
    try {
      secretKeySpec = buildAesKey(password);
      IvParameterSpec ivParameterSpec = buildIv(vector);

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // Mode 1 is Cipher.ENCRYPT_MODE.
      cipher.init(1, secretKeySpec, ivParameterSpec);

      ret = cipher.doFinal(content);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }

  private static SecretKeySpec buildAesKey(String password)
  {
    if (password == null) {
      password = "";
    }
    StringBuffer sb = new StringBuffer(16);
    sb.append(password);
    // Pads with '0' characters and cuts to 16, so a password "abc" becomes "abc" followed by
    // thirteen '0's, and null becomes sixteen '0's. The result is 16 bytes (AES-128) only when
    // every character encodes to one UTF-8 byte.
    while (sb.length() < 16) {
      sb.append("0");
    }
    if (sb.length() > 16) {
      sb.setLength(16);
    }

    byte[] data = null;
    try {
      data = sb.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    SecretKeySpec skey = new SecretKeySpec(data, "AES");

    return skey;
  }

  private static IvParameterSpec buildIv(String iv) {
    if (iv == null) {
      iv = "";
    }
    StringBuilder sb = new StringBuilder(16);
    sb.append(iv);
    while (sb.length() < 16) {
      sb.append("0");
    }
    if (sb.length() > 16) {
      sb.setLength(16);
    }
    byte[] data = null;
    try {
      data = sb.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return new IvParameterSpec(data);
  }
}
