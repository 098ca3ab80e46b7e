/*
 * Turns a string into the lowercase hex text of its MD5 digest.
 */
package com.lanrevel.magcast.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingHelper 
{
	public static final String md5(final String s) 
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so the hash depends on that encoding.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) 
	        {
	            // Masking with 0xFF turns a signed byte into 0 to 255, for example -1 into "ff".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads single digits, so 0x0a becomes "0a" and each of the 16 bytes gives two
	            // characters.
	            while (h.length() < 2)
	            {
	                h = "0" + h;
	            }
	            hexString.append(h);
	        }
	        
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, so the caller gets an empty string.
	    return "";
	}
}
