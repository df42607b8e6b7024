/*
 * Base for per-make loaders. A subclass sets make, version and the parallel assetFiles and
 * assetTypes arrays in initialize. loadAssetFiles then decrypts and parses each asset into an
 * EnhancedData array, stored in parsedTables and keyed by protocol type. load enforces that order.
 * VehicleScanner.context must already be set, because it supplies the asset streams.
 */
package com.sybedor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base utility for reading and caching module definitions from asset XML files.
 */
public abstract class AssetXmlLoader {

    public static boolean headersOnSent;
    public static boolean klineWaitPending;
    /**
     * Insertion-ordered, so iteration follows assetTypes; a type listed twice keeps only its later
     * result.
     */
    public final LinkedHashMap parsedTables = new LinkedHashMap();
    public Manufacturer make;
    public String[] assetFiles;
    public ObdProtocolType[] assetTypes;
    public ObdProtocolType defaultType;
    public int version;
    public ModuleScanManager parser;
    public ArrayList entries;

    public AssetXmlLoader() {
        defaultType = ObdProtocolType.UNKNOWN;
    }

    public final void loadAssetFiles() {
        // The loop is bounded by assetTypes, so assetFiles needs a matching entry at every index.
        for (int index = 0; index < assetTypes.length; index++) {
            ArrayList parsedEntries = new ArrayList();
            try {
                ModuleXmlParser xmlParser = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(VehicleScanner.context.getAssets().open(assetFiles[index])), assetTypes[index], null, make, version);
                parsedEntries = xmlParser.parseModules();
            } catch (XmlPullParserException e) {
                String message = String.format(Locale.US, "Error parsing XML: asset: %s", assetFiles[index]);
                FileLogger.logError(message, e);
                e.printStackTrace();
            } catch (IOException e) {
                String message = String.format(Locale.US, "Error I/O: asset: %s", assetFiles[index]);
                FileLogger.logError(message, e);
                e.printStackTrace();
            }
            // Runs even after a parse or I/O error and then stores an empty array, so every listed
            // type still gets a key.
            parsedTables.put(assetTypes[index], (EnhancedData[]) parsedEntries.toArray(new EnhancedData[parsedEntries.size()]));
        }
    }

    public void load() {
        initialize();
        loadAssetFiles();
    }

    public abstract ArrayList readEntries(boolean isCAN);

    public abstract void initialize();
}
