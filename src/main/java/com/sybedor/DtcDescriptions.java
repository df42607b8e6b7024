/*
 * Turns diagnostic trouble codes into readable descriptions by parsing decrypted XML assets with a
 * pull parser and caching the resulting maps. definitionsByModule is the shared cache: the
 * constructor seeds it with the sae block, loadDefinitionsFor adds manufacturer blocks on demand,
 * and the VAG and chassis parsers merge per-category maps into it. lookupDescription is the main
 * path, and describeCurrentVehicle calls it once it has settled on a manufacturer key.
 * lookupDescription loads what the key needs, looks up the base code with an sae fallback, and may
 * append a fault-type description. getVagDescription and fetchDescription first call
 * loadDefinitionsFor and loadVagDefinitions, so the maps they read exist.
 */
package com.sybedor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DtcDescriptions extends LogUtil implements ConnectionEventMarker {
    public static DtcDescriptions instance;
    /**
     * Cache from a key to a map of definitions. Manufacturer names and "sae" map code to
     * description. Keys made by loadVagDefinitions and by the chassis branch of lookupDescription
     * hold per-category maps. Entries are added and never removed.
     */
    public final HashMap definitionsByModule;
    /**
     * Rebuilt by each loadVagDefinitions run for one module code. It maps a category key plus one
     * v-attribute entry to the c-tag text of that trouble code.
     */
    public HashMap vagDefinitions;
    /**
     * Also rebuilt on each module load; maps c-tag text from the global block to its description.
     */
    public HashMap vagGlobalDefinitions;
    /**
     * Fault-type block last parsed by lookupDescription; ftbKind records which block it is, so the
     * block is parsed again only when a different one is needed.
     */
    public HashMap ftbDefinitions;
    public String ftbKind = "";

    static {
        Pattern.compile("^[P,B,U,C][0-3]([A-F,0-9]){3}$");
    }

    public DtcDescriptions() {
        this.definitionsByModule = new HashMap<>();
        // Loaded eagerly because lookupDescription and fetchDescription read the sae map as a
        // fallback without loading it first.
        this.definitionsByModule.put("sae", loadDefinitions("sae"));
    }

    /**
     * Loads DTC description definitions from the troublecodes.xml asset.
     * Parses the XML file at runtime using the XmlPullParser API.
     *
     * @param manufacturer the name of the block to read from troublecodes.xml
     * @return a HashMap of DTC code to description strings
     */
    public static HashMap loadDefinitions(String manufacturer) {
        // Returned even when the asset is missing or parsing fails, so callers get an empty or
        // partial map instead of an exception. loadDefinitionsFor caches that result too.
        HashMap definitions = new HashMap<>();
        ByteArrayInputStream xml = null;
        try {
            xml = AssetDecryptor.readDecryptedAsset(VehicleScanner.context.getAssets().open("troublecodes.xml"));
        } catch (IOException ex) {
            LogUtil.logError("Cannot find asset troublecodes.xml");
            ex.printStackTrace();
        }

        // One manufacturer name is redirected to another block's tag before parsing, so both share
        // one set of definitions.
        String mfr = manufacturer;
        if (mfr.equals("NISSAN"))
            mfr = "Renault";

        if (xml != null) {
            try {
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = xmlPullParserFactory.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(xml, null);
                int eventType = parser.getEventType();
                boolean inManufacturerBlock = false;
                String description = null;
                String code = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            String startTag = parser.getName();
                            // Block tags are matched without regard to case, so an upper-case
                            // manufacturer key still finds its block.
                            if (startTag.equalsIgnoreCase(mfr))
                                inManufacturerBlock = true;
                            if (inManufacturerBlock) {
                                // nextText reads the element text and leaves the parser on that
                                // element's end tag. The loop's next() then steps past that end
                                // tag, so closing c and d tags never reach the END_TAG branch and
                                // cannot clear code or description before tc closes.
                                if (startTag.equalsIgnoreCase("c"))
                                    code = parser.nextText();
                                if (startTag.equalsIgnoreCase("d"))
                                    description = parser.nextText();
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            String endTag = parser.getName();
                            // An entry is stored only when a tc closes with both values set inside
                            // the block. A later duplicate code overwrites the earlier
                            // description.
                            if (endTag.equalsIgnoreCase("tc")) {
                                if (description != null && code != null)
                                    definitions.put(code, description);
                            }
                            // Every other end tag, including the tc end itself, clears the pending
                            // pair, so a tc missing its c or d cannot reuse the previous entry's
                            // values.
                            if (inManufacturerBlock && endTag.equalsIgnoreCase(mfr)) {
                                inManufacturerBlock = false;
                            } else {
                                description = null;
                                code = null;
                            }
                            break;
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException ex) {
                LogUtil.logError("Error creating XML Pull Parser");
                ex.printStackTrace();
            } catch (IOException ex) {
                LogUtil.logError("Error parsing xml");
                ex.printStackTrace();
            }
        }
        return definitions;
    }

    public final String getVagDescription(String code, String module) {
        // Loads the manufacturer-level map and then the module's maps. The four characters after
        // the three-character prefix pick the module, e.g. module "VAGAB12ENG" gives "AB12".
        loadDefinitionsFor("VOLKSWAGEN");
        String modCode = module.substring(3, 7);
        loadVagDefinitions(modCode);
        // vagDefinitions holds c-tag text rather than d-tag descriptions, so that text is what
        // comes back. Null is returned when neither the module key nor the global key exists.
        String description = (String) this.vagDefinitions.get(module + code);
        if (description == null) {
            description = (String) this.vagDefinitions.get("VAGglob" + code);
        }
        return description;
    }

    /**
     * Resolves a DTC description for the vehicle currently being scanned.
     * Looks up the manufacturer's definitions first, then falls back to SAE standard codes.
     *
     * @param code the DTC code string
     * @return the description of the code
     */
    public final String describeCurrentVehicle(String code) {
        String safeState;
        Manufacturer state = VehicleScanner.manufacturer;
        if (state != null) {
            safeState = state.toString();
        } else {
            safeState = null;
        }

        // An unset or empty manufacturer becomes UNKNOWN, so the VIN-based make is tried next.
        if (safeState == null || safeState.isEmpty()) {
            safeState = "UNKNOWN";
        }

        if (safeState.equals("UNKNOWN")) {
            // Reads the make from the last response held by the adapter behind vehicleInfo.
            safeState = VinDecoder.getMake(((VehicleInfoAdapter) VehicleScanner.vehicleInfo).source.adapter.lastResponse).toString();
        }

        String description = "";
        // Only a make that is still unknown, in any case, falls back to the sae block; any other
        // name is passed on as the manufacturer key.
        if (safeState.equalsIgnoreCase("UNKNOWN")) {
            description = lookupDescription(code, "sae");
        } else {
            description = lookupDescription(code, safeState);
        }
        return description;
    }

    /**
     * Loads definitions for a manufacturer, using the cache if already loaded.
     *
     * @param manufacturer the manufacturer code
     */
    public final void loadDefinitionsFor(String manufacturer) {
        // The key test means a block is parsed at most once per instance. An empty result from a
        // missing asset or an absent block is cached too and never retried.
        if (!this.definitionsByModule.containsKey(manufacturer)) {
            LogUtil.logInfo("LOADED DEFS FOR: " + manufacturer);
            this.definitionsByModule.put(manufacturer, loadDefinitions(manufacturer));
        }
    }

    /**
     * Loads VAG module DTC definitions from the vag-modules-tcs.xml asset.
     *
     * @param module the VAG module code
     */
    public final void loadVagDefinitions(String module) {
        // Check if the definitions in use are already this module's
        if (this.vagDefinitions != null) {
            // Any existing key containing the module code counts as already loaded. Keys built
            // below are "VAG" plus module plus acronym plus version, e.g. "VAGAB12ENG3" for module
            // "AB12". A module that stored no versioned entry leaves no such key and is parsed
            // again on every call.
            for (String key : (Set<String>) this.vagDefinitions.keySet()) {
                if (key.contains(module)) {
                    LogUtil.logInfo("Definitions for VAG " + module + " already loaded.");
                    return;
                }
            }
        }

        LogUtil.logInfo("Loading DTC Definitions for VAG - " + module);

        // Local alias of the shared cache; the category maps built below are merged into it only
        // after parsing ends.
        HashMap<String, HashMap> definitions = definitionsByModule;
        // Both maps are replaced before parsing. Afterwards they hold only this module's and the
        // global block's entries, or nothing if the asset cannot be read.
        vagDefinitions = new HashMap<>();
        vagGlobalDefinitions = new HashMap<>();

        // definitions grouped by category key
        HashMap<String, HashMap> parseDefinitions = new HashMap<>();

        ByteArrayInputStream xml = null;
        try {
            xml = AssetDecryptor.readDecryptedAsset(VehicleScanner.context.getAssets().open("vag-modules-tcs.xml"));
        } catch (IOException ex) {
            LogUtil.logError("Cannot find asset vag-modules-tcs.xml");
            ex.printStackTrace();
        }

        if (xml != null) {
            try {
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = xmlPullParserFactory.newPullParser();
                parser.setInput(xml, null);
                int eventType = parser.getEventType();
                boolean inGlobalBlock = false;
                boolean inProperModuleBlock = false;
                String description = null;
                String code = null;
                String defSubCat = null;
                String[] versions = null;
                LogUtil.logInfo("VAG Codes started parsing");

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String startTag = parser.getName();
                            // Entries inside the global block are collected for every module. A
                            // pdx block counts only when its vins attribute contains the module
                            // code, and the first such block stays active until its closing pdx
                            // tag.
                            if (parser.getName().equalsIgnoreCase("global"))
                                inGlobalBlock = true;
                            if (!inProperModuleBlock) {
                                // enter the pdx block whose vins list contains the module code
                                if (parser.getName().equalsIgnoreCase("pdx")) {
                                    String list = parser.getAttributeValue(null, "vins");

                                    if (list != null && list.contains(module))
                                        inProperModuleBlock = true;
                                }
                            }
                            if (inProperModuleBlock || inGlobalBlock) {
                                if (startTag.equalsIgnoreCase("module"))
                                    defSubCat = parser.getAttributeValue(null, "Acronym");
                                if (startTag.equalsIgnoreCase("c")) {
                                    // The optional v attribute is a comma-separated list, and each
                                    // entry yields its own key below. A missing attribute gives an
                                    // empty array. A module-block entry without it then adds
                                    // nothing beyond an empty category map.
                                    String list = parser.getAttributeValue(null, "v");
                                    if (list != null) {
                                        versions = list.split(",");
                                    } else {
                                        versions = new String[0];
                                    }
                                    code = parser.nextText();
                                }
                                if (startTag.equalsIgnoreCase("d"))
                                    description = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String endTag = parser.getName();
                            if (inGlobalBlock && endTag.equalsIgnoreCase("global"))
                                inGlobalBlock = false;
                            if (inProperModuleBlock && endTag.equalsIgnoreCase("pdx"))
                                inProperModuleBlock = false;
                            if (endTag.equalsIgnoreCase("module"))
                                defSubCat = null;
                            if (endTag.equalsIgnoreCase("tc")) {
                                if (description != null && code != null) {
                                    String catList = "";
                                    // Global entries share the single category VAGglob. Module
                                    // entries get "VAG" plus module code plus acronym, e.g.
                                    // "VAGAB12ENG".
                                    if (inGlobalBlock)
                                        catList = "VAGglob";
                                    else
                                        catList = "VAG" + module + defSubCat;

                                    // For example, c "P0123" with v "3,4" in category VAGAB12ENG
                                    // gives keys VAGAB12ENG3 and VAGAB12ENG4, both mapping to
                                    // "P0123".
                                    for (String carVersion : versions) {
                                        vagDefinitions.put(catList + carVersion, code);
                                    }

                                    HashMap<String, String> def;
                                    if (parseDefinitions.containsKey(catList)) {
                                        def = parseDefinitions.get(catList);
                                    } else {
                                        def = new HashMap<>();
                                    }
                                    // Global category maps are keyed by version + "_v_" + c text,
                                    // so one version can describe many codes. Module category maps
                                    // are keyed by version alone, so a later tc with the same
                                    // version overwrites the earlier description.
                                    if (inGlobalBlock) {
                                        if (versions.length > 0) {
                                            for (String carVersion : versions) {
                                                def.put(carVersion + "_v_" + code, description);
                                                vagGlobalDefinitions.put(code, description);
                                            }
                                        } else {
                                            vagGlobalDefinitions.put(code, description);
                                        }
                                    } else if (versions.length > 0) {
                                        for (String carVersion : versions) {
                                            def.put(carVersion, description);
                                        }
                                    }

                                    parseDefinitions.put(catList, def);

                                    description = null;
                                    code = null;
                                    versions = null;
                                }
                            }
                            break;
                    }
                    if (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                    }
                }
            } catch (XmlPullParserException ex) {
                LogUtil.logError("Error creating XML Pull Parser");
                ex.printStackTrace();
            } catch (IOException ex) {
                LogUtil.logError("Error parsing xml");
                ex.printStackTrace();
            }
        }
        // Merging replaces any cached category map with the same key, VAGglob included, with the
        // one just built.
        definitions.putAll(parseDefinitions);
    }

    /**
     * Looks up a DTC description for a given code and manufacturer.
     * Codes of eight or more characters carry a fault type after the base code;
     * for non-VAG manufacturers its description is appended.
     *
     * @param code         the DTC code string
     * @param manufacturer the manufacturer code
     * @return the human-readable description
     */
    public final String lookupDescription(String code, String manufacturer) {
        String description = null;
        String faultType = "";
        String baseCode = code;
        // Long codes split at fixed positions, with the sixth character skipped as a separator.
        // For example, "P0123-1A" gives base code "P0123" and fault type "1A". Shorter codes are
        // used whole.
        if (code.length() >= 8) {
            baseCode = code.substring(0, 5);
            faultType = code.substring(6);
        }

        // BMW module definitions are loaded once per chassis code
        if (manufacturer.contains("BMW") && manufacturer.length() > 7) {
            // substring(3, 7) takes the four characters after the three-letter prefix; the length
            // test above guarantees that they exist.
            String modCode = manufacturer.substring(3, 7);
            boolean foundModule = false;
            if (definitionsByModule != null) {
                // A cached key containing the chassis code means this chassis was parsed before.
                // The asset is therefore read at most once per chassis, unless parsing stored
                // nothing.
                for (String key : (Set<String>) definitionsByModule.keySet()) {
                    if (key.contains(modCode)) {
                        foundModule = true;
                        break;
                    }
                }
            }
            if (!foundModule) {
                HashMap<String, HashMap> definitionsParse = definitionsByModule;
                // definitions grouped by category key
                HashMap<String, HashMap> parseDefinitions = new HashMap<>();
                ByteArrayInputStream xml = null;
                try {
                    xml = AssetDecryptor.readDecryptedAsset(VehicleScanner.context.getAssets().open("bmw-modules.xml"));
                } catch (IOException ex) {
                    LogUtil.logError("Cannot find asset bmw-modules.xml");
                    ex.printStackTrace();
                }

                if (xml != null) {
                    try {
                        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = xmlPullParserFactory.newPullParser();
                        parser.setInput(xml, null);
                        int eventType = parser.getEventType();
                        boolean inChassisBlock = false;
                        boolean inModuleBlock = false;
                        String description2 = null;
                        String code2 = null;
                        String defSubCat = null;
                        LogUtil.logInfo("BMW Codes started parsing");

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    String startTag = parser.getName();
                                    if (!inChassisBlock) {
                                        if (parser.getName().equalsIgnoreCase("chassis")) {
                                            // Only the first chassis whose vins attribute contains
                                            // the code is read, and tc entries are collected only
                                            // inside its module tags.
                                            if (parser.getAttributeValue(null, "vins").contains(modCode)) {
                                                inChassisBlock = true;
                                            }
                                        }
                                    } else {
                                        if (startTag.equalsIgnoreCase("module")) {
                                            defSubCat = parser.getAttributeValue(null, "Acronym");
                                            inModuleBlock = true;
                                        }
                                        if (inModuleBlock) {
                                            if (startTag.equalsIgnoreCase("c"))
                                                code2 = parser.nextText();
                                            if (startTag.equalsIgnoreCase("d"))
                                                description2 = parser.nextText();
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    String endTag = parser.getName();
                                    if (inModuleBlock && endTag.equalsIgnoreCase("module")) {
                                        defSubCat = null;
                                        inModuleBlock = false;
                                    }
                                    if (endTag.equalsIgnoreCase("tc")) {
                                        // Each entry lands in the map for the prefix plus chassis
                                        // code plus acronym, keyed by c text. A tc outside a
                                        // module with an acronym is dropped.
                                        if (description2 != null && code2 != null && defSubCat != null) {
                                            HashMap<String, String> def;
                                            String catList = "BMW" + modCode + defSubCat;
                                            if (parseDefinitions.containsKey(catList)) {
                                                def = parseDefinitions.get(catList);
                                            } else {
                                                def = new HashMap();
                                            }
                                            def.put(code2, description2);
                                            parseDefinitions.put(catList, def);
                                        }
                                    }
                                    // Closing the chosen chassis ends the scan early: END_DOCUMENT
                                    // is set here, and the guard after the switch keeps
                                    // parser.next() from replacing it.
                                    if (inChassisBlock && endTag.equalsIgnoreCase("chassis")) {
                                        inChassisBlock = false;
                                        eventType = XmlPullParser.END_DOCUMENT;
                                    } else {
                                        // As in loadDefinitions, any other end tag clears the
                                        // pending pair.
                                        description2 = null;
                                        code2 = null;
                                    }
                                    break;
                            }
                            if (eventType != XmlPullParser.END_DOCUMENT)
                                eventType = parser.next();
                        }
                    } catch (XmlPullParserException ex) {
                        LogUtil.logError("Error creating XML Pull Parser");
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        LogUtil.logError("Error parsing xml");
                        ex.printStackTrace();
                    }
                }
                LogUtil.logInfo("BMW Codes finished parsing");
                // Category maps are merged into the shared cache even when parsing stopped midway,
                // keeping whatever was collected.
                definitionsParse.putAll(parseDefinitions);
            }
        } else if (manufacturer.startsWith("VAG") && manufacturer.length() >= 7) {
            // A key that starts with VAG and has at least seven characters loads the
            // manufacturer-level map, then the module maps for the four characters after the
            // prefix.
            loadDefinitionsFor("VOLKSWAGEN");
            String modCode = manufacturer.substring(3, 7);
            loadVagDefinitions(modCode);
        } else {
            // Any other key, sae and plain manufacturer names included, is loaded as a block of
            // the trouble-code asset under that name.
            loadDefinitionsFor(manufacturer);
        }

        String castedManufacturer = manufacturer;
        // Text from a double underscore onward is dropped before lookup, e.g. "VAGAB12ENG__2" is
        // looked up under "VAGAB12ENG".
        if (castedManufacturer.contains("__")) {
            int metaIndex = castedManufacturer.indexOf("__");
            castedManufacturer = castedManufacturer.substring(0, metaIndex);
        }
        String resolvedDescription = "";
        if (this.definitionsByModule != null) {
            if (this.definitionsByModule.containsKey(castedManufacturer)) {
                description = ((HashMap<String, String>) this.definitionsByModule.get(castedManufacturer)).get(baseCode);
            }
            if (description == null) {
                // Falls back to the sae map whenever the keyed map is absent or lacks the base
                // code.
                description = ((HashMap<String, String>) this.definitionsByModule.get("sae")).get(baseCode);
            }
            if (description != null)
                resolvedDescription = description;
        }
        boolean vagJ2012 = false;
        // The fault type is appended only for non-VAG keys that found a description. Otherwise
        // description becomes the found text or an empty string.
        if (faultType.length() > 0 && !manufacturer.startsWith("VAG") && description != null)
            vagJ2012 = true;
        else
            description = resolvedDescription;
        if (faultType.length() > 0 && vagJ2012) {
            String strFaultType = description + "";
            // When the fault type contains a hyphen, its first character is dropped, e.g. code
            // "P0123 -1A" gives "-1A" and then "1A".
            if (faultType.contains("-"))
                faultType = faultType.substring(1);
            String faultTypeFTB = "ftbs";
            // An N prefix selects the other fault-type block and is stripped, e.g. "N12" is looked
            // up there as "12".
            if (faultType.startsWith("N")) {
                String openEBT = "";
                faultTypeFTB = "nissanftbs";
                LogUtil.logInfo("Nissan FTB Found! (" + faultType + ")");
                openEBT = faultType.substring(1);
                faultType = openEBT;
            }
            // ftbKind only ever holds one of the two literal block names or its empty starting
            // value. The block is parsed again only on a switch of kind or before first use.
            if (this.ftbKind != faultTypeFTB || this.ftbDefinitions == null) {
                this.ftbKind = faultTypeFTB;
                this.ftbDefinitions = loadDefinitions(faultTypeFTB);
            }
            String finalFaultType = faultType;
            // A known fault type is appended after " : ", e.g. "Sensor circuit : Signal low". An
            // unknown one leaves the base description unchanged.
            strFaultType += ((this.ftbDefinitions.containsKey(finalFaultType)) ? (" : " + (String) this.ftbDefinitions.get(finalFaultType)) : "");
            description = strFaultType;
        }
        if (description == null || description.isEmpty())
            description = ObdUtils.getDtcDescription(baseCode);
        LogUtil.logInfo("returning description: " + description);
        return description;
    }

    /**
     * Fetches the description for a VAG DTC code using the DFCC value and module.
     *
     * @param dfcc     the DFCC value
     * @param code     the DTC code
     * @param module   the module identifier
     * @param internal if true, looks up the J2012 description of the code
     * @return a human-readable description, or null if not applicable
     */
    public final String fetchDescription(String dfcc, String code, String module, boolean internal) {
        loadDefinitionsFor("VOLKSWAGEN");
        // Module code is extracted the same way as in getVagDescription, so module needs at least
        // seven characters.
        String modCode = module.substring(3, 7);
        loadVagDefinitions(modCode);
        String descriptionVAG = "No description available";

        if (internal) {
            LogUtil.logInfo("Fetching J2012 for DFCC: " + dfcc + " mod: " + module);
            // Code and DFCC are joined with "_v_" and split back, so codeBuff[0] is the code and
            // codeBuff[1] the DFCC text.
            String codeKey = code + "_v_" + dfcc;

            if (codeKey.contains("_v_")) {
                String[] codeBuff = codeKey.split("_v_");
                String code_buff = codeBuff[0];
                // For P0000 every lookup is skipped and the method returns null.
                if (!code_buff.equals("P0000")) {
                    // parseInt throws NumberFormatException for non-numeric text and drops leading
                    // zeros, e.g. "012" becomes 12 in both the lookup key and the " (12)" suffix.
                    int dfccValue = Integer.parseInt(codeBuff[1]);
                    String dfccString = " (" + dfccValue + ")";
                    descriptionVAG = "";
                    if (dfccValue != -1) {
                        // Global category keys are version + "_v_" + code, so the DFCC takes the
                        // version position here; a value of -1 skips this lookup.
                        descriptionVAG = ((HashMap<String, String>) definitionsByModule.get("VAGglob")).get(dfccValue + "_v_" + code_buff);
                    }
                    // After that, the lookup tries global descriptions by code, then by code plus
                    // "00", then the manufacturer-level map, then sae. Every hit gets the DFCC
                    // suffix.
                    if (descriptionVAG == null)
                        descriptionVAG = (String) vagGlobalDefinitions.get(code_buff);
                    if (descriptionVAG == null)
                        descriptionVAG = (String) vagGlobalDefinitions.get(code_buff + "00");
                    if (descriptionVAG != null)
                        return descriptionVAG + dfccString;
                    descriptionVAG = ((HashMap<String, String>) definitionsByModule.get("VOLKSWAGEN")).get(code_buff);
                    if (descriptionVAG != null)
                        return descriptionVAG + dfccString;
                    descriptionVAG = ((HashMap<String, String>) definitionsByModule.get("sae")).get(code_buff);
                    if (descriptionVAG == null || descriptionVAG.isEmpty())
                        return "Check report for description." + dfccString;
                    return descriptionVAG + dfccString;
                }
            }
            return null;
        } else if (dfcc == null || dfcc.equals("0")) {
            // A null or "0" DFCC outside internal mode returns the default text without any
            // lookup.
            return descriptionVAG;
        }

        LogUtil.logInfo("Fetching VAG DEF for DFCC: " + dfcc + " mod: " + module);
        boolean useGlobals = module.startsWith("VAGglob");
        // Reads the c text for this module and DFCC, e.g. module "VAGAB12ENG" with DFCC "3" reads
        // key "VAGAB12ENG3". On a miss, the global category is tried with key "VAGglob3".
        String version = (String) this.vagDefinitions.get(module + dfcc);
        if (version == null) {
            useGlobals = true;
            version = (String) this.vagDefinitions.get("VAGglob" + dfcc);
        }
        if (version != null) {
            if (useGlobals) {
                // In global mode the DFCC takes the version position and the c text the code
                // position. In module mode the category map is keyed by the DFCC alone.
                descriptionVAG = ((HashMap<String, String>) this.definitionsByModule.get("VAGglob")).get(dfcc + "_v_" + version);
            } else {
                descriptionVAG = ((HashMap<String, String>) this.definitionsByModule.get(module)).get(dfcc);
            }
        }
        // Stays "No description available" when neither key yields c text; a found key whose
        // category map lacks the entry gives null.
        return descriptionVAG;
    }

}
