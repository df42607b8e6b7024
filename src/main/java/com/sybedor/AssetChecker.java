/*
 * Checks at runtime that thirty fixed asset names exist at the top level of the app's assets, and
 * logs each one that is absent. A missing file is only reported and does not stop execution. A
 * failure to list the assets is rethrown unchecked.
 */
package com.sybedor;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Verifies that required asset files are present in the APK.
 */
public abstract class AssetChecker {
    public static void verifyAssets(Context context) {
        try {
            // Lists only the root asset folder, so a file placed in a subfolder counts as missing.
            List assetList = Arrays.asList(context.getAssets().list(""));
            List  expectedAssets = Arrays.asList(new String[] {
                                    "vins.json", "troublecodes.xml", "Rebranded-VINs.xml",
                                    "vinManufacturers.xml", "vag-modules-tcs.xml", "Toyota_CAN.xml",
                                    "Toyota_KLINE.xml", "Hyundai_CAN.xml", "Hyundai_KLine.xml",
                                    "Hyundai_MUT.xml", "Chrysler_CAN.xml", "Chrysler_VPW.xml",
                                    "Chrysler_29CAN.xml", "Chrysler_29CAN_CH_IHS.xml", "Honda_CAN.xml",
                                    "Honda_KLINE.xml", "Mercedes_MBISO.xml", "Nissan_CAN.xml",
                                    "Nissan_KWP.xml", "Nissan_CAN_ON_KLINE.xml", "Mitsubishi_CAN.xml",
                                    "Mitsubishi_KLINE.xml", "GM_CAN.xml", "GM_GMLAN.xml", "GM_VPW.xml",
                                    "Subaru_CAN.xml", "Subaru_KLINE.xml", "bmw-modules.xml", "Ford_CAN.xml", "Ford_KLINE.xml"
                                            });

            for (Iterator iterator = expectedAssets.iterator(); iterator.hasNext();) {
                String asset = (String) iterator.next();
                // Matching uses String.equals, so it is exact and case-sensitive:
                // Hyundai_KLine.xml and Hyundai_KLINE.xml would be different names.
                if (!assetList.contains(asset))
                    Log.e("ASSET", "Missing asset " + asset);
            }

        } catch (IOException e) {
            // Wraps the checked IOException so that callers need no throws clause; it still
            // propagates out of verifyAssets.
            throw new RuntimeException(e);
        }
    }
}
