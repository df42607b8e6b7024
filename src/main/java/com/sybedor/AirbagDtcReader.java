/*
 * Reads airbag-module fault data through the active adapter session and writes codes, statuses and
 * descriptions into the shared EnhancedData store. readCodes drives the work. Request ids
 * containing "58" go to describeCodes, which queries nine addresses and turns each set bit of a
 * three-byte reply into a fixed text. Other ids get a header check and a count request, then
 * either the old whole-reply decoding or a three-block decoding from the superclass. For id "28"
 * with nothing found, a ten-request sweep is parsed by parseCodes. isBitSet is the bit test used
 * by every description table, and describeCodes pads codes and statuses with blanks so they stay
 * level with descriptions.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Works on the superclass's store together with the inherited codes, statuses and descriptions
 * lists and query helpers. Every public method here leaves its results in store fields rather than
 * only returning them.
 */
public final class AirbagDtcReader extends DtcResponseParser {
    /**
     * Nine request strings queried in this order by describeCodes. Each one selects its own
     * description table by string equality, so the position of a string decides which table
     * decodes its reply. Index 0 is the same request readCodes sends as its old-method probe.
     */
    public final String[] moduleAddresses = new String[]{"2E0000", "2E0100", "2E0200","2E0300","2E0400", "2E0800","2E0900","2E0A00","2E0B00"};
    
    /**
     * The store passed here is the object that parseCodes, readCodes and describeCodes all read
     * the request id from and write their result lists into.
     */
    public AirbagDtcReader(EnhancedData store) {
        super(store);
        
    }
    
    
    /**
     * Parses a raw multi-line reply into two-character codes plus a status word, and returns how
     * many codes it kept. It replaces store.codes and store.statuses with new lists, even
     * when nothing matched.
     */
    public final int parseCodes(String response) {
        // Fresh lists on every call, so a second call never appends to the first call's results.
        ArrayList<String> sCodes = new ArrayList<>();
        ArrayList<String> sStatus = new ArrayList<>();
        
        //remove anomolies from response
        response = response.replace("NO DATA\r", "");
        LogUtil.logInfo("MK25 response: " + response);
        
        // The reply is split only on carriage returns, after the "NO DATA\r" pieces are removed. A
        // line that still holds any other extra character, such as a line feed, fails the
        // six-character test below and is dropped.
        String[] lines = response.split("\r");
        LogUtil.logInfo("MK25: messageLength: " + lines.length);
        
        LogUtil.logInfo(response);
        
        // Each line is handled on its own, with no state carried between lines, so the order of
        // kept codes follows the order of lines in the reply.
        for (int i=0; i < lines.length; i++){
            //strip out spaces
            String line = lines[i].replace(" ", "");
            LogUtil.logInfo("Line: " + line + " Length: " + line.length());
            
            // Only lines of exactly six characters once spaces are gone are kept, and an all-zero
            // line is skipped as empty. For example, "12 00 40" becomes "120040" and is kept,
            // while "12 00" (four characters) is ignored.
            if (line.length() == 6 && !line.equals("000000")){
                String prefix, status;
                
                // Only the first two characters become the stored code; characters 2 and 3 are not
                // stored.
                prefix = line.substring(0, 2);
                LogUtil.logInfo("MK25: !! " + line.substring(3, 5));
                
                // The status comes from the last two characters. For "120040" the substring at
                // 4..6 is "40", giving code "12" with status "ACTIVE"; "120060" gives
                // "STORED/ACTIVE".
                if (line.substring(4, 6).equals("20")){
                    status = "STORED";
                } else if (line.substring(4, 6).equals("40")){
                    status = "ACTIVE";
                } else if (line.substring(4, 6).equals("60")){
                    status = "STORED/ACTIVE";
                } else {
                    // A line with any other last pair is still kept, with an empty status, so the
                    // code count does not depend on the status being recognised.
                    status = "";
                }
                
                // Code and status are added in the same step, so index i of both lists always
                // describes the same reply line.
                sCodes.add(prefix);
                sStatus.add(status);
            }
        }
        
        // The store lists are replaced, not merged. A reply with no usable lines therefore clears
        // any codes found earlier.
        store.codes = sCodes;
        store.statuses = sStatus;
        
        LogUtil.logInfo("MK25: Number of codes = : " + sCodes.size());

        // The count equals the size of both lists, since each kept line adds one entry to each.
        return sCodes.size();
    }
    
    /**
     * Returns true when the module was read through one of the paths, and false when the header
     * check fails, the count request gets "NO DATA", or all three new-method blocks return "NO
     * DATA" (unless the id "28" sweep runs). The flags failed, useOld and found plus the running
     * total decide which path runs and what is returned.
     */
    @Override
    public final boolean readCodes() {
        LogUtil.logInfo("ABS: get ABS Chrysler");
        
        // Any id containing "58" takes the bit-table path and returns true whatever describeCodes
        // finds, so none of the requests below are sent for it.
        if (store.requestId.contains("58")) {
            describeCodes();
            return true;
        }

        // input1 is the count request whose first byte gives the expected number of flagged items.
        // input2 is the old-method block, whose flagged bits are compared with that number.
        String input1 = "31FF00";
        String input2 = "2E0000";
        String oldResponse;
        int total = 0;
        // found: an earlier block of the new method held data
        boolean failed = true, useOld = false, found = false;

        // Header-set prefix, then "24", the request id and "22". With requestId "28" the command
        // is that prefix followed by "242822".
        String send = String.format(Locale.US,"%s24%s22", AdapterCommands.getHeaderSetCommand(), store.requestId);
        // The header must be accepted before any data request is sent; otherwise the method stops
        // here and the store is untouched.
        if (!((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(send)) {
            LogUtil.logInfo("ABS: failed ");
            return false;
        }

        // The "NO DATA" test is case-insensitive because the reply is upper-cased first, and such
        // a reply ends the read with false.
        String response = queryRetryNoData(input1);
        if (response.toUpperCase(Locale.US).contains("NO DATA")) {
            LogUtil.logInfo("ABS: failed");
            return false;
        }

        // Only the first space-separated token is used, read as a hexadecimal count.
        String[] spl = response.split(" ");

        int num = 0;
        int counted = 0;
        try {
            // For example, a first token "03" gives num 3. An unparsable token is logged and
            // leaves num at 0, which can then match only a zero result from countFlaggedBits.
            num = Integer.parseInt(spl[0],16);
        } catch (NumberFormatException nfe) {
            LogUtil.logError(nfe.getMessage());
        }
        // The old-method reply is fetched before the choice is made, because the choice depends on
        // counting its flagged bits.
        oldResponse = queryRetryNoData(input2);
        LogUtil.logInfo("ABS: Use old method? " + oldResponse);

        try {
            response = oldResponse;

            // If the old block answers "NO DATA", counted is never computed and useOld stays
            // false, so the new method runs.
            if (!oldResponse.toUpperCase(Locale.US).contains("NO DATA")) {
                counted = countFlaggedBits(response);
                LogUtil.logInfo("ABS: num: " + num + " counted: " + counted);
                // The old method is chosen only when the two counts agree. For example, num 3 and
                // counted 3 pick the old method, while num 3 and counted 2 fall through to the
                // three-block method.
                useOld = num == counted;
            }

            // Each of the three blocks is requested even if an earlier one answered "NO DATA".
            // failed turns false as soon as any block has data.
            if (!useOld){
                LogUtil.logInfo("ABS: new method");
                response = queryRetryNoData("2E3000");
                if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
                    failed = false;
                    // Block 1 is parsed with found false, because no earlier block has contributed
                    // yet.
                    total += parseFaultCodes(response, 1, false);
                    found = true;
                }


                response = queryRetryNoData("2E3100");
                if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
                    failed = false;
                    // found tells parseFaultCodes whether block 1 already held data. It is true
                    // here only when block 1 did not answer "NO DATA".
                    total += parseFaultCodes(response, 2, found);
                    found = true;
                }

                response = queryRetryNoData("2E3200");
                if (!response.toUpperCase(Locale.US).contains("NO DATA")) {
                    failed = false;
                    // Block 3 receives found as left by blocks 1 and 2. found is not updated
                    // afterwards because no later block reads it.
                    total += parseFaultCodes(response, 3, found);
                }

            } else {
                LogUtil.logInfo("ABS: use old method");
                LogUtil.logInfo("ABS: Old method");
                // The old method parses the reply already fetched for input2, and marks success
                // even if it adds zero to total.
                total += parseAbsFaultDescriptions(response);
                failed = false;
            }

        } catch (Exception e) {
            // Any exception in either decoding path is only logged. total keeps what was added
            // before the throw, and failed keeps its value at that point.
            LogUtil.logException("Error decoding response", e);
        }
        
        

        //Der Brute Force

        boolean result;
        // The sweep runs only when nothing was counted and the id is exactly "28". Its result then
        // replaces the failed flag as the return value.
        if (total == 0 && store.requestId.equals("28")){
            result = true;
            String responseAll = "";
            // Ten replies are joined into one string with prompt characters removed. parseCodes
            // then splits this string on carriage returns, so each reply's lines count as separate
            // lines only where carriage returns separate them.
            responseAll += queryRetryNoData("2F0000").replace(">", "");
            responseAll += queryRetryNoData("2F1000").replace(">", "");
            responseAll += queryRetryNoData("2F2000").replace(">", "");
            responseAll += queryRetryNoData("2F3000").replace(">", "");
            responseAll += queryRetryNoData("2F4000").replace(">", "");
            responseAll += queryRetryNoData("2F5000").replace(">", "");
            responseAll += queryRetryNoData("2F6000").replace(">", "");
            responseAll += queryRetryNoData("2F7000").replace(">", "");
            responseAll += queryRetryNoData("2F8000").replace(">", "");
            responseAll += queryRetryNoData("2F9000").replace(">", "");
            
            try{
                // parseCodes overwrites store.codes and store.statuses with whatever this
                // sweep finds.
                int mil = parseCodes(responseAll);
                // standardId is set to 1 only when the sweep kept at least one code; otherwise it
                // is left as it was.
                if (mil > 0){
                    store.standardId = 1;
                }
            }
            catch (Exception e){
                // A throw during parsing makes the read report failure. If it happens before
                // parseCodes assigns the store lists, those lists keep their earlier contents.
                result = false;
            }
        } else {
            // Without the sweep, success means at least one new-method block answered, or the old
            // method ran to completion.
            result = !failed;
        }

        return result;
    }
    
    /**
     * Works only when the request id contains "58", and depends on codes, statuses and
     * descriptions being level at entry. For each module whose reply is exactly three hex bytes,
     * it appends one description per set bit and pads codes and statuses with as many empty
     * strings, then points the store at the three lists.
     */
    public final void describeCodes(){
        //start off checking if module responds
        String start = String.format(Locale.US, "%s24%s22", AdapterCommands.getHeaderSetCommand(), store.requestId);
        // Only emptiness of the reply is tested. A non-empty reply such as a "NO DATA" text still
        // lets all nine modules be queried.
        String check = queryRetryNoData(start);
        
        if (!check.isEmpty()){
            // Modules are visited in array order, so descriptions from index 0 come first in the
            // list.
            for (int i = 0; i < moduleAddresses.length; i++){
                
                String response = queryRetryNoData(moduleAddresses[i]);
                int msb, mb, lsb;
                
                String mAddress = moduleAddresses[i];
                
                // The size is taken from codes, not descriptions. The padding below keeps the
                // lists level only if both had the same size before this module.
                int startLength = codes.size();
                
                //remove anomolies from response
                response = response.replace(">", "");
                // Prompt characters and outer whitespace are removed so that a bare three-byte
                // reply splits into exactly three tokens.
                response = response.trim();
                
                if (!response.isEmpty()){
                	// The split is on single spaces, so double spaces create empty tokens and push
                	// the count past three.
                	String[] bytes = response.split(" ");
                	
                	
                    // Any reply without exactly three tokens adds nothing for this module, and the
                    // store is not updated for it.
                    if (bytes.length == 3) {
                    	msb = 0;
                    	mb = 0;
                    	lsb = 0;
                    	
                    	
						// Each byte is parsed in turn. If one token fails, the bytes already
						// parsed keep their values and the rest stay 0. For example, with "80 ZZ
						// 01" msb is 0x80 while mb and lsb are 0.
						try {
							//cast hex bytes
							 msb = Integer.parseInt(bytes[0], 16);
				    		 mb = Integer.parseInt(bytes[1], 16);
				    		 lsb = Integer.parseInt(bytes[2], 16);
							
						} catch (NumberFormatException nfe) {
                              LogUtil.logError(nfe.getMessage());
                        }
                    	
                    	// The table is chosen by comparing the request string with each array
                    	// slot. Reply "80 00 01" for this module sets msb bit 7 and lsb bit 0,
                    	// adding "Driver Squib #1 Short to Battery" and "ORC Internal Diagnostic
                    	// Code #2".
                    	if (mAddress.equals(moduleAddresses[0])){
                    		// Bits are tested from 7 down to 0, so descriptions for one byte
                    		// appear from high bit to low bit, and msb entries come before mb and
                    		// lsb entries.
                    		if(isBitSet(msb,7)) {
                    			String message = "Driver Squib #1 Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "Passenger Squib Circuit #1 Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "Driver Squib Circuit #1 Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "ORC Internal Diagnostic Code #1";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "Passenger Squib Circuit #1 Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "Driver Squib Circuit #1 Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "ORC Output Circuit Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "ORC Accelerometer Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		
                    		// Bits 4 and 3 of the middle byte have placeholder text. They still
                    		// add a row and a matching blank code, so the row count always equals
                    		// the number of set bits.
                    		if(isBitSet(mb,7)) {
                    			String message = "Airbag Warning Lamp (AWL) Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "Airbag Warning Lamp (AWL) Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,5)){
                    			String message = "ORC Firing Stored Energy Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,4)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,3)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,2)){
                    			String message = "Passenger Squib #1 Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "Driver Squib #1 Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "Passenger Squib #1 Short to Battery";
                    			descriptions.add(message);
                    		}
                    		
                    		// A full 0xFF in the last byte adds eight rows here, one of them the
                    		// placeholder from bit 7.
                    		if(isBitSet(lsb,7)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,6)){
                    			String message = "Cluster Message Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,5)){
                    			String message = "No Cluster Messages";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,4)){
                    			String message = "Loss of Ignition - Run only";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,3)){
                    			String message = "Loss of Ignition - Run/Start";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,2)){
                    			String message = "Vfire2Low (for quad applications only)";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,1)){
                    			String message = "No J1850 Transmission";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "ORC Internal Diagnostic Code #2";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[1])){
                    		if(isBitSet(msb,7)) {
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "Right SIACM diagnostic code-interrogate right SIACM";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "No right SIACM message";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "Left SIACM diagnostic code-Interrogate left AECM";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "No left SIACM message";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "ACM Logic Stored Energy / Reset DTC";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "Module not configured for side airbag";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "Safing Sensor Shorted";
                    			descriptions.add(message);
                    		}
                    		
                    		if(isBitSet(mb,7)) {
                    			String message = "Passenger Squib #2 Shorted To Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "Driver Squib #2 Shorted to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,5)){
                    			String message = "Passenger Squib #2 Shorted to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,4)){
                    			String message = "Driver Squib #2 Shorted to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,3)){
                    			String message = "Passenger Squib Circuit #2 Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,2)){
                    			String message = "Driver Squib Circuit #2 Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "Passenger Squib Circuit #2 Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "Driver Squib Circuit #2 Open";
                    			descriptions.add(message);
                    		}

                    		if(isBitSet(lsb,7)){
                    			String message = "Passenger Seat Belt Sensor Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,6)){
                    			String message = "Driver Seat Belt Sensor Shorted to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,5)){
                    			String message = "Passenger Seat Belt Sensor Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,4)){
                    			String message = "Driver Seat Belt Sensor Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,3)){
                    			String message = "Passenger Seat Belt Sensor Shorted / Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,2)){
                    			String message = "Driver Seat Belt Sensor Shorted / Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,1)){
                    			String message = "Passenger Seat Belt Sensor Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "Driver Seat Belt Sensor Open";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[2])){
                    		if(isBitSet(msb,7)) {
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "PAB Disable Warning Lamp Shorted / Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "PAB Disable Warning Lamp Open / Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "Airbag Disable Switch Shorted / Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "Airbag Disable Switch Open";
                    			descriptions.add(message);
                    		}
                    		
                    		if(isBitSet(mb,7)) {
                    			String message = "Passenger Seat Belt Pretensioner Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "Driver Seat Belt Pretensioner Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,5)){
                    			String message = "Passenger Seat Belt Pretensioner Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,4)){
                    			String message = "Driver Seat Belt Pretensioner Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,3)){
                    			String message = "Passenger Seat Belt Pretensioner Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,2)){
                    			String message = "Driver Seat Belt Pretensioner Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "Passenger Seat Belt Pretensioner Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "Driver Seat Belt Pretensioner Open";
                    			descriptions.add(message);
                    		}

                    		if(isBitSet(lsb,7)){
                    			String message = "Right Front Sensor Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,6)){
                    			String message = "Left Front Sensor Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,5)){
                    			String message = "Loss of Right Front Sensor Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,4)){
                    			String message = "Loss of Left Front Sensor Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,3)){
                    			String message = "Passenger Presence Detector Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,2)){
                    			String message = "Passenger Presence Detector Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,1)){
                    			String message = "Passenger Presence Detector Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "Passenger Presence Detector Open";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[3])){
                    		if(isBitSet(msb,7)) {
                    			String message = "No SRIM Message";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "SRIM Diagnostic Code – Interrogate SRIM";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "No Odometer Message Rx";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "Vehicle Body Style Unknown / Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "Calibration Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "ORC Output Driver #2";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "ORC Output Driver #1";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "Airbag Disable Switch Short to Battery";
                    			descriptions.add(message);
                    		}
                    		
                    		if(isBitSet(mb,7)) {
                    			String message = "Airbag Disable Switch Configuration Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "Driver Inflatable Knee Bolster Squib Circuit Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,5)){
                    			String message = "Driver Inflatable Knee Bolster Squib Circuit Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,4)){
                    			String message = "Driver Inflatable Knee Bolster Squib Circuit Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,3)){
                    			String message = "Driver Inflatable Knee Bolster Squib Circuit Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,2)){
                    			String message = "Module not configured for SRIM";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "SRIM Passenger Disable Lamp Failure";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "SRIM Driver Disable Lamp Failure";
                    			descriptions.add(message);
                    		}

                    		if(isBitSet(lsb,7)){
                    			String message = "Passenger Side Inflatable Curtain Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,6)){
                    			String message = "Driver Side Inflatable Curtain Short to Ground";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,5)){
                    			String message = "Passenger Side Inflatable Curtain Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,4)){
                    			String message = "Driver Side Inflatable Curtain Short to Battery";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,3)){
                    			String message = "Passenger Side Inflatable Curtain Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,2)){
                    			String message = "Driver Side Inflatable Curtain Shorted";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,1)){
                    			String message = "Passenger Side Inflatable Curtain Open";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "Driver Side Inflatable Curtain Open";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[4])){
                    		if(isBitSet(msb,7)) {
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "Passenger Side Impact (RAS 1) Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "Driver Side Impact (RAS 1) Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "Loss of Passenger Side Impact (RAS 1) Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "Loss of Driver Side Impact (RAS 1) Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "ORC Accelerometer (Device #2) Diagnostic Code";
                    			descriptions.add(message);
                    		}

                    		
                    		// Ascending order here does not change the output, since each set bit
                    		// adds the same text. For example, mb 0x05 adds two identical
                    		// placeholder rows.
                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(mb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}

                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(lsb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    		
                    	} else if (mAddress.equals(moduleAddresses[5])){
                    		if(isBitSet(msb,7)) {
                    			String message = "Right Side Satellite Acceleration Sensor (SAS) #1 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "Left Side Satellite Acceleration Sensor (SAS) #1 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "Right Side SAS #1 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "Left Side SAS #1 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "Right Side Satellite Acceleration Sensor (SAS) #2 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "Left Side Satellite Acceleration Sensor (SAS) #2 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "Right Side SAS #2 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "Left Side SAS #2 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,7)){
                    			String message = "Right Side Satellite Acceleration Sensor (SAS) #3 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "Left Side Satellite Acceleration Sensor (SAS) #3 Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,5)){
                    			String message = "Right Side SAS #3 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,4)){
                    			String message = "Left Side SAS #3 Loss of Comm Diagnostic code";
                    			descriptions.add(message);
                    		}
                    		// Covers mb bits 3 to 0, which all share the placeholder text.
                    		for (int x=3; x>=0; x--){
                        		if(isBitSet(mb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}

                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(lsb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    	} else if (mAddress.equals(moduleAddresses[6])){
                    		if(isBitSet(msb,7)) {
                    			String message = "Right Up-front Satellite Acceleration Sensor (SAS) Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "Left Up-front Satellite Acceleration Sensor (SAS) Internal Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "Loss of Right Up-front SAS Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "Loss of Left Up-front SAS Communication";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "Power supply voltage low";
                    			descriptions.add(message);
                    		}
                    		// msb bits 1 and 0 are checked after bit 2, which keeps the
                    		// high-to-low order used elsewhere.
                    		for (int x=1; x>=0; x--){
                        		if(isBitSet(msb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    		
                    		if(isBitSet(mb,7)){
                    			String message = "J1850 Loop Back Failure";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,6)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		// mb bits 5 to 2 come between the texts for bits 6 and 1, so the
                    		// high-to-low order is kept.
                    		for (int x=5; x>=2; x--){
                        		if(isBitSet(mb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "Missing Current VIN";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "Missing Original VIN";
                    			descriptions.add(message);
                    		}

                    		// lsb bits 7 to 1 are placeholders, and bit 0 alone has a text.
                    		for (int x=7; x>=1; x--){
                        		if(isBitSet(lsb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "Airbag Warning Lamp (AWL) Driver Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[7])){
                    		if(isBitSet(msb,7)) {
                    			String message = "ORC Internal Diagnostic Code #4";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,6)){
                    			String message = "ORC Internal Diagnostic Code #3";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,5)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,4)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,3)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,2)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,1)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(msb,0)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(mb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}

                    		if(isBitSet(lsb,7)){
                    			String message = "No OCM Message";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,6)){
                    			String message = "Occupant Classification Module (OCM) Active Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,5)){
                    			String message = "Occupant Classification Undetermined";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,4)){
                    			String message = "Passenger Seat Track Position Sensor (STPS) Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,3)){
                    			String message = "Driver Seat Track Position Sensor (STPS) Diagnostic Code";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,2)){
                    			String message = "OCM Configuration Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,1)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(lsb,0)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    	} else if (mAddress.equals(moduleAddresses[8])){
                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(msb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    		// mb bits 4 to 7 are scanned low to high, and since they share one
                    		// text their order does not show in the list.
                    		for (int x=4; x<=7; x++){
                        		if(isBitSet(mb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}

                    		if(isBitSet(mb,3)){
                    			String message = "Deployment Data Record Full";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,2)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,1)){
                    			String message = "Squib Configuration Mismatch";
                    			descriptions.add(message);
                    		}
                    		if(isBitSet(mb,0)){
                    			String message = "No description available";
                    			descriptions.add(message);
                    		}

                    		for (int x=0; x<=7; x++){
                        		if(isBitSet(lsb, x)){
                        			String message = "No description available";
                        			descriptions.add(message);
                        		}
                    		}
                    	}

                    	// The rows added for this module are the difference between this size and
                    	// startLength. For example, with 5 entries before and 7 after, two blanks
                    	// are appended to codes and to statuses.
                    	int endLength = descriptions.size();

                    	// Blank codes and statuses keep index i of all three lists describing the
                    	// same entry, which the store's readers can rely on.
                    	for (int x = startLength; x < endLength; x++){
                    		codes.add("");
                    		statuses.add("");
                    	}

                    	// The store is pointed at the inherited lists after each module that
                    	// parsed, so a later module that fails leaves the earlier results in
                    	// place.
                    	store.codes = codes;
                    	store.statuses = statuses;
                    	store.descriptions = descriptions;
                    }
                }
            }
        }
        
    }
    
    /**
     * Tests one bit by shifting it to position 0 and masking. Indexes 0 to 7 address the bits of
     * one reply byte, and any higher bits of a larger parsed value are never tested by the tables.
     */
    public static boolean isBitSet(int input, int index) {
    		// For example, isBitSet(0x40, 6) shifts 0x40 to 1 and returns true, while
    		// isBitSet(0x40, 5) shifts it to 2, masks to 0 and returns false.
    		return ((input >> index) & 1) == 1;
    	}
    
}
