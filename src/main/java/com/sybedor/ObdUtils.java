/*
 * Collects static helpers for adapter replies and trouble codes: hex and DTC formatting, reply
 * classification, tokenizing, VIN slicing, and reading decrypted asset text through a process-wide
 * cache keyed by filename.
 */
package com.sybedor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public abstract class ObdUtils {
   public static final HashMap cache = new HashMap();

   public static char toHexDigit(int n) {
      // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'. Other values give characters outside the hex
      // digits.
      return (char)(n < 10?48 + n:65 + (n - 10));
   }

   public static String toDtcCode(int byte0, int byte1) {
      // The top two bits of byte0 pick the letter: 0 gives P, 1 gives C, 2 gives B and 3 gives U.
      // A negative byte0, or one above 255, falls through to a space.
      int type = byte0 >> 6;
      char prefix;
      switch(type) {
      case 0:
         prefix = 80;
         break;
      case 1:
         prefix = 67;
         break;
      case 2:
         prefix = 66;
         break;
      case 3:
         prefix = 85;
         break;
      default:
         prefix = 32;
      }

      // Bits 5-4 of byte0 give the first digit and the remaining nibbles give the rest, so 0x41
      // and 0x23 give C0123.
      char n0 = toHexDigit(byte0 >> 4 & 3);
      char n1 = toHexDigit(byte0 & 15);
      char n2 = toHexDigit(byte1 >> 4);
      char n3 = toHexDigit(byte1 & 15);
      return String.format(Locale.US, "%s%s%s%s%s", new Object[]{Character.valueOf(prefix), Character.valueOf(n0), Character.valueOf(n1), Character.valueOf(n2), Character.valueOf(n3)});
   }

   public static boolean isNoDataResponse(String response) {
      response = response.replace("\r", "").replace(">", "");
      return isErrorResponse(response) || response.isEmpty();
   }

   public static boolean containsNoData(String response) {
      return response.toUpperCase(Locale.US).contains("NO") || response.toUpperCase(Locale.US).contains("DATA");
   }

   public static boolean isErrorResponse(String response) {
      return response.toUpperCase(Locale.US).contains("NO") || response.toUpperCase(Locale.US).contains("O") || response.toUpperCase(Locale.US).contains("DATA");
   }

   public static String[] tokenizeResponse(String response) {
      return response.replace(">", " ").replace("\r", " ").replace("  ", " ").trim().split(" ");
   }

   public static void sleepMillis(int value) {
      try {
         // An interrupt or any other exception ends the sleep early and is only logged.
         Thread.sleep(value);
      } catch (Exception e) {
          FileLogger.log("LEMUR" + e.getMessage());
      }

   }
   
   /**
    * The VW model code (VIN positions 7-8) and model year (position 10) that the pdx entries of
    * vag-modules-tcs.xml list in their vins attribute.
    */
   public static String extractVagCode(String vin) {
      // A VIN shorter than 10 characters throws StringIndexOutOfBoundsException.
      return vin.substring(6, 8) + vin.charAt(9);
   }

   public static String readAssetFile(Context context, String filename) {
	    try {
	      // Each asset is opened and decrypted once per process. A failed read is not cached, so
	      // the next call tries again.
	      if (cache != null && cache.containsKey(filename)) {
	        return (String) cache.get(filename);
	      }
	    
	      ByteArrayInputStream fileStream = AssetDecryptor.readDecryptedAsset(context.getAssets().open(filename));
	      BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream));
	      StringBuilder sb = new StringBuilder();
	      String line;
	      while ((line = reader.readLine()) != null) {
	        sb.append(line).append('\n');
	      }

	      reader.close();
	      String text = sb.toString();
	      cache.put(filename, text);
	      return text;
	    } catch (IOException e) {
	      FileLogger.log(e.getMessage(), null);
	      return null;
	    }
	  }
   
   public static String getDtcDescription(String dtc) {

      String ret = "No description available";
      
      // Codes shaped like P0123 or P0123-1A get the report hint, and anything else keeps the
      // default text.
      if (RegexUtil.matchesTrimmed("^[B|C|P|U][0-9,a-f,A-F]{4}(-)?([a-f,A-F,0-9]{2})?", dtc)) {
         ret = "Check report for description.";
      }
      
      return ret;
   }
   
   public static String hexToBinary(String hex) {
	    int i = Integer.parseInt(hex, 16);
	    String bin = "";
	 
	    // Values up to 255 are zero-padded to 8 bits and larger ones to 16. For example, 1F gives
	    // 00011111 and 1FF gives 0000000111111111.
	    if(i > 255) {
	        bin = String.format(Locale.US, "%16s",Integer.toBinaryString(i)).replace(' ', '0');
	    } else {
	        bin = String.format(Locale.US, "%8s",Integer.toBinaryString(i)).replace(' ', '0');
	    }
	 
	    return bin;
	}
   
   public static String compactDtc(String dtc) {
      String mode01Pid01Result = "";
      // Keeps characters 0, 3, 6 and 7, so ABCDEFGH becomes ADGH. Input shorter than 8 characters
      // gives an empty string.
      if(!dtc.isEmpty() && dtc.length() >= 8)
      {
         mode01Pid01Result = dtc.substring(0, 1) + dtc.substring(3, 4) + dtc.substring(6, 8);
      }
      return mode01Pid01Result;
   }
}
