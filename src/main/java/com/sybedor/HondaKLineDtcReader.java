/*
 * Reads diagnostic trouble codes from Honda K-line modules over the active ObdAdapter session,
 * picking a decoding routine in readCodes from the store's "type" extra-data value. Most routines
 * first call initSession to send the handshake and module header, then issue read commands through
 * queryCommand and tokenize the hex replies. Each new code goes into the inherited codes, statuses
 * and descriptions lists with an empty status, and readCodes then hands those lists to the store.
 * Two static flags are shared by every reader: klineWaitPending gates a one-time five-second wait,
 * and handshakeDone steers both initSession and the early return in readCodes. Descriptions come
 * from a StringOverrides table under "DTC_KEY" or a ResponseTable of bit entries under
 * "dtcBitKey".
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Relies on inherited members (store, codes, statuses, descriptions, tokenize, queryCommand,
 * addCode, getModuleName). Every reading method appends to the same three lists and checks codes
 * first, so a code found by two routines is listed once.
 */
public final class HondaKLineDtcReader extends DtcResponseParser{

	/**
	 * readCodes clears this before its five-second sleep, so later readers skip the wait until
	 * something sets the flag back to true.
	 */
	public static boolean klineWaitPending=true;

	/**
	 * Static and shared by all readers. It controls both the handshake in initSession and the
	 * early return in readCodes.
	 */
	public static boolean handshakeDone=false;

	/**
	 * Marks three exact module, type and callup combinations with "showClearWarningHonda" = "1" in
	 * the store's extra data; nothing else is read or changed here.
	 */
	public HondaKLineDtcReader(EnhancedData store)
	{
		super(store);
		HashMap<String, String> extraData = store.getExtraData();		

		// All three checks need a callup. Module name, type and callup must each match exactly;
		// for example abs with H99B-BIT and callup 91 sets the flag.
		if (extraData.get("callup")!=null) {
			if(getModuleName().equals("abs") 
					&& extraData.get("type").equals("H99B-BIT") 
					&& extraData.get("callup").equals("91")) {
				extraData.put("showClearWarningHonda","1");	
			}
			if(getModuleName().equals("abs73")
					&& extraData.get("type").equals("H99B-73")
					&& extraData.get("callup").equals("91") ) {
				extraData.put("showClearWarningHonda","1");	
			}
			if(getModuleName().equals("VSAType2")
					&& extraData.get("type").equals("vsat2")
					&& extraData.get("callup").equals("21") ) {
				extraData.put("showClearWarningHonda","1");	
			}
		}
	}

	/**
	 * Builds a new map on every call; its keys are the codes used by the BitMaskRule tables in
	 * readReadoutDtcs, which looks up one entry per matched rule.
	 */
	public static HashMap getSrsCodeDescriptions() {
		HashMap<String,String> descriptionMap=new HashMap();
		descriptionMap.put("E1-11","Left front airbag and left seat belt tensioner stopped deployment");
		descriptionMap.put("E2-11","Right front airbag and right seat belt tensioner stopped deployment");
		descriptionMap.put("E3-11","Front right side airbag does not deploy by OPDS operation");
		descriptionMap.put("E4-11","Front left side airbag does not deploy by OPDS operation");
		descriptionMap.put("E5-11","Both or only one side curtain airbag, seat belt tensioner, and seat belt buckle tensioner does not deploy by vehicle speed");
		descriptionMap.put("E7-11","Rear collision detection");
		descriptionMap.put("E9-11","Side crash detection history for automatic door lock release was detected");
		descriptionMap.put("F1-11","Left front airbag and/or left front seat belt tensioner deployed");
		descriptionMap.put("F2-11","Right front airbag and/or Right front seat belt tensioner deployed");
		descriptionMap.put("F3-11","The left side airbag deployed");
		descriptionMap.put("F4-11","The right side airbag deployed");
		descriptionMap.put("F5-11","Both or only side curtain airbag and seat belt tensioner deployed");
		descriptionMap.put("F6-11","Left side curtain airbag or right side curtain airbag deployed");
		descriptionMap.put("F8-11","SRS unit replacement");
		return descriptionMap;
	}

	/**
	 * Parses comma-separated hex tokens into {start, length} pairs. "08" gives {8, 1}, and "10-1F"
	 * gives start 0x10 = 16 and length 31 - 16 + 1 = 16. The character at index 2 is not checked,
	 * and tokens that are neither 2 nor 5 characters long, including ones with spaces, are
	 * dropped. An end below the start gives a length of zero or less, and non-hex text throws
	 * NumberFormatException.
	 */
	public static ArrayList<Integer[]> parseAddressRanges(String addressRangeString) {
		ArrayList<String> addressRanges = new ArrayList<String>();
		addressRanges.addAll(Arrays.asList(addressRangeString.split(",")));            
		// Iterate through the address ranges and add them to our list.
		ArrayList<Integer[]> addresses = new ArrayList<Integer[]>();
		for (String addressRange : addressRanges) {
			// If the address range contains only one address...
			if (addressRange.length() == 2) {
				addresses.add(new Integer[] {Integer.parseInt(addressRange, 16), 1});
			} else if (addressRange.length() == 5) {
				Integer startAddress = Integer.parseInt(addressRange.substring(0, 2), 16);
				Integer length = Integer.parseInt(addressRange.substring(3, 5), 16) - startAddress + 1;
				addresses.add(new Integer[] {startAddress, length});
			}// otherwise, we don't handle it. Ignore.
		}
		return addresses;
	}

	/**
	 * Returns false for a missing store, a missing type or an unknown type; otherwise it returns
	 * the result of the chosen routine. Codes found are copied to the store at the end, except on
	 * the early returns.
	 */
	@Override
	public final boolean readCodes() 
	{
		if (this.store == null)
		{
			return false;
		}

		// Runs once per reset of the static flag, not once per reader.
		if (klineWaitPending == true) {
			klineWaitPending=false;
			LogUtil.logInfo("Performing Kline 5 sec wait...");
			ObdUtils.sleepMillis(1000 * 5);
		}

		boolean ret = false;

		String type = (String) this.store.extraData.get("type");

		if(type == null) {
			LogUtil.logInfo("No type set, this is required for honda");
			return false;
		}

		LogUtil.logInfo("Honda KLine module " +this.store.description+ " with type " + type);
		
		// Since && binds tighter than ||, this returns true without reading either when the
		// handshake is done and the entry lacks "isDIAGH", or when the entry has "isDIAGHOnly" and
		// the handshake is not yet done. The store's code lists are not touched on this path.
		if( !this.store.extraData.containsKey("isDIAGH") && handshakeDone == true ||
			 this.store.extraData.containsKey("isDIAGHOnly") &&  handshakeDone == false ) {
			return true;
		}

		switch(type){
		case "micu" :
			{
				// Pass 0 addresses the module by requestId with the F0 header suffix. Pass 1 runs
				// only when a callup exists: it selects that callup and re-sets the header with
				// F1. Without a callup, pass 1 is skipped by continue.
				for (int cLevel = 0; cLevel <= 1; cLevel++) {
					ArrayList<String> micuCodes = new ArrayList<String> ();
					switch(cLevel) {
					case 0:
						ObdUtils.sleepMillis(1000 * 2);
						((ObdAdapter)LogUtil.getActiveSession()).isOkResponse("LMIF846");
						((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(String.format(Locale.US,"%s80%sF0",AdapterCommands.getHeaderSetCommand(),this.store.requestId));
						break;
					case 1:
						String callup = (String)this.store.extraData.get("callup");
						if(callup != null) {
							((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(String.format(Locale.US,"%s81%sF1",AdapterCommands.getHeaderSetCommand(),callup));
							((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getInterfaceFormatCommand());
							((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(String.format(Locale.US,"%s80%sF1",AdapterCommands.getHeaderSetCommand(),this.store.requestId));
						} else {
							continue;
						}
						break;
					}

					// Pages through codes with "0213" plus a two-digit hex level. A reply must
					// have "53" at token 4 and a count at token 5. A count above 3 takes three
					// pairs and moves to the next level. For example, a count of 5 reads tokens 6
					// to 11 and sends "021301" next, while a count of 2 reads tokens 6 to 9 and
					// stops. The i < size check keeps short replies from overrunning.
					boolean query = true;
					int level = 0;
					while(query) {
						ArrayList<String> tstc = tokenize(queryCommand(String.format(Locale.US,"0213%02X",level)));
						if(tstc.size() > 5 && tstc.get(4).equals("53")) {
							int nDTC = Integer.parseInt(tstc.get(5),16);
							if(nDTC <= 3) {
								query = false;
							} else {
								++level;
								nDTC = 3;
							}
							for(int i = 6; i < (6 + (nDTC * 2)); ++i) {
								if(i < tstc.size()) {
									micuCodes.add(tstc.get(i));
								}
							}
						} else {
							LogUtil.logInfo("Failed to read MICU codes");
							query = false;
						}
					}
					if(!micuCodes.isEmpty()) {
						StringOverrides overrides = (StringOverrides)this.store.dataMap.get("DTC_KEY");
						for(int i = 0; i < micuCodes.size(); i += 2) {
							if(micuCodes.size() > i + 1) {
								int a = Integer.parseInt(micuCodes.get(i),16);
								int b = Integer.parseInt(micuCodes.get(i + 1),16);
								// The top two bits of the first byte pick one of four ASCII
								// letters, and the other 14 bits become four hex digits. For
								// example, a = 0x41 and b = 0x23 give a >> 6 = 1, so 0x43 ('C'),
								// then digits 0, 1, 2, 3, giving "C0123".
								int prefix = 0x20;
								switch(a >> 6) {
								case 0:
									prefix = 0x50;
									break;
								case 1:
									prefix = 0x43;
									break;
								case 2:
									prefix = 0x42;
									break;
								case 3:
									prefix = 0x55;
									break;
								default:
									break;
								}
								String code = String.format(Locale.US,"%c%c%c%c%c",(char)prefix,ObdUtils.toHexDigit(a >> 4 & 0x3),ObdUtils.toHexDigit(a & 0xF),ObdUtils.toHexDigit(b >> 4),ObdUtils.toHexDigit(b & 0xf));
								// An all-zero pair formats as P0000 and marks an empty slot, so it
								// is skipped.
								if(!code.equals("P0000")) {
									addCode(code,"",overrides.resolveOverride(code));
								}
							}
						}
					}
				}
				// Reports success even when the paging loop logged a failure.
				ret = true;
				break;
			}
		case "H99-73" :
			{
				// Tries the module header alone first, then each callup in turn until one read
				// succeeds.
				ret = readDtcPairs(this.store,false,null);
				if(!ret) {
					String callups[] = splitCallups(this.store);
					for(String c : callups) {						
						ret = readDtcPairs(this.store,true,c);						

						if(ret) break;
					}
				}
				break;
			}
		case "H99B-SUB" :
			{
				// With useCallup true, two-byte codes are formatted as decimal "NN-NN". When no
				// callup is set, splitCallups yields one empty string, so the loop still runs
				// once.
				String callups[] = splitCallups(this.store);
				for(String c : callups) {
					ret = readAddressDtcs(this.store,true,c);
					if(ret) break;
				}
				break;
			}

		case "H99B-1B" :
			{

				// Same as H99B-SUB, but two-byte codes are built by joining the raw hex tokens,
				// e.g. "12" and "34" give "1234".
				String callups[] = splitCallups(this.store);
				for(String c : callups) {
					ret = readAddressDtcs(this.store,false,c);
					if(ret) break;
				}
				break;
			}
		case "H99B-SRS" : 
			{
				ret = initSession(this.store,false,null);
				if(!ret) break;
				ret = readReadoutDtcs(this.store);
				// readReadoutDtcs returns false when no codes have been collected, so an empty
				// reply falls through to the retry with the first callup only.
				if(ret) break;

				String callups[] = splitCallups(this.store);
				if(callups.length > 0) {
					ret = initSession(this.store,true,callups[0]);
					if(!ret) break;
					ret = readReadoutDtcs(this.store);
				} else {
					ret = true;
				}
				break;
			}

		case "H99B-BIT" : 
			{
				String callups[] = splitCallups(this.store);
				for(String c : callups) {						
					ret = readBitEncodedDtcs(this.store,true,c);						

					if(ret) break;
				}
				break;
			}
		case "H99B-73" :
			{
				String callups[] = splitCallups(this.store);
				for(String c : callups) {
					ret = readDtcPairs(this.store,true,c);
					if(ret) break;
				}
				break;
			}
		case "vsat2" :
			{
				// Sequence is "LMSH03", a five-second pause, then "LMIFy" plus the callup, and
				// finally the read "0C2908" (12 formatted as %02X). A command still five
				// characters long means no callup was appended, so the read is refused.
				queryCommand("LMSH03");

				String callup = (String)this.store.extraData.get("callup");
				ObdUtils.sleepMillis(1000 * 5);

				String callupCommand = "LMIFy";
				if(callup != null) callupCommand = String.format(Locale.US,"LMIFy%s",callup);

				if(callupCommand.length() != 5) {
					queryCommand(callupCommand);

					ArrayList<String> nrdtc = tokenize(queryCommand(String.format(Locale.US,"%02X2908",12)));
					if(nrdtc.size() > 3) {
						ResponseTable codesInfo = (ResponseTable)this.store.dataMap.get("dtcBitKey");

						if(codesInfo == null) {
							LogUtil.logError("No DTC Bit info for " + this.store.toString());
							ret = false;
						} else {
							// Tokens 3 to 11 are bit fields. Bit j of token i is looked up as
							// entry (j, i + 1); for example, token 3 = 0x05 sets bits 0 and 2,
							// giving entries (0, 4) and (2, 4).
							for(int i = 3; i < Math.min(nrdtc.size(),12); ++i) {
								int b = Integer.parseInt(nrdtc.get(i),16);
								for(int j = 0; j < 8; ++j) {
									if((b >> j & 1) == 1) {
										BitInfo ci = codesInfo.getEntry(j,i + 1);
										if(!ci.code.isEmpty() && !codes.contains(ci.code)) {
											codes.add(ci.code);
											statuses.add("");
											descriptions.add((ci.description.isEmpty()) ? ci.defaultDescription : ci.description);
										}
									}
								}
							}
							ret = true;
						}
					} else {
						// A reply of three tokens or fewer counts as success with no codes.
						ret = true;
					}
				} else {
					LogUtil.logError("No Callup set for " + this.store.toString());
					ret = false;
				}
				ObdUtils.sleepMillis(1000 * 5);
				break;
			}
		case "abst2" :
			{
				String callup = (String)this.store.extraData.get("callup");
				// The String.format result is never null, so f is empty only in theory. A length
				// of 5 again means there is no callup.
				String f = String.format(Locale.US,"LMIFy%s",callup != null ? callup : "");
				f = (f != null) ? f : "";
				if(f.length() == 5) {
					ret = false;
				} else {
					queryCommand("LMSH03");
					ObdUtils.sleepMillis(1000 * 5);
					queryCommand(f);

					// Each reply sets the next command: byte 1 plus one becomes the next level.
					// For example, "0C07" answered with byte 1 = 0x0D and byte 2 = "FC" records
					// byte 3 and sends "0E07" next. The loop stops on NO DATA, on a reply without
					// "FC", or after 20 requests.
					int level = 0x0C;
					ArrayList<String> tstc = new ArrayList<String>();
					int maxInternal = 20;
					boolean query = true;
					boolean isFirstRead = true;
					while(query && (maxInternal-- > 0)) {
						String command = String.format(Locale.US,"%02X07",level);
						if (isFirstRead) isFirstRead = false;
						String responseString = queryCommand(command);
						if(ObdUtils.containsNoData(responseString)) { query = false; break; }

						ArrayList<String> bytes = tokenize(responseString);
						if(bytes.size() >= 2) {
							level = 1 + Integer.parseInt(bytes.get(1),16); // Set the next message to the size of the current.
						}
						if(bytes.size() > 3 && bytes.get(2).equals("FC")) { // Command was successful.
							tstc.add(bytes.get(3)); // Add to the output.
						} else {
							query = false;
						}
					}

					for(String tst : tstc) {
						if(!codes.contains(tst)) {
							codes.add(tst);						
							statuses.add("");
							StringOverrides overrides = (StringOverrides)this.store.dataMap.get("DTC_KEY");
							String desc = ObdUtils.getDtcDescription(tst);
							// An override table, when present, replaces the generic description
							// from ObdUtils.
							if(overrides != null) desc = overrides.resolveOverride(tst);

							descriptions.add(desc);
						}
					}
					ret = true;
				}
				ObdUtils.sleepMillis(1000 * 5);
				break;
			}
		case "H99-BIT" :
			{
				ret = readBitEncodedDtcs(this.store,false,null);

				if(!ret) {
					String callups2[] = splitCallups(this.store);
					for(String c : callups2) {						
						ret = readBitEncodedDtcs(this.store,true,c);						
						if(ret) break;
					}
				}
				break;
			}
		default :
			{
				ret = false;
				break;
			}
			
		} // Switch END		

		// These assignments make the store refer to this reader's own list objects.
		this.store.codes = this.codes;
		this.store.statuses = this.statuses;
		this.store.descriptions = this.descriptions;

		ObdUtils.sleepMillis(150);
		return ret;
	}

	/**
	 * Needs a readoutCmd of at least four characters without "XX". Returns true only if the shared
	 * codes list is non-empty, which also counts codes added earlier by this reader.
	 */
	public final boolean readReadoutDtcs(EnhancedData store) {

		String ro  = (String) store.extraData.get("readoutCmd");
		if (ro != null && ro.length() >= 4)
		{
			if(ro.contains("XX"))
			{
				return false;
			}
			String dt = queryCommand(ro);
			if (!dt.contains("NO DATA"))
			{
				ArrayList<String> tstc = tokenize(dt);
				String dtc = "";
				if (tstc.size() != 0) // We made it this far, lets read up the error codes.
				{
					// Data starts after the echoed command: "050806" has 6 / 2 - 1 = 3, so pairs
					// begin at token 3. Token 1 is a length that bounds the loop, e.g. 0x0A stops
					// pairs once j + 1 reaches 10.
					int i = ro.length() / 2 - 1;
					StringOverrides tblx = (StringOverrides)this.store.dataMap.get("DTC_KEY"); // Load the dtc lookup table for description.
					int dtcSize = Integer.parseInt(tstc.get(1),16);
					for(int j = i; (j + 1) < Math.min(dtcSize,tstc.size()); j += 2) {
						dtc = String.format(Locale.US,"%s-%s",tstc.get(j),tstc.get(j + 1)); // This gives us a standard honda style dtc reply.
						if(!dtc.equals("00-00")) {
							// When the exact "AA-BB" key returns one of the two placeholder texts,
							// a wildcard key is tried instead, e.g. "12-34" falls back to "12-3X".
							String alt = dtc.substring(0,dtc.length() - 1) + "X"; // Drop last digit.
							String out = tblx.resolveOverride(dtc);
							if(out.equals("No description available") || out.equals("Check report for description.")) {
								out = tblx.resolveOverride(alt);							
							}
							if(!this.codes.contains(dtc)) {
								this.codes.add(dtc);
								this.statuses.add("");
								this.descriptions.add(out);
							}
						}
					}
				}
				else
				{
					LogUtil.logInfo("No response found after cleaning bytes");
				}
			}
			// This extra SRS decoding runs even when the readout returned NO DATA. The model year
			// from VinDecoder picks a rule table, and years before 2003 get none, so the two extra
			// queries are skipped.
			if (store.requestId.equals("60") && ro.equals("050806"))
			{
				int year = VinDecoder.getModelYear(((ObdAdapter)LogUtil.getActiveSession()).lastResponse);

				ArrayList<BitMaskRule> rules = null;
				if ((2003 <= year) && (year <= 2005))
				{
					rules = new ArrayList<BitMaskRule>();
					rules.add(new BitMaskRule(1, 0x6F, 0x60, "E1-11"));
					rules.add(new BitMaskRule(1, 0xAF, 0xA0, "F1-11"));
					rules.add(new BitMaskRule(2, 0x6F, 0x60, "E2-11"));
					rules.add(new BitMaskRule(2, 0xAF, 0xA0, "F2-11"));
					rules.add(new BitMaskRule(3, 0x6F, 0x60, "E3-11"));
					rules.add(new BitMaskRule(3, 0xAF, 0xA0, "F3-11"));
					rules.add(new BitMaskRule(4, 0x6F, 0x60, "E4-11"));
					rules.add(new BitMaskRule(4, 0xAF, 0xA0, "F4-11"));
					rules.add(new BitMaskRule(5, 0xA0, 0xA0, "F5-11"));
					rules.add(new BitMaskRule(6, 0xA0, 0xA0, "F6-11"));
					rules.add(new BitMaskRule(8, 0xAF, 0xA0, "F8-11"));
				}
				else if ((2006 <= year) && (year <= 2010))
				{
					rules = new ArrayList<BitMaskRule>();
					rules.add(new BitMaskRule(1, 0x60,0x60, "E1-11"));
					rules.add(new BitMaskRule(1, 0xA0, 0xA0, "F1-11"));
					rules.add(new BitMaskRule(2, 0x60, 0x60, "E2-11"));
					rules.add(new BitMaskRule(2, 0xA0, 0xA0, "F2-11"));
					rules.add(new BitMaskRule(3, 0x60, 0x60, "E3-11"));
					rules.add(new BitMaskRule(3, 0xA0, 0xA0, "F3-11"));
					rules.add(new BitMaskRule(4, 0x60, 0x60, "E4-11"));
					rules.add(new BitMaskRule(4, 0xA0, 0xA0, "F4-11"));
					rules.add(new BitMaskRule(5, 0x60, 0x60, "E5-11"));
					rules.add(new BitMaskRule(5, 0xA0, 0xA0, "F5-11"));
					rules.add(new BitMaskRule(6, 0xA0, 0xA0, "F6-11"));
					rules.add(new BitMaskRule(7, 0x60, 0x60, "E7-11"));
					rules.add(new BitMaskRule(8, 0xA0, 0xA0, "F8-11"));
					rules.add(new BitMaskRule(9, 0x60, 0x60, "E9-11"));
				}
				else if ( year >= 2011)
				{
					rules = new ArrayList<BitMaskRule>();
					rules.add(new BitMaskRule(0, 0x60, 0x60, "E1-11"));
					rules.add(new BitMaskRule(0, 0xA0, 0xA0, "F1-11"));
					
					rules.add(new BitMaskRule(3, 0x60, 0x60, "E2-11"));
					rules.add(new BitMaskRule(3, 0xA0, 0xA0, "F2-11"));
					
					rules.add(new BitMaskRule(10, 0x60, 0x60, "E4-11"));
					rules.add(new BitMaskRule(10, 0x60, 0x60, "E5-11"));
					rules.add(new BitMaskRule(10, 0xA0, 0xA0, "F3-11"));
					
					rules.add(new BitMaskRule(11, 0x80, 0x80, "F5-11"));
					rules.add(new BitMaskRule(11, 0x08, 0x08, "F5-11"));
					rules.add(new BitMaskRule(11, 0x08, 0x08, "F6-11"));
					
					rules.add(new BitMaskRule(13, 0x60, 0x60, "E3-11"));
					rules.add(new BitMaskRule(13, 0x60, 0x60, "E5-11"));
					rules.add(new BitMaskRule(13, 0xA0, 0xA0, "F4-11"));
					
					rules.add(new BitMaskRule(14, 0x80, 0x80, "F5-11"));
					rules.add(new BitMaskRule(14, 0x08, 0x08, "F5-11"));
					rules.add(new BitMaskRule(14, 0x08, 0x08, "F6-11"));
				}
				if (rules != null) {
					
					String res0A = queryCommand("05 80 0A");
					if(!ObdUtils.containsNoData(res0A)) {
						ArrayList<String> bytes = new ArrayList<String>(Arrays.asList(ObdUtils.tokenizeResponse(res0A)));
						List<String> data = bytes.subList(2,bytes.size() - 1);
						// After dropping the first two tokens and the last one, the data index
						// equals the rule group. A rule matches when (mask & byte) == expected.
						// For example, (1, 0x6F, 0x60) matches 0x60 and 0x70 (bit 4 is outside the
						// mask) but not 0x65.
						for (int index = 0; index < data.size(); index++)
						{										
							int b1 = Integer.parseInt(data.get(index),16);
							// Rules whose group matches this byte position.
							ArrayList<BitMaskRule> groupRules = new ArrayList<BitMaskRule>();
							for (BitMaskRule rule : rules)
							{
								if (rule.group == index)
								{
									groupRules.add(rule);
								}
							}
							for (BitMaskRule rule : groupRules)
							{
								if ((rule.mask & b1) == rule.expected && !codes.contains(rule.code))
								{
									codes.add(rule.code);
									statuses.add("");
									descriptions.add((String)getSrsCodeDescriptions().get(rule.code));
								}
							}
						}
						
					}
					
					// The second reply covers groups 10 and up, so for 2011 and later the rules
					// for groups 10, 11, 13 and 14 are checked against data indexes 0, 1, 3 and 4.
					String res90 = queryCommand("05 90 05");
					if(!ObdUtils.containsNoData(res90)) {
						ArrayList<String> bytes = new ArrayList<String>(Arrays.asList(ObdUtils.tokenizeResponse(res90)));
						List<String> data = bytes.subList(2,bytes.size() - 1);
						for (int index = 0; index < data.size(); index++) {										
							int b1 = Integer.parseInt(data.get(index),16);
							// Bytes of this response map to groups starting at 10.
							int group = index + 10;
							ArrayList<BitMaskRule> groupRules = new ArrayList<BitMaskRule>();
							for (BitMaskRule rule : rules)
							{
								if (rule.group == group)
								{
									groupRules.add(rule);
								}
							}
							for (BitMaskRule rule : groupRules)
							{
								if ((rule.mask & b1) == rule.expected && !codes.contains(rule.code))
								{
									codes.add(rule.code);
									statuses.add("");
									descriptions.add((String)getSrsCodeDescriptions().get(rule.code));
								}
							}
						}
					}
				}
			}
			return codes.size() > 0;
		}
		// No usable readoutCmd, so nothing is sent.
		return false;
	}

	/**
	 * Always calls initSession with callup selection on; useCallup here only chooses decimal or
	 * hex formatting of two-byte codes. Returns true once the session is set up, even if no codes
	 * are found, so callers stop at the first working callup.
	 */
	public final boolean readAddressDtcs(EnhancedData store, boolean useCallup,String callup) {
		boolean ret = initSession(store,true,callup);
		if(!ret) return ret;

		ArrayList<String> dtcCodes = new ArrayList<String>();
		ArrayList<String> responses = new ArrayList<String>();
		int headerSize;
		boolean swapBytes;

		if( !store.acronym.equals("ads") && !store.acronym.startsWith("opds")) {
			// Each range is read with "05", the start and the length, e.g. {0x10, 16} sends
			// "051010". Only non-empty replies are kept.
			ArrayList<Integer[]> ranges = parseAddressRanges((String)store.extraData.get("Addresses")); // Give us the addresses we are going to try.
			for(Integer[] range : ranges) {
				String rawdata = queryCommand(String.format(Locale.US,"05%02X%02X",range[0],range[1]));
				rawdata = rawdata.replace("\r","").replace(">","").replace("NO DATA","").trim();
				if(!rawdata.isEmpty()) {
					responses.add(rawdata);
				}
			}
			headerSize = 2;
			swapBytes = false;
		} else {
			// ads and opds modules use the readoutCmd reply with a three-byte header, and only ads
			// stores each code's bytes in reverse order.
			swapBytes = store.acronym.equals("ads");
			String ro = (String)store.extraData.get("readoutCmd");
			if(ro != null && ro.contains("XX")) ro = null;
			if(ro != null) {
				String dt = queryCommand(ro);
				dt = dt.replace(">","").replace("\r","").replace("NO DATA","");
				dt = dt.trim();
				if(!dt.isEmpty()) {
					responses.add(dt);
				}
			}
			headerSize = 3;
		}

		for(String response : responses) {
			ArrayList<String> tstc = tokenize(response);
			// Keeps only the number of tokens given in byte 1, so trailing bytes beyond that
			// length are ignored; a truncated reply keeps the tokens it has.
			tstc = new ArrayList<String>(tstc.subList(0,Math.min(Integer.parseInt(tstc.get(1),16),tstc.size())));

			String dtcSize = (String)store.extraData.get("DtcSize");
			// With DtcSize "2", pairs start after the header. Tokens "12", "34" give "18-52" with
			// callups or "1234" without, and ads reads them swapped as "3412".
			if(dtcSize != null && dtcSize.equals("2")) {
				// Each dtc is made of two bytes.
				ArrayList<String> tmp = new ArrayList<String>();
				for(int i = headerSize; (i + 1) < tstc.size(); i += 2) {

					String dfString = "%s%s";
					if(useCallup) {
						dfString = "%02d-%02d";
					}
					int first = swapBytes ? (i + 1) : i;
					int second = swapBytes ? i : (i + 1);
					if (tstc.get(first).equals("00") && tstc.get(second).equals("00")) {
						continue; // Skip empty 00 00 pairs.
					}
					String dtc;
					if(useCallup) {
						dtc = String.format(Locale.US,dfString,Integer.parseInt(tstc.get(first),16),Integer.parseInt(tstc.get(second),16));
					} else {
						dtc = String.format(Locale.US,dfString,tstc.get(first),tstc.get(second));
					}
					tmp.add(dtc);
				}
				tstc = tmp;
			} else {
				// In single-byte mode, each byte between the header and the final token is one
				// code.
				for(int j = 0; j < headerSize; ++j) {
					if(!tstc.isEmpty()) {
						tstc.remove(0); // Clean off headers.
					}
				}
				if(!tstc.isEmpty()) {
					tstc.remove(tstc.size() - 1); // Drop the trailing byte.
				}
			}
			for(String dtc : tstc) {
				if(!dtc.equals("00")) {
					dtcCodes.add(dtc);
				}
			}
		}

		// Skips every zero form produced by the three formats. If no "DTC_KEY" table exists,
		// descriptions are left empty.
		StringOverrides overrides = (StringOverrides)store.dataMap.get("DTC_KEY"); // Grab dtc/description lookup table.
		for(String dtc : dtcCodes) {
			if(!dtc.isEmpty() && !dtc.equals("00") && !dtc.equals("0000") && !dtc.equals("00-00")) {
				if(!codes.contains(dtc)) {
					codes.add(dtc);
					if(overrides != null) {
						descriptions.add(overrides.resolveOverride(dtc));
					} else {
						descriptions.add("");
					}
					statuses.add("");
				}
			}
		}
		return true;
	}

	/**
	 * Reads modules whose replies are bit fields: each set bit maps to a ResponseTable entry keyed
	 * by bit index and address. Needs an "Addresses" list; returns true if any range answered
	 * without NO DATA.
	 */
	public final boolean readBitEncodedDtcs(EnhancedData store, boolean useCallup, String callup) {
		boolean ret = initSession(store,useCallup,callup);
		if (!ret) 
		{
			return ret;
		}

		String rng = (String)store.extraData.get("Addresses");
		if(rng == null) {
			rng = "";
		}
		if (!rng.isEmpty()) 
		{
			ArrayList<Integer[]> ranges = parseAddressRanges(rng); // Get the address ranges.
			String rCMD = "";
			// The command comes from readoutCmd in bit-encoded mode, or from a readoutCmd without
			// "XX" on other types, or else from the "05" + start + length template.
			if (isBitEncodedMode())
			{
				rCMD = (String)this.store.extraData.get("readoutCmd");
			}
			else if (this.store.extraData.containsKey("readoutCmd") && this.store.extraData.get("type") != null &&
					!((String)this.store.extraData.get("type")).equals("H99B-BIT") && !((String)this.store.extraData.get("readoutCmd")).contains("XX"))
			{
				rCMD = (String)this.store.extraData.get("readoutCmd");
			}
			else
			{
				rCMD = "05%02X%02X";
			}
			// Template used to build the command for each address range.
			String rCMDFormat;
			// A fixed command with no % placeholders gets an empty template, so the same command
			// is sent for every range.
			if (!rCMD.contains("%") && !isBitEncodedMode())
			{
				rCMDFormat = "";
			}
			else
			{
				rCMDFormat = rCMD;
			}
			if (isBitEncodedMode())
			{
				// In bit-encoded mode the 10-character readoutCmd loses its first two characters
				// and "XXZZ" becomes start and length, producing an 8-character command. Except
				// for IMA, the length sent is one less, so range "10-1F" sends 0x0F.
				rCMDFormat = rCMDFormat.substring(2).replace("XXZZ", "%02X%02X");
			}
			boolean read = false;
			for (Integer[] range : ranges) {
				int sAddress = range[0];
				int len = range[1];

				if (rCMDFormat.contains("%02X")) {
					if (isBitEncodedMode() && !store.acronym.equals("IMA")) {
						rCMD = String.format(Locale.US, rCMDFormat, sAddress, len - 1);
					} else {
						rCMD = String.format(Locale.US, rCMDFormat, sAddress, len);
					}
				}

				// Bytes in front of the data: the echoed command length minus one.
				int byteSkip = (rCMD.length() / 2) - 1;
				String rawData = queryCommand(rCMD);
				if (!rawData.contains("NO DATA")) {
					ArrayList<String> tstc = tokenize(rawData.replace("\r","").replace(">","").replace("NO DATA",""));

					ResponseTable codesInfo = (ResponseTable)store.dataMap.get("dtcBitKey");
					if (codesInfo == null) {
						LogUtil.logError("No Bit encdoed info for " + store.toString());
						// Returns at once without trying later ranges; codes already added remain
						// in the lists.
						return false;
					}
					// Maps each data token to its address: with start 0x10 and byteSkip 2, token 2
					// is address 0x10 and token 3 is 0x11. A byte of 0x81 sets bits 0 and 7, and
					// each set bit looks up entry (bit, address).
					for (int i = byteSkip; i < Math.min(tstc.size(),len + byteSkip); ++i) {
						int lref = sAddress - byteSkip + i; // Convert our local ref to a hex table value.
						int b = Integer.parseInt(tstc.get(i), 16);
						for (int j = 0; j < 8; ++j) {
							if ((b >> j & 0x1) == 1) {
								BitInfo ci = codesInfo.getEntry(j, lref);
								if (!ci.code.isEmpty() && !codes.contains(ci.code)) 
								{
									codes.add(ci.code);
									// Description falls back from the entry's text, to its
									// default, to the generic ObdUtils lookup.
									String desc = ci.description.isEmpty() ? ci.defaultDescription : ci.description;
									if (desc.isEmpty())
									{
										desc = ObdUtils.getDtcDescription(ci.code); 
									}
									descriptions.add(desc);
									statuses.add("");
								}
							}
						}
					}
					read = true;
				}
			}
			return read;
		}
		return false;
	}

	/**
	 * True only for type H99B-BIT with a readoutCmd exactly 10 characters long.
	 */
	public final boolean isBitEncodedMode() {
		return (this.store.extraData.get("type") != null && ((String)this.store.extraData.get("type")).equals("H99B-BIT") && ((String)this.store.extraData.get("readoutCmd")).length() == 10);
	}

	/**
	 * Pages with "0573" plus the level, starting at 1. Token 4 equal to "01" asks for the next
	 * page, and the level check caps the queries at levels 01 to 0E. NO DATA returns false even
	 * after earlier pages added codes, while a reply of five tokens or fewer ends the read
	 * successfully.
	 */
	public final boolean readDtcPairs(EnhancedData store, boolean useCallup, String callup) {
		boolean ret = initSession(store,useCallup,callup);
		if(!ret) return false;

		/* Query using 0573XX until no data is returned or the level limit is reached. */
		ret = false;
		boolean query = true;
		int level = 1;
		while(query) {
			String dtcCodes = queryCommand(String.format(Locale.US,"0573%02X",level));
			if(dtcCodes.contains("NO DATA")) { query = false; ret = false; break; }
			ArrayList<String> tstc = tokenize(dtcCodes);
			if(tstc.size() > 5) {
				int responseSize = Integer.parseInt(tstc.get(1),16);
				if(tstc.get(4).equals("01") && (++level) < 15) { query = true; } else { query = false; }
				List low = tstc.subList(5,tstc.size() - 1);
				// Pairs come from token 5 up to the second-last token, bounded by the length byte
				// minus 6. For example, a length of 0x0A allows pairs at data offsets 0-1 and 2-3.
				for(int i = 0; (i + 1) < Math.min(low.size(),responseSize - 6); i += 2) {
					int b1 = Integer.parseInt((String)low.get(i),16);
					int b2 = Integer.parseInt((String)low.get(i + 1),16);

					if((b1 == 0) && (b2 == 0)) continue;

					// Bytes 0x12 and 0x34 become "18-52", while EPS73 keeps hex and gives "12-34".
					String dtc = String.format(Locale.US,"%02d-%02d",b1,b2);

					if (store.acronym.equals("EPS73")) {
						dtc = String.format(Locale.US,"%s-%s",low.get(i),low.get(i + 1));
					}

					StringOverrides overrides = (StringOverrides)store.dataMap.get("DTC_KEY");

					if(!this.codes.contains(dtc)) {
						// The description is resolved with the original key before overridesByKey
						// may swap the code text for its mapped value.
						String description = overrides.resolveOverride(dtc);

						String tst = (String)overrides.overridesByKey.get(dtc);
						if(tst != null) dtc = tst; 

						this.codes.add(dtc);
						this.statuses.add("");
						this.descriptions.add(description);
					}
				}
				ret = true;
			} else { query = false; ret = true; break; }
		}
		return ret;
	}

	/**
	 * Splits the comma-separated callup list; a missing callup yields one empty string, which
	 * initSession then ignores.
	 */
	public static String[] splitCallups(EnhancedData store) {
		String callup = (String)store.extraData.get("callup");
		if(callup == null) callup = "";
		return callup.split(",");
	}

	/**
	 * While handshakeDone is false, every call repeats the handshake ("LMSHFE", then "LMIF4"), and
	 * both must be OK. This method never sets the flag.
	 */
	public static boolean initSession(EnhancedData store, boolean useCallup, String callupId) {
		boolean ret = true;
		if( handshakeDone == false )
		{
			String hndshck = "LMSHFE";
			ret = ((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(hndshck);
			ret &= ((ObdAdapter)LogUtil.getActiveSession()).isOkResponse("LMIF4");
			ObdUtils.sleepMillis(50);

			// Select the callup before setting the header.
			if(useCallup && callupId != null && callupId.length() == 2) {
				((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(String.format(Locale.US,"04%s",callupId));
			}
		}
		// Set the header for the module we want to talk to.
		ret = ((ObdAdapter)LogUtil.getActiveSession()).isOkResponse(String.format(Locale.US,"%s%s",AdapterCommands.getHeaderSetCommand(),store.requestId)) & ret;

		// The header command is sent on every call, and its reply combined with the handshake
		// result decides the outcome.
		return ret;
	}
}
