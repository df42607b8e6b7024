/*
 * Streams an XML document with an XmlPullParser and turns each accepted module element into an
 * EnhancedData; parseModules returns them in document order. The constructor fixes the make, bus
 * protocol, vehicle code and address mode. parseModules then walks the events once, using the in*
 * fields as nesting state that decides which module elements count. BMW modules count only inside
 * a chassis whose vins contain the vehicle code, and VOLKSWAGEN modules only inside a matching pdx
 * or after pdxs, with repeated id combinations dropped. Address/bit and tc elements read inside a
 * kept module are collected into a ResponseTable and a StringOverrides and attached to that module
 * when it closes. The input is consumed by one call, so a second call finds END_DOCUMENT and
 * returns an empty list.
 */
package com.sybedor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ModuleXmlParser extends LogUtil {
    /**
     * True between the start and end of a BMW chassis element whose vins attribute contains
     * vehicleCode; BMW modules are accepted only while it is set.
     */
    public boolean inMatchingChassis;
    /**
     * True inside the VOLKSWAGEN pdx element matched by vins; it is cleared, together with
     * chassisCode, when that pdx closes.
     */
    public boolean inVagEntry;
    /**
     * Set when a pdxs element closes and never cleared, so every VOLKSWAGEN module read afterwards
     * is treated as global and gets the VAGglob prefix.
     */
    public boolean inPdxs;
    /**
     * After pdxs, marks that modules lie in a can section: it is set by a can start tag, or at the
     * pdxs close on CAN, and cleared by a can end tag.
     */
    public boolean inCan;
    public String vehicleCode;
    /**
     * Copied into each accepted module's attribute map as CHASSIS while non-empty; emptied when
     * the matching chassis or pdx closes.
     */
    public String chassisCode;
    /**
     * Raw mode value from the constructor: on CAN and CAN_B, 7 and 9 keep only modules that have a
     * bus29bit attribute, and any other value keeps only modules without it.
     */
    public int addressState;
    public final Manufacturer make;
    public final ObdProtocolType busProtocol;
    public XmlPullParser parser;

    /**
     * vehicleCode is kept only for BMW and VOLKSWAGEN, the makes whose matching uses it, and stays
     * empty for others. A failure while setting up the parser is only logged, not rethrown.
     */
    public ModuleXmlParser(ByteArrayInputStream in, ObdProtocolType busType, String vcode, Manufacturer carMake, int addressesAllOrLess) {
        this.inVagEntry = false;
        this.inPdxs = false;
        this.inCan = false;
        this.vehicleCode = "";
        this.chassisCode = "";
        this.addressState = 0;
        if (carMake.equals(Manufacturer.BMW) || carMake.equals(Manufacturer.VOLKSWAGEN)) {
            this.vehicleCode = vcode;
        }
        this.make = carMake;
        this.addressState = addressesAllOrLess;
        this.busProtocol = busType;
        try {
            this.parser = XmlPullParserFactory.newInstance().newPullParser();
            this.parser.setInput(in, null);
        } catch (XmlPullParserException e) {
            ResponseMarker reporter = ReporterHolder.getInstance();
            ((LogDelegate) reporter).logMessage(e.getMessage());
        }
    }

    /**
     * Locals carry state between events: module is the last accepted module (null while a rejected
     * one is open), addresses and dtcCodes collect its bit table and trouble codes, and
     * addressMatch and modelMatch decide which bit elements count. Each break inside case 2 or 3
     * ends handling of the current tag only; the loop still advances with next().
     */
    public final ArrayList parseModules() throws IOException, XmlPullParserException {
        ArrayList modules = new ArrayList();
        if (this.make == Manufacturer.BMW) {
            LogUtil.logInfo("Chassis vin code: " + this.vehicleCode);
        }
        int eventType = this.parser.getEventType();
        if (this.make.equals(Manufacturer.SUBARU)) {
            ArrayList<String> acceptedModels = new ArrayList();
        }
        // Starts true, so a bit seen before any address element reaches the bit branch and only
        // logs an error, because addresses is still null.
        boolean addressMatch = true;
        // Cleared by a model element whose values miss this VIN, and restored when that model
        // closes.
        boolean modelMatch = true;
        ResponseTable addresses = null;
        EnhancedData module = null;
        StringOverrides dtcCodes = null;
        int lastAddress = 0;
        String addressStatus = null;
        ArrayList sigs = null;
        String troubleDesc = null;
        String troubleCode = null;
        boolean inTroubleCodes = false;
        // XmlPullParser event types: the loop runs until END_DOCUMENT (1); case 0 is
        // START_DOCUMENT, case 2 START_TAG and case 3 END_TAG.
        while (eventType != 1) {
            switch (eventType) {
                case 0:
                    LogUtil.logInfo("Starting to parse modules");
                    break;
                case 2:
                    String eventNode = this.parser.getName();
                    // The chassis code is taken from every chassis start visited outside a match,
                    // but only a vins attribute containing vehicleCode opens the match; this is a
                    // substring test on the whole attribute.
                    if (this.make == Manufacturer.BMW && !this.inMatchingChassis && eventNode.equalsIgnoreCase("chassis")) {
                        String vins = this.parser.getAttributeValue(null, "vins");
                        this.chassisCode = this.parser.getAttributeValue(null, "code");
                        if (vins.contains(this.vehicleCode)) {
                            LogUtil.logInfo("BMW found matching chassis:" + this.vehicleCode);
                            this.inMatchingChassis = true;
                        }
                    }
                    if (this.make == Manufacturer.VOLKSWAGEN) {
                        // A pdx opens the VAG entry when its vins attribute contains vehicleCode,
                        // and its name becomes the chassis code.
                        if (!this.inVagEntry && eventNode.equalsIgnoreCase("pdx")
                                && this.parser.getAttributeValue(null, "vins").contains(this.vehicleCode)) {
                            this.chassisCode = this.parser.getAttributeValue(null, "name");
                            this.inVagEntry = true;
                            LogUtil.logInfo("VAG entry found for vehicle code: " + this.chassisCode + " -> " + this.vehicleCode);
                        }
                        if (this.inPdxs && eventNode.equalsIgnoreCase("can")) {
                            this.inCan = true;
                        }
                    }
                    if (eventNode.equalsIgnoreCase("module")) {
                        // Set again only if this module is kept, so a skipped one gets no tables.
                        module = null;
                        String acc = this.parser.getAttributeValue(null, "Acronym");
                        String desc = this.parser.getAttributeValue(null, "Description");
                        String reqid = this.parser.getAttributeValue(null, "Request_ID");
                        String resid = this.parser.getAttributeValue(null, "Response_ID");
                        String defaultEmissionModule = this.parser.getAttributeValue(null, "Common");
                        String idType = this.parser.getAttributeValue(null, "bus29bit");
                        String diagh = this.parser.getAttributeValue(null, "isDIAGH");
                        String extCAN = this.parser.getAttributeValue(null, "isExtCAN");
                        String signature = "";
                        String type = this.parser.getAttributeValue(null, "type");
                        String baud = this.parser.getAttributeValue(null, "baud_hex");
                        String pins = this.parser.getAttributeValue(null, "pins");
                        String category = this.parser.getAttributeValue(null, "Light");
                        String moduleCategory = this.parser.getAttributeValue(null, "ModuleCategory");
                        String hs2CAN = this.parser.getAttributeValue(null, "HS2CAN");
                        String vagBus = this.parser.getAttributeValue(null, "HS4CAN");
                        HashMap<String, String> attributeMap = new HashMap();
                        // A missing Common attribute counts as a non-emission module; the later
                        // contains("1") test turns "1" into true and "0" into false.
                        if (defaultEmissionModule == null) {
                            defaultEmissionModule = "0";
                        }
                        // Outside a matching chassis a BMW module is rejected; otherwise its
                        // acronym is prefixed, so acronym DME with vehicle code E90 becomes
                        // BMWE90DME.
                        if (this.make == Manufacturer.BMW) {
                            if (!this.inMatchingChassis) {
                                break;
                            }
                            acc = "BMW" + this.vehicleCode + acc;
                        }
                        // On CAN buses the bus29bit attribute splits the list: with addressState 7
                        // or 9 only modules that have it are kept, and it is copied to the map;
                        // with any other value such modules are rejected.
                        if (this.busProtocol == ObdProtocolType.CAN || this.busProtocol == ObdProtocolType.CAN_B) {
                            if (this.addressState != 7 && this.addressState != 9) {
                                if (idType != null) {
                                    break;
                                }
                            } else {
                                if (idType == null) {
                                    break;
                                }
                                attributeMap.put("bus29bit", idType);
                            }
                        }
                        // VOLKSWAGEN modules count only inside the matching pdx or after pdxs;
                        // VAGglob marks the global list, and VAG plus the vehicle code marks the
                        // vehicle-specific list.
                        if (this.make == Manufacturer.VOLKSWAGEN) {
                            if (!this.inVagEntry && !this.inPdxs) {
                                break;
                            }
                            if (this.inPdxs) {
                                acc = "VAGglob" + acc;
                            } else {
                                acc = "VAG" + this.vehicleCode + acc;
                            }
                            // On ISO, modules in a can section are rejected, KReqID and KResID
                            // replace the Request_ID and Response_ID values, and a module without
                            // CallUp is rejected.
                            if (this.busProtocol == ObdProtocolType.ISO) {
                                if (this.inCan) {
                                    break;
                                }
                                reqid = this.parser.getAttributeValue(null, "KReqID");
                                resid = this.parser.getAttributeValue(null, "KResID");
                                String callup = this.parser.getAttributeValue(null, "CallUp");
                                if (callup == null) {
                                    break;
                                }
                                attributeMap.put("CallUp", callup);
                                // The signature used for duplicate detection: ids 7E0 and 7E8 with
                                // CallUp 01 give "7E07E801".
                                signature = reqid + resid + callup;
                            }
                            // CAN and CAN_B modules take their ids from UDSReqId/UDSResId plus TP2. After
                            // pdxs, they count only while inCan is set.
                            if (this.busProtocol == ObdProtocolType.CAN || this.busProtocol == ObdProtocolType.CAN_B) {
                                if (this.inPdxs && !this.inCan) {
                                    break;
                                }
                                reqid = this.parser.getAttributeValue(null, "UDSReqId");
                                resid = this.parser.getAttributeValue(null, "UDSResId");
                                // TP2 may be absent; a null value is then stored, and string
                                // concatenation puts "null" into the signature.
                                String tp2 = this.parser.getAttributeValue(null, "TP2");
                                attributeMap.put("TP2", tp2);
                                signature = reqid + resid + tp2;
                            }
                            // Skip modules whose id combination was already added
                            if (sigs == null) {
                                sigs = new ArrayList();
                                sigs.add(signature);
                            } else if (sigs.contains(signature)) {
                                break;
                            } else {
                                sigs.add(signature);
                            }
                        }
                        if (extCAN != null) {
                            attributeMap.put("isExtCAN", extCAN);
                        }
                        if (diagh != null) {
                            attributeMap.put("isDIAGH", diagh);
                        }
                        if (type != null) {
                            // Derived flag: "true" only when type is KWP4800, and "false" for any
                            // other type that is present.
                            attributeMap.put("IS_4800", Boolean.toString(type.equals("KWP4800")));
                        }
                        if (baud != null) {
                            attributeMap.put("baud_hex", baud);
                        }
                        if (pins != null) {
                            attributeMap.put("pins", pins);
                        }
                        if (hs2CAN != null) {
                            attributeMap.put("HS2CAN", hs2CAN);
                        }
                        if (vagBus != null) {
                            attributeMap.put("HS4CAN", vagBus);
                        }
                        if (!this.chassisCode.isEmpty()) {
                            attributeMap.put("CHASSIS", this.chassisCode);
                        }
                        // The module is built before the loop below copies the remaining
                        // attributes into the same attributeMap.
                        module = new EnhancedData(acc, category, moduleCategory, desc, reqid, resid, this.busProtocol, defaultEmissionModule.contains("1"), attributeMap, 1);
                        LogUtil.logInfo(String.format(Locale.US, "Added acc:%s desc: %s reqID: %s resID: %s on %s Light: %s category: %s", new Object[]{acc, desc, reqid, resid, this.busProtocol.name(), category, moduleCategory}));
                        // Attributes already passed to the constructor are excluded; every other
                        // attribute, including type and bus29bit, is put under its own name and
                        // overwrites any value stored under that name above.
                        List<String> ignoredAttr = Arrays.asList(new String[]{"Acronym", "Description", "Request_ID", "Response_ID", "Common", "Light"});
                        for (int i = 0; i < this.parser.getAttributeCount(); i++) {
                            if (!ignoredAttr.contains(this.parser.getAttributeName(i))) {
                                attributeMap.put(this.parser.getAttributeName(i), this.parser.getAttributeValue(i));
                            }
                        }
                        modules.add(module);
                    } else if (this.parser.getName().equalsIgnoreCase("address")) {
                        // The byte attribute is hex, so "1A" gives 26; a missing or non-hex value
                        // throws NumberFormatException out of parseModules.
                        lastAddress = Integer.parseInt(this.parser.getAttributeValue(null, "byte"), 16);
                        addressStatus = this.parser.getAttributeValue(null, "status");
                        // Each module gets one ResponseTable, created by its first address and
                        // reused by later ones until the module closes.
                        if (addresses == null) {
                            addresses = new ResponseTable();
                        }
                        addressMatch = true;
                    } else if (this.parser.getName().equalsIgnoreCase("bit") && addressMatch) {
                        // Subaru ignores model filtering; other makes take bits only while no
                        // enclosing model element has excluded this VIN.
                        if (modelMatch || this.make.equals(Manufacturer.SUBARU)) {
                            String desc3 = this.parser.getAttributeValue(null, "Description");
                            String acr = this.parser.getAttributeValue(null, "c");
                            String bitNum = this.parser.getAttributeValue(null, "bitNum");
                            String j2012 = this.parser.getAttributeValue(null, "j2012");
                            if (addresses != null) {
                                if (this.make.equals(Manufacturer.SUBARU)) {
                                    int bit = Integer.parseInt(bitNum, 16);
                                    if (j2012 == null) {
                                        j2012 = "";
                                    }
                                    BitInfo bitInfo = new BitInfo(acr, desc3, j2012);
                                    // Only Subaru keeps the enclosing address status on each bit.
                                    bitInfo.status = addressStatus;
                                    // The key is the absolute bit index: byte 0x02 with bitNum 5
                                    // gives 2*8+5 = 21.
                                    addresses.entries.put(Integer.valueOf((lastAddress * 8) + bit), bitInfo);
                                } else {
                                    int bit = Integer.parseInt(bitNum, 16);
                                    if (j2012 == null) {
                                        j2012 = "";
                                    }
                                    BitInfo bitInfo = new BitInfo(acr, desc3, j2012);
                                    bitInfo.status = "";
                                    addresses.entries.put(Integer.valueOf((lastAddress * 8) + bit), bitInfo);
                                }
                            } else {
                                LogUtil.logError("Error, BitEncodedAddress should not be null");
                            }
                        }
                    } else if (this.parser.getName().equalsIgnoreCase("tc")) {
                        // Each module gets one StringOverrides, filled by every tc element until
                        // the module closes.
                        if (dtcCodes == null) {
                            dtcCodes = new StringOverrides();
                        }
                        String codes = this.parser.getAttributeValue(null, "c");
                        String codeDesc = this.parser.getAttributeValue(null, "d");
                        String keys = this.parser.getAttributeValue(null, "j2012");
                        String vehicles = this.parser.getAttributeValue(null, "v");
                        if (vehicles != null) {
                            // Each comma-separated vehicle code in v maps to this trouble code, so
                            // v="A,B" adds entries for A and for B.
                            for (String vhCode : vehicles.split(",")) {
                                dtcCodes.cache.put(vhCode, codes);
                            }
                        }
                        dtcCodes.overrides.put(codes, codeDesc);
                        if (keys != null) {
                            dtcCodes.overridesByKey.put(codes, keys);
                        }
                    } else if (this.parser.getName().equalsIgnoreCase("model")) {
                        // The values attribute must be present; the VIN comes from
                        // VehicleScanner.vehicleInfo.
                        String[] models = this.parser.getAttributeValue(null, "values").split(",");
                        String vin = ((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getVin();
                        if (vin.length() == 17) {
                            // Takes characters 4 to 6 of a 17-character VIN, so ABCDEFGHJKLMNPRST
                            // gives DEF; a VIN of any other length fails the match.
                            String model = vin.substring(3, 6);
                            modelMatch = false;
                            for (String string : models) {
                                if (string.equals(model)) {
                                    modelMatch = true;
                                }
                            }
                        } else {
                            modelMatch = false;
                        }
                    }
                    if (this.make == Manufacturer.MERCEDES) {
                        // Mercedes stores each code and description as child c and d elements of
                        // tc, inside troublecodes.
                        if (this.parser.getName().equalsIgnoreCase("troublecodes")) {
                            inTroubleCodes = true;
                        } else if (inTroubleCodes) {
                            if (eventNode.equalsIgnoreCase("c")) {
                                // nextText reads the element text and leaves the parser on that
                                // element's end tag, so the next() call moves past it and case 3
                                // never sees the end of c or d.
                                troubleCode = this.parser.nextText();
                            }
                            if (eventNode.equalsIgnoreCase("d")) {
                                troubleDesc = this.parser.nextText();
                            }
                        }
                    }
                    break;
                case 3:
                    eventNode = this.parser.getName();
                    // Closing the matching chassis resets the BMW state; the break skips the other
                    // end-tag checks, which do not apply to chassis.
                    if (this.inMatchingChassis && eventNode.equalsIgnoreCase("chassis")) {
                        this.inMatchingChassis = false;
                        this.chassisCode = "";
                        break;
                    }
                    if (this.parser.getName().equalsIgnoreCase("module")) {
                        // The bit table and the trouble codes go to the module they were read in,
                        // and to no later one.
                        if (addresses != null && module != null) {
                            module.dataMap.put("dtcBitKey", addresses);
                        }
                        if ((dtcCodes != null) & (module != null)) {
                            module.dataMap.put("DTC_KEY", dtcCodes);
                        }
                        // These are reset even for a rejected module, so tables read inside it are
                        // discarded and the next module starts empty.
                        addresses = null;
                        dtcCodes = null;
                    } else if (this.parser.getName().equalsIgnoreCase("model")) {
                        // Leaving a model element lifts its restriction for later bits.
                        modelMatch = true;
                    } else if (this.parser.getName().equalsIgnoreCase("address")) {
                        // After an address closes, bits are ignored until the next address opens.
                        addressStatus = null;
                        addressMatch = false;
                    }
                    if (this.make == Manufacturer.MERCEDES) {
                        if (this.parser.getName().equalsIgnoreCase("troublecodes")) {
                            // Whichever of troublecodes or module closes first attaches dtcCodes;
                            // nulling it here keeps the later module close from attaching it
                            // again.
                            if ((dtcCodes != null) & (module != null)) {
                                module.dataMap.put("DTC_KEY", dtcCodes);
                                dtcCodes = null;
                            }
                            inTroubleCodes = false;
                        } else if (this.parser.getName().equalsIgnoreCase("tc")) {
                            // dtcCodes exists here because the tc start tag went through the
                            // generic tc branch above, which creates it; the code and description
                            // read from c and d are stored, then cleared for the next tc.
                            if ((dtcCodes != null) & (module != null)) {
                                if (dtcCodes == null) {
                                    dtcCodes = new StringOverrides();
                                }
                                dtcCodes.overrides.put(troubleCode, troubleDesc);
                            }
                            troubleDesc = null;
                            troubleCode = null;
                        }
                    }
                    if (this.make == Manufacturer.VOLKSWAGEN) {
                        // Closing pdxs switches to the global module list; on CAN, everything
                        // after it counts as a can section until a can element closes.
                        if (eventNode.equalsIgnoreCase("pdxs")) {
                            this.inPdxs = true;
                            if (this.busProtocol == ObdProtocolType.CAN) {
                                this.inCan = true;
                            }
                        }
                        // Only the end of the matched pdx clears the entry, because inVagEntry is
                        // set only by a match.
                        if (eventNode.equalsIgnoreCase("pdx") && this.inVagEntry) {
                            this.inVagEntry = false;
                            this.chassisCode = "";
                        }
                        if (eventNode.equalsIgnoreCase("can")) {
                            this.inCan = false;
                        }
                    }
                    break;
            }
            // Advances to the next event; text and other event types fall through the switch
            // unhandled.
            eventType = this.parser.next();
        }
        LogUtil.logInfo(String.format(Locale.US, "Found %d Modules", new Object[]{Integer.valueOf(modules.size())}));
        return modules;
    }
}
