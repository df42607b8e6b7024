/*
 * Has two read paths, picked by request id. The ENGINE_TRANSMISSION path sets a fixed header,
 * sends one read and parses a fixed-layout reply. Every other module is read with a series of
 * multi-frame queries under three header prefixes, once for each of two interface commands, and
 * stops after the first pass that yields codes. readMultiFrame wraps each query: it retries
 * pending replies and reshapes short 87-led replies into lines of 11 tokens.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Reads stored trouble codes from a module addressed by request id and fills the inherited code
 * list. readCodes reports whether any codes were found.
 */
public final class ToyotaKlineDtcReader extends DtcResponseParser {

   public ToyotaKlineDtcReader(EnhancedData store) {
      super(store);
      LogUtil.getActiveSession();
   }

   @Override
   public final boolean readCodes() {
      String headerCommand = null;
      boolean hasCodes = true;
      // This path returns true whenever 13FF00 gets anything but NO DATA, even if parsing finds no
      // code. Only a rejected header makes it return false.
      if(this.store.requestId.equals("ENGINE_TRANSMISSION")) {
    	  LogUtil.logInfo("Toyota special case");
    	  
    	  String headerCommand2 = AdapterCommands.getHeaderSetCommand().concat("686AF1");
    	  if( !((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCommand2)) {
              return false;
    	  }
    
    	  String echoCommand = AdapterCommands.getEchoOffCommand();
    	  ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(echoCommand);
    	  
    	  String response = this.queryCommand("13FF00");
    	  
    	  
    	  if(response.contains("NO DATA"))
    		  hasCodes = false;
    	  else {
    		  LogUtil.logInfo("Decode special case toyota, response:" + response);
    		  try {
                  // Parse failures are only logged, so echo is still switched back on below.
                  this.parseFixedCodes(response);
              } catch (Exception e) {
                  LogUtil.logException("Error decoding response", e);
              }
    	  }
    	  
    	  String echoCommand2 = AdapterCommands.getEchoOnCommand();
    	  ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(echoCommand2);
          
      } else {
	      HashMap extraData = this.store.extraData;
	      if(this.store.acronym.equals("OCC") && this.store.requestId.equals("5B")) {
	         extraData.put("showClearWarningToyota", "1");
	      }
	
	      // Two passes, one per interface command. The second pass runs only when the first leaves
	      // the code list empty.
	      String[] interfaceCommands = new String[]{AdapterCommands.getInterfaceFormatCommand(), AdapterCommands.useAtPrefix?"ATIF1":"LMIF1"};
	
	      for(String protocolCommand2:interfaceCommands) {
	         // For example, request id 5B gives the header command followed by 815BF1. The 82 and
	         // 83 headers below differ only in that prefix.
	         headerCommand = String.format(Locale.US, "%s81%sF1", new Object[]{AdapterCommands.getHeaderSetCommand(), this.store.requestId});
	         // A rejected header or interface command ends the read with false at once.
	         if( !((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCommand)) {
	            return false;
	         }
	
	         if( !((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(protocolCommand2)) {
	            return false;
	         }
	
	         String response = this.readMultiFrame("13");
	
	         try {
	            // Codes from every query add to the same inherited list, which this class never
	            // clears.
	            this.parseKLineCodes(response, "");
	         } catch (Exception e) {
	            LogUtil.logException("Error decoding response", e);
	         }
	
	         headerCommand = String.format(Locale.US, "%s82%sF1", new Object[]{AdapterCommands.getHeaderSetCommand(), this.store.requestId});
	         // Unlike the first header, the reply here is not checked, so the read goes on either
	         // way.
	         this.queryRetryNoData(headerCommand);
	         response = this.readMultiFrame("1380");
	
	         try {
	            this.parseKLineCodes(response, "CURRENT/HISTORY");
	         } catch (Exception e) {
	            LogUtil.logException("Error decoding response", e);
	         }
	
	         response = this.readMultiFrame("1381");
	
	         try {
	            this.parseKLineCodes(response, "CURRENT");
	         } catch (Exception e) {
	            LogUtil.logException("Error decoding response", e);
	         }
	
	         response = this.readMultiFrame("1382");
	
	         try {
	            this.parseKLineCodes(response, "HISTORY");
	         } catch (Exception e) {
	            LogUtil.logException("Error decoding response", e);
	         }
	
	         headerCommand = String.format(Locale.US, "%s83%sF1", new Object[]{AdapterCommands.getHeaderSetCommand(), this.store.requestId});
	         this.queryRetryNoData(headerCommand);
	         response = this.readMultiFrame("1300FF");
	
	         try {
	            this.parseKLineCodes(response, "HISTORY");
	         } catch (Exception e) {
	            LogUtil.logException("Error decoding response", e);
	         }
	
	         // Returns true after the first pass that leaves any code in the list.
	         if(this.codes.size() > 0) {
	            return this.codes.size() > 0;
	         }
	      }
	
	      return false;
      }

      return hasCodes;
   }

   public final String readMultiFrame(String command) {
      String response = this.queryCommand(command);
      String[] lines = response.replace("\r>", "").split("\r");
      int attempt = 0;

      // Re-query while the module answers with a single "response pending" (78) line
      while(RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(78).*(\\s)?(>)?", lines[0]) && lines.length == 1 && attempt < 2) {
         // attempt caps this at two extra queries, three in all. The check needs exactly one line,
         // so a pending line followed by data is kept.
         response = this.queryCommand(command);
         lines = response.replace("\r>", "").split("\r");
         ++attempt;
      }

      ArrayList tokens = DtcResponseParser.tokenize(response);
      // A reply of 2 to 11 tokens that starts with 87 is read again after LMSC1 and then
      // regrouped.
      if(tokens.size() > 1 && tokens.size() < 12 && ((String)tokens.get(0)).equals("87")) {
         this.queryCommand("LMSC1");
         response = this.queryCommand(command);
         ArrayList r = new ArrayList();
         r.addAll(DtcResponseParser.tokenize(response));

         // Each insert shifts later tokens, so with a step of 12 every line holds 11 tokens. For
         // example, 30 tokens become lines of 11, 11 and 8.
         for(int i = 11; i < r.size(); i += 12) {
            r.add(i, "\r");
         }

         StringBuilder builder = new StringBuilder();

         Iterator iterator = r.iterator();

         while(iterator.hasNext()) {
            String res = (String)iterator.next();

            if(builder.length() != 0) {
               builder.append(" ");
            }

            builder.append(res);
         }

         // Joining with spaces puts a space on each side of every carriage return, and this
         // replace removes them to form plain lines.
         response = builder.toString().replace(" \r ", "\r");
         this.queryRetryNoData("LM SC 0");
      }

      return response;
   }
}
