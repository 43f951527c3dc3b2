/*
 * Wraps a hex-encoded DES key whose subkeys are computed once in the constructor, then used
 * through ACSDES.cipher for hex-string and byte-array ciphering, PIN blocks, check values and PIN
 * offsets. Hex text goes through hexToBytes into the cipher and comes back out through bytesToHex
 * in uppercase. Every cipher call relies on subKeys set by the constructor. If construction fails,
 * subKeys stays null and later string calls return null.
 */
package com.rennetix.lib;

public class DESKey {

  /**
   * Keeps the original hex text so Encrypt(DESKey) and Decrypt(DESKey) can cipher another key's
   * value under this key.
   */
  String Value;
  byte [] Key;
  byte [][] subKeys;

  public static byte[] hexToBytes(String str) 
  {
		if (str == null) {
			return null;
		} else if (str.length() < 2) {
			return null;
		} else {
			// Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, (byte)0xFF}; an odd
			// length fails on the last substring.
			byte[] buffer = new byte[str.length() / 2];
			for (int i = 0; i < str.length(); i += 2) {
				buffer[i / 2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
			}
			return buffer;
		}
	}

  public static String hexToStr(String str) {
    if (str == null) {
        return null;
    } else if (str.length() < 2) {
        return null;
    } else {
        String retStr = "";
        for (int i = 0; i < str.length(); i += 2) {
        	retStr += String.format("%c",Integer.parseInt(str.substring(i, i + 2),16));
        }
        return retStr;
    }
}
  
  // Convert a byte array to a hex string
  public static String bytesToHex(byte[] data) 
  {
	if (data==null)
	{
	    return null;
	}
	else 
	{
	    int len = data.length;
	    String str = "";
	    for (int i=0; i<len; i++) 
	    {
	       // Values below 16 get a leading zero so every byte yields exactly two characters.
	       if ((data[i]&0xFF)<16)
	    	  str = str + "0" + java.lang.Integer.toHexString(data[i]&0xFF);
	       else
	    	  str = str + java.lang.Integer.toHexString(data[i]&0xFF);
	    }
	    return str.toUpperCase();
	}
}
  
  public String ED(String msg, String op)
  {
	  try
	  {
		  // Any failure, such as unparsable hex or missing subkeys, yields null.
		  return bytesToHex(ACSDES.cipher(hexToBytes(msg), subKeys, op));
	  }
	  catch (Exception ex)
	  {
		  return null;
	  }
  }
  
  public byte[] EDE1(byte[] original, String op) throws NullPointerException
  {
	  byte[] retbyte = new byte[0];
	  try
	  {
		  int length = original.length;
		  int newLength = original.length;
		  // Input is zero-padded up to a multiple of eight bytes, so 10 bytes become 16 and are
		  // ciphered as two blocks.
		  if (length % 8 != 0) {
			  newLength = length + (8 - (length % 8));
		  }
		  retbyte = new byte[newLength];
		  int l = 0;
		  for (int i = 0; i < length; i = i + 8)
		  {
			  byte[] tempCopy = new byte[8];

			  if (i + 8 > length) {
				  System.arraycopy(original, i, tempCopy, 0, length - i);
			  } else {
				  System.arraycopy(original, i, tempCopy, 0, 8);
			  }
			  byte[] temp = ACSDES.cipher(tempCopy, subKeys, op);
			  for (int j = 0; j < 8; j++)
			  {
				  retbyte[l++] = temp[j];
			  }
			  tempCopy = null;
		  }
		  return retbyte;
	  }
	  catch (NullPointerException ex) {
		  retbyte = null;
		  return retbyte;
	  }catch (Exception e) {
		  e.printStackTrace();
	  }
	  return retbyte;
  }
  
  public byte[] EDE(String msg, String op)
  {
	  byte[] original = msg.getBytes();
	  return EDE1(original, op);
  }
  
  public String Encrypt(String msg)
  {
	  return ED(msg,"E");
  }
  
  public String Encrypt(DESKey key)
  {
	  return ED(key.Value,"E");
  }
  
  public String Decrypt(String msg)
  {
	  return ED(msg,"D");
  }
  
  public String Decrypt(DESKey key)
  {
	  return ED(key.Value,"D");
  }
  
  public DESKey(String Value)
  {
	  try
	  {
		  this.Value = Value;
		  Key = hexToBytes(Value);
		  // Exceptions are swallowed here, which leaves subKeys null.
		  subKeys = ACSDES.getSubkeys(Key);
	  }
	  catch(Exception e)
	  {
	  
	  }
  }
  
  public String strXOR(String s1,String s2)
  {
	  int i1,i2;
	  String sb = "";
	  String index = "0123456789ABCDEF";
	  // XORs digit by digit up to the shorter string's length, so "A" against "3" gives "9".
	  for (int i=0; i<s1.length() && i<s2.length(); i++)
	  {
		  i1 = index.indexOf(s1.charAt(i));
		  i2 = index.indexOf(s2.charAt(i));
		  sb += String.format("%01X", i1 ^ i2);
	  }
	  return sb;
  }
  
  public String encPINBlock(String PAN,String PIN)
  {
	  String PB = "";
	  // The block is a two-digit length, the PIN, then F padding cut to 16 digits, so PIN "1234"
	  // gives "041234FFFFFFFFFF".
	  PB += String.format("%02X", PIN.length());
	  PB += PIN;
	  PB += "FFFFFFFFFFFFFFFF";
	  PB = PB.substring(0,16);
	  // The mask is "0000" plus the twelve PAN digits before the last one, which for a 16-digit
	  // PAN are characters 3 to 14.
	  String PANMask = "0000" + PAN.substring(PAN.length()-13, PAN.length()-1);
	  String XPB = strXOR(PB, PANMask);
	  return Encrypt(XPB);
  }
  
  public String decPINBlock(String PAN,String EPB)
  {
	  String DPB = Decrypt(EPB);
	  String PANMask = "0000" + PAN.substring(PAN.length()-13, PAN.length()-1);
	  String XPB = strXOR(DPB, PANMask);
	  // The length prefix is read back as a decimal number.
	  int pinLen = Integer.parseInt(XPB.substring(0,2));
	  return XPB.substring(2, 2+pinLen);
  }
  
  public String CheckSum()
  {
	  // Encrypts an all-zero block and shows its first three bytes as spaced hex pairs.
	  String Ret = Encrypt("0000000000000000").substring(0,6);
	  return Ret.substring(0,2) + " " + Ret.substring(2,4) + " " + Ret.substring(4,6);
  }
  
  public String CheckSum32()
  {
	  String Ret = Encrypt("00000000000000000000000000000000").substring(0,6);
	  return Ret.substring(0,2) + " " + Ret.substring(2,4) + " " + Ret.substring(4,6);
  }
  
  public String PINOffset(String Cust, String Nat)
  {
	  int alen = 4;
	  char result;
	  String out = "";
 
	  for (int i = 0; i < alen; i++) {
         // Each of the first four digits is (Cust minus Nat) mod 10, with the added 10 keeping it
         // non-negative, so '1' against '7' gives 4.
         result = (char)((Cust.charAt(i) + 10 - Nat.charAt(i)) % 10 + 48);
         out += result;
     }
	  return out;
  }
}
