/*
 * Holds a triple-DES secret key as a private 24-byte array. It applies DES parity on construction,
 * hands out only copies, and zeroes the array on finalization.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESedeKey
  implements SecretKey
{
  static final long serialVersionUID = -7197786037005065777L;
  private byte[] key;

  DESedeKey(byte[] keyBytes)
    throws InvalidKeyException
  {
    this(keyBytes, 0);
  }

  DESedeKey(byte[] keyBytes, int offset)
    throws InvalidKeyException
  {
    // At least 24 bytes must be available from offset; any bytes beyond them are ignored.
    if ((keyBytes == null) || (keyBytes.length - offset < 24)) {
      throw new InvalidKeyException(decodeText(""));
    }
    this.key = new byte[24];
    // setOddParity runs on the caller's array at each 8-byte part before the copy, so the stored
    // key carries its effects.
    DESKeyGenerator.setOddParity(keyBytes, offset);
    DESKeyGenerator.setOddParity(keyBytes, offset + 8);
    DESKeyGenerator.setOddParity(keyBytes, offset + 16);
    System.arraycopy(keyBytes, offset, this.key, 0, 24);
  }

  /**
   * Equal to any SecretKey whose algorithm matches either of two names and whose encoding has
   * identical bytes. The fetched copy is zeroed after the comparison.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    String algorithm;
    if (!(obj instanceof SecretKey))
      return false;
    algorithm = ((SecretKey)obj).getAlgorithm();
    if ((!algorithm.equalsIgnoreCase(decodeText("")))
      && (!algorithm.equalsIgnoreCase(decodeText(""))))
    {
      return false;
    }

    byte[] otherEncoded = ((SecretKey)obj).getEncoded();
    boolean equal = Arrays.equals(this.key, otherEncoded);
    Arrays.fill(otherEncoded, (byte)0);
    return equal;
  }

  protected void finalize()
  {
    if (this.key != null) {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
  }

  public String getAlgorithm()
  {
    return decodeText("");
  }

  /**
   * Returns a copy, so callers cannot change the stored key.
   */
  public byte[] getEncoded() {
    return (byte[])this.key.clone();
  }

  public String getFormat() {
    return decodeText("");
  }

  /**
   * Weights each byte by its index, so index 0 adds nothing, then XORs in the hash of a fixed
   * string.
   */
  public int hashCode()
  {
    int hash = 0;
    for (int i = 1; i < this.key.length; i++) {
      hash += this.key[i] * i;
    }
    hash ^= decodeText("").hashCode();
    return hash;
  }

  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    stream.defaultReadObject();

    // After default deserialization the array is replaced by a copy, so this key does not share
    // its array with other objects read from the stream.
    this.key = ((byte[])this.key.clone());
  }

  private static String decodeText(String text)
  {
    char[] chars = text.toCharArray();
    int length = chars.length;
    int pending = length <= 1 ? 0 : 1;
    int index = 0;
    while (true) {
      if (pending != 0) {
        if (index >= length) break;
        pending = 0;
      } else {
        int keyChar;
        switch (index % 5) {
        case 0:
          keyChar = 77;
          break;
        case 1:
          keyChar = 42;
          break;
        case 2:
          keyChar = 78;
          break;
        case 3:
          keyChar = 32;
          break;
        default:
          keyChar = 38;
          break;
        }
        chars[index] = ((char)(chars[index] ^ keyChar));
        index++;
        if (length != 0)
          pending = 1;
      }
    }
    return new String(chars);
  }
}
