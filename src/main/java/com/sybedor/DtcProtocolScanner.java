/*
 * Reads stored trouble codes from one module over either UDS or KWP2000 on CAN; the PROTOCOL entry
 * of the module's extra data decides which. readCodes first calls setHeaders. That method points
 * the adapter at the module's request and response addresses. When variant definitions exist, it
 * also asks the module for its variant id and swaps in the matching variant's name, extra data and
 * DTC overrides. Parsed codes then get descriptions and are published on the shared store. A
 * variant id that found no match stays in variantId, and each later read that gets a reply logs an
 * error line with the addresses and VIN.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Locale;

public final class DtcProtocolScanner extends DtcResponseParser {

   /**
    * Stays null when there is no variant list or a variant matched. Otherwise it holds the
    * unmatched id or NOTAVAILABLE, and any non-null value turns on the error logging in readCodes.
    */
   public String variantId = null;

   public DtcProtocolScanner(EnhancedData modules) {
      super(modules);
   }

   @Override
   public final boolean readCodes() {
      
      // Read before setHeaders runs, so swapping in a variant's extra data does not change the
      // path taken. A missing entry throws NullPointerException.
      String protocol = (String) this.store.extraData.get("PROTOCOL");
      
      if (protocol.toUpperCase(Locale.US).contains("UDS")) {

         /*
          * Turn on header echo
          */
         final String onCommand = AdapterCommands.getEchoOnCommand();
         ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(onCommand);

         LogUtil.logDebug(String.format(Locale.US,
               "UDS protocol for module %s with req %s and resp %s", this.store
                     .description, this.store.requestId, this.store
                     .responseId));

         /*
          * Currently formats UDS commands for all modules that start with $
          * assumes hex format and doesn't convert them to hex.
          */
         setHeaders(protocol);

         LogUtil.logDebug(String.format(Locale.US,
               "Scanning UDS module: %s", this.store.description));

         String udsQuery = "19 02 0D";

         String udsResponse = queryWithLongDelay(udsQuery);
         // Codes are parsed only when the reply has data and is not a 7F negative response. That
         // shape is an optional header, up to three bytes, 7F, then one more byte.
         if (!udsResponse.contains("NO DATA")
               && !RegexUtil
                     .matchesTrimmed(
                           "^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?",
                           udsResponse)) {
            
            LogUtil.logDebug("No codes in normal method, got data back");
            
            LogUtil.logInfo(String.format(Locale.US, "Response String: %s", udsResponse));
            
            // A positive result from parseUdsCodes ends here. Zero falls through to the variant
            // check, so an unmatched module that answered is still logged.
            if(this.parseUdsCodes(udsResponse) > 0) {
               LogUtil.logDebug("Found UDS codes");
               
            } else {
               
               if (this.variantId != null
                     && !udsResponse.contains("NO DATA")) {
                  FileLogger.logError(
                        new Throwable(
                                    new StringBuilder()
                                          .append(
                                                String.format(Locale.US,
                                                      "request_id %s ",
                                                      this.store.requestId != null ? this.store.requestId : ""))
                                          .append(
                                                String.format(Locale.US,
                                                      "response_id %s ",
                                                      this.store.responseId != null ? this.store.responseId : ""))
                                          .append("protocol ")
                                          .append("UDS ")
                                          .append(
                                                String.format(Locale.US,
                                                      "decodedId %s ",
                                                      this.variantId))
                                          .append(
                                                String.format(Locale.US,
                                                      "vin %s",
                                                      ((VehicleInfoAdapter) VehicleScanner.vehicleInfo)
                                                            .getVin()))
                                          .toString()).getMessage(), null);
               }

               LogUtil.logDebug("UDS Read 0 codes");
            }
         } else {
            // A 7F rejection with an unmatched variant id is logged the same way, but a NO DATA
            // reply is not.
            if (this.variantId != null
                  && !udsResponse.contains("NO DATA")) {
               FileLogger.logError(
                     new Throwable(
                                 new StringBuilder()
                                       .append(
                                             String.format(Locale.US,
                                                   "request_id %s ",
                                                   this.store.requestId != null ? this.store.requestId : ""))
                                       .append(
                                             String.format(Locale.US,
                                                   "response_id %s ",
                                                   this.store.responseId != null ? this.store.responseId : ""))
                                       .append("protocol ")
                                       .append("UDS ")
                                       .append(
                                             String.format(Locale.US,
                                                   "decodedId %s ",
                                                   this.variantId))
                                       .append(
                                             String.format(Locale.US,
                                                   "vin %s",
                                                   ((VehicleInfoAdapter) VehicleScanner.vehicleInfo)
                                                         .getVin()))
                                       .toString()).getMessage(), null);
            }

            LogUtil.logDebug("UDS Read 0 codes");
         }

         /*
          * Turn off header echo
          */
         final String offCommand = AdapterCommands.getEchoOffCommand();
         ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(offCommand);
      } else {

         LogUtil.logDebug(String.format(
               Locale.US,
               "KWP on CAN protocol for module %s with req %s and resp %s",
               this.store.description, this.store.requestId,
               this.store.responseId));

         setHeaders(protocol);

         /*
          * Save the normal protocol query response
          */

         final String normalQueryResponse = queryWithLongDelay("1092");
         
         LogUtil.logDebug(String.format(Locale.US, "KWP 1092 Response: %s", normalQueryResponse));

         String mercedesQuery = "1802FF00";

         String mercedesResponse = queryWithLongDelay(mercedesQuery);
         
         LogUtil.logDebug(String.format(Locale.US, "KWP Read Response: %s", mercedesResponse));

         // Decoding goes ahead only when the read reply has data and the 1092 reply was not a 7F
         // rejection. The read reply itself is checked for 7F just below.
         if (!mercedesResponse.contains("NO DATA")
               && !RegexUtil
                     .matchesTrimmed(
                           "^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?",
                           normalQueryResponse)) {
            
            LogUtil.logDebug("Decoding KWP response");
            
            // Cleared so that codes and statuses left from earlier reads are dropped before
            // parsing.
            this.codes.clear();
            this.statuses.clear();
            
            if(!mercedesResponse.contains("NO DATA")
                    && !RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", mercedesResponse)) {
               
               ArrayList tokens = DtcResponseParser.tokenize(mercedesResponse);
               // Position of the 58 reply byte, used to line up the frame grid. Without a 58,
               // nothing is parsed.
               int offset = tokens.indexOf("58");
               
               if(offset != -1) 
               {
                  //bytes until 58
                  int padding = 0;

                  // Moves a 58 found at index 0 or 1 to index 2, and adds nothing when 58 is
                  // already at index 2 or later. For example, 58 02 ... becomes XX XX 58 02 ....
                  padding += offset == 0? 2 : 0;
                  padding += offset == 1? 1 : 0;
                  
                  //insert XX tokens at the beginning of the response
                  for(int i = 0; i < padding; i++) {
                     tokens.add(0, "XX");
                  }
                            
                  //Mark every eighth token as padding
                  for(int i = 0; i < tokens.size(); i += 8) 
                  {
                     // Indexes 0, 8, 16 and so on are blanked as per-frame bytes. So with 58 at
                     // index 2, the first eight tokens keep 58 and up to five bytes after it.
                     tokens.set(i, "XX");
                  }
                  
                  String[] dataTokens = ObdResponseParser.stripPadding(tokens);
               
                  // parseMercedesCodes needs at least five data tokens after stripping, and fewer
                  // leave the lists empty.
                  if(dataTokens.length >= 5) {
                     parseMercedesCodes(dataTokens);
                  }
               }  
            }
         }

         // Logged whenever the read reply had data and the variant was unmatched, whether or not
         // codes were found.
         if (this.variantId != null
               && !mercedesResponse.contains("NO DATA")) {
            FileLogger.logError(
                  new Throwable(
                              new StringBuilder()
                                    .append(
                                          String.format(Locale.US,
                                                "request_id %s ",
                                                this.store.requestId != null ? this.store.requestId : ""))
                                    .append(
                                          String.format(Locale.US,
                                                "response_id %s ",
                                                this.store.responseId != null ? this.store.responseId : ""))
                                    .append("protocol ")
                                    .append("KWP2000 ")
                                    .append(
                                          String.format(Locale.US,
                                                "decodedId %s ",
                                                this.variantId))
                                    .append(
                                          String.format(Locale.US,
                                                "vin %s",
                                                ((VehicleInfoAdapter) VehicleScanner.vehicleInfo)
                                                      .getVin()))
                                    .toString()).getMessage(), null);
         }

      }

      if (this.codes.size() > 0) 
      {
         // Without a DTC_KEY override map, every code takes the generic description from ObdUtils.
         StringOverrides overrideMap = (StringOverrides) this.store.dataMap
               .get("DTC_KEY");

         for (int i = 0; i < this.codes.size(); i++) 
         {
            String code = (String) this.codes.get(i);

            // Adds at most one empty status per pass, so by the end statuses is at least as long
            // as codes. For example, 3 codes and 1 status grow statuses to 3 over the first two
            // passes.
            if (this.codes.size() > this.statuses.size()) 
            {
               this.statuses.add("");
            }

            // Only the lookup key loses its dashes; the entry in codes keeps them.
            code = code.replace("-", "");

            String description = null;
            
            // Either branch appends exactly one description per code, in code order.
            if ((overrideMap != null) && ((description = overrideMap.resolveOverride(code)) != null)) 
            {
               this.descriptions.add(description);
            } 
            else 
            {
               this.descriptions.add(ObdUtils.getDtcDescription(code));
            }
         }
         
         // The store gets these same list objects, not copies, so later changes to the parser's
         // lists show through the store.
         this.store.codes = this.codes;
         this.store.statuses = this.statuses;
         this.store.descriptions = this.descriptions;
      }

      // Success means at least one code is in the list, whichever protocol path ran.
      return this.codes.size() > 0;
   }

   /**
    * Must run before any module query in readCodes because it sets the adapter's header and
    * flow-control addresses. A null request id throws NullPointerException, and an empty one only
    * logs an error and sends nothing.
    */
   public final void setHeaders(String protocol) {
      final String request_id = store.requestId;
      final String response_id = store.responseId;
      
      
      String requestHeader = request_id;
      String responseHeader = response_id;
      // Ids starting with $ are already hex and only lose the $. Other ids are decimal, so 2016
      // becomes 7e0, and a non-numeric or empty response id then throws NumberFormatException.
      if (request_id.length() > 0) {
         if (request_id.startsWith("$")) {
            requestHeader = request_id.replace("$", "");
            responseHeader = response_id.replace("$", "");
         } else {
            requestHeader = Integer.toHexString(Integer.parseInt(request_id, 10));
            responseHeader = Integer.toHexString(Integer.parseInt(response_id, 10));
         }

         LogUtil.logInfo(String.format(Locale.US,
               "Setting headers for module %s with req %s and resp %s", this.store
                     .description, this.store.requestId, this.store
                     .responseId));
         
         String initHeaders = String.format(Locale.US,
               "%s%s", AdapterCommands.getHeaderSetCommand(), requestHeader);
         String initFlowControl = String.format(Locale.US,
               "%s%s", AdapterCommands.getFlowControlCommand(), responseHeader);
         
         ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(initHeaders);
         ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(initFlowControl);
         
         //Translate variant
         ArrayList<EnhancedData> variants = (ArrayList)this.store.dataMap.get("MBVARIANTS");
         
         // Variant lookup runs only for modules that carry an MBVARIANTS list; otherwise variantId
         // is left untouched.
         if(variants != null) 
         {
            String reportedId = "";
            
            if(protocol.toUpperCase(Locale.US).contains("UDS")) 
            {
               // UDS asks with 22F100. KWP tries 1A87 and falls back to 1A86 only when the first
               // yields null.
               String veResponse = queryCommand("22F100");
               reportedId = DtcResponseParser.extractPayload("22F100", veResponse);
               
            } else {
               
               String veResponse1 = queryCommand("1A87");
               reportedId = DtcResponseParser.extractPayload("1A87", veResponse1);
               
               if (reportedId == null) 
               {
                  String veResponse2 = queryCommand("1A86");
                  reportedId = DtcResponseParser.extractPayload("1A86", veResponse2);
               }
            }
            
            if(reportedId != null && reportedId.length() > 0) {
              
               LogUtil.logDebug(String.format(Locale.US, "Variant ID: %s", reportedId));
               
               for(EnhancedData module : variants) {
                  // Matching is by substring of the variant's MBDIAGKEYS text, and the first
                  // variant in list order wins. A variant without that key throws
                  // NullPointerException.
                  if(((String) module.extraData.get("MBDIAGKEYS")).contains(reportedId)) {
                     
                     this.store.description = module.description;
                     this.store.acronym = module.acronym;
                     // extraData now points to the variant's own map, so later writes through the
                     // store reach the variant entry too.
                     this.store.extraData = module.extraData;
                     
                     this.store.dataMap.put("DTC_KEY", module.dataMap.get("DTC_KEY"));
                     // Returning here leaves variantId as it was, which is null on a new scanner,
                     // so the error logging in readCodes stays off.
                     return;
                  }
               }
               
               // Only an unmatched variant is remembered
               variantId = reportedId;
                          
            } else {
               // A null or empty reported id is marked NOTAVAILABLE, which also turns the error
               // logging on.
               variantId = "NOTAVAILABLE";
            }
         }
         
      } else {
         LogUtil.logError("Module has no request address!!");
      }
   }
}
