/*
 * Turns one raw adapter reply line into its data bytes by dropping the header, the frame counter
 * and the padding positions.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ObdResponseParser
{   
   
   public static String[] parseResponseLine(String line) 
   {
      
      // When the line opens with a 3- or 8-digit hex header, everything up to the first space is
      // removed, and a "10" right after it is removed too.
      if(RegexUtil.matches("^([A-F,a-f,0-9]{3})\\s.*|^([A-F,a-f,0-9]{8})\\s.*", line))
      {
         line = line.substring(line.indexOf(" ")).trim();
         if(line.startsWith("10")) {
            line = line.substring(2);
         }
      }
      
      line = line.replace("\r", " ").replace(">", "").replace("  ", " ").replace("?", "").trim();
      
      ArrayList tokens = new ArrayList(Arrays.asList(line.split(" ")));
      
      // A 59 reply gets FF put in front of it, which shifts the 59 to index 1 before padding is
      // counted.
      if(line.startsWith("59")) {
         tokens.add(0, "FF");
      }
      
      // Indexes 7, 15, 23 and so on become XX and are then removed, so a 10-token line yields 9
      // tokens.
      if(tokens.size() > 8) 
      {
         for(int i = 7; i < tokens.size(); i += 8) {
            tokens.set(i, "XX");
         }
      }
      
      return stripPadding(tokens);
   }
   
   //Strip out response padding
   public static String[] stripPadding(ArrayList tokens) {
      ArrayList dataTokens = new ArrayList();

      for(int i = 0; i < tokens.size(); i++) 
      {
         if(tokens.get(i) != "XX")
         {
            dataTokens.add((String)tokens.get(i));
         }
      }
      
      return (String[]) dataTokens.toArray(new String[dataTokens.size()]);
   }   
  
}
