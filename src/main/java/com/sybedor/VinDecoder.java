/*
 * Works out a manufacturer and model year from a 17-character VIN and checks its check digit.
 * getMake, getModelYear and isValidVin use the VIN alone, with getMake testing the first three
 * characters against fixed code sets. getManufacturer looks the same three characters up in maps
 * that loadManufacturers fills from an XML asset, reading them through the shared instance, so
 * getInstance must have run first.
 */
package com.sybedor;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VinDecoder {
    /**
     * Three-character prefix to manufacturer name from the asset; it stays null if the asset
     * cannot be opened.
     */
    public HashMap wmiToManufacturer;
    /**
     * Manufacturer name to its parent name, filled from parent tags.
     */
    public HashMap manufacturerToParent;
    /**
     * Set by the first getInstance call; getManufacturer reads the maps from here rather than from
     * this.
     */
    public static VinDecoder instance;

    /**
     * Anything but exactly 17 characters is UNKNOWN; the sets are tested in this order, so a
     * prefix found in two sets gets the earlier make.
     */
    public static Manufacturer getMake(String vin) {
        if (vin == null || vin.isEmpty() || vin.length() != 17) {
            return Manufacturer.UNKNOWN;
        }

        String wmi = vin.substring(0, 3);

        if (VehicleCodeTables.bmwWmiCodes.contains(wmi)) {
            return Manufacturer.BMW;
        } else if (VehicleCodeTables.chryslerWmiCodes.contains(wmi)) {
            return Manufacturer.CHRYSLER;
        } else if (VehicleCodeTables.fordWmiCodes.contains(wmi)) {
            return Manufacturer.FORD;
        } else if (VehicleCodeTables.gmWmiCodes.contains(wmi)) {
            return Manufacturer.GM;
        } else if (VehicleCodeTables.hondaWmiCodes.contains(wmi)) {
            return Manufacturer.HONDA;
        } else if (VehicleCodeTables.hyundaiKiaWmiCodes.contains(wmi)) {
            return Manufacturer.HYUNDAI;
        } else if (VehicleCodeTables.nissanWmiCodes.contains(wmi)) {
            return Manufacturer.NISSAN;
        } else if (VehicleCodeTables.toyotaWmiCodes.contains(wmi)) {
            return Manufacturer.TOYOTA;
        } else if (VehicleCodeTables.mazdaWmiCodes.contains(wmi)) {
            return Manufacturer.MAZDA;
        } else if (VehicleCodeTables.mercedesWmiCodes.contains(wmi)) {
            return Manufacturer.MERCEDES;
        } else if (VehicleCodeTables.mitsubishiWmiCodes.contains(wmi)) {
            return Manufacturer.MITSUBISHI;
        } else if (VehicleCodeTables.subaruWmiCodes.contains(wmi)) {
            return Manufacturer.SUBARU;
        } else if (VehicleCodeTables.volkswagenWmiCodes.contains(wmi)) {
            return Manufacturer.VOLKSWAGEN;
        }

        return Manufacturer.UNKNOWN;
    }

    public final String getManufacturer(String vin) {
        String manufacturer = "UNKNOWN";

        // The "UNKNOWN" text and strings shorter than three characters skip the lookup.
        if (!vin.equalsIgnoreCase("UNKNOWN") && vin.length() >= 3) {
            String wmi = vin.substring(0, 3);

            if (instance.wmiToManufacturer.containsKey(wmi)) {
                manufacturer = (String)instance.wmiToManufacturer.get(wmi);
            } else if (vin.startsWith("QQ") && vin.length() > 7) {
                // Unlisted "QQ" values yield their text from index 7 with dashes as slashes, for
                // example "QQ12345ABC-DEF" gives "ABC/DEF".
                manufacturer = vin.substring(7).replace("-", "/");
            }
        }

        return manufacturer;
    }

    public static int getModelYear(String vin) {
        int modelYear = 0;

        if (vin == null) {
            return modelYear;
        }

        if (vin.length() != 17) {
            return modelYear;
        }

        // Reads the tenth character. For example 'A' (65) + 1915 = 1980, 'J' (74) + 1914 = 1988,
        // 'Y' (89) + 1911 = 2000 and '1' (49) + 1952 = 2001. At shared bounds such as 'I', the
        // first matching range wins.
        int yearChar = vin.charAt(9);
        if (yearChar >= 65 && yearChar <= 73)
        {
            modelYear = yearChar + 1915;
        }
        else
        {
            if (yearChar >= 73 && yearChar <= 79)
            {
                modelYear = yearChar + 1914;
            }
            else
            {
                if (yearChar >= 79 && yearChar <= 81)
                {
                    modelYear = yearChar + 1913;
                }
                else
                {
                    if (yearChar >= 81 && yearChar <= 85)
                    {
                        modelYear = yearChar + 1912;
                    }
                    else
                    {
                        if (yearChar >= 85 && yearChar <= 90)
                        {
                            modelYear = yearChar + 1911;
                        }
                        else
                        {
                            if (yearChar >= 49 && yearChar <= 57) {
                                modelYear = yearChar + 1952;
                            }
                        }
                    }
                }
            }
        }

        // A letter as the seventh character adds 30, so 'A' there gives 2010. A year character
        // outside every range leaves 0 before this step.
        if (Character.isLetter(vin.charAt(6))) {
            modelYear += 30;
        }

        return modelYear;
    }

    public VinDecoder(Context context) {
        loadManufacturers(context);
    }

    /**
     * Builds the decoder once; later calls return it and ignore their context.
     */
    public static VinDecoder getInstance(Context context)
    {
        if (instance == null) {
            instance = new VinDecoder(context);
        }

        return instance;
    }

    public final void loadManufacturers(Context context) {
        String manufacturerName = null;
        ByteArrayInputStream inputStream = null;

        try {
            // An IOException leaves inputStream null, so nothing is parsed and both maps stay
            // null.
            inputStream = AssetDecryptor.readDecryptedAsset(context.getAssets().open("vinManufacturers.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(inputStream, null);

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // Both maps are created at the document start, so a reload replaces
                            // rather than merges them.
                            wmiToManufacturer = new HashMap();
                            manufacturerToParent = new HashMap();
                            break;
                        case XmlPullParser.START_TAG:
                            String name = xpp.getName();

                            if (name.equalsIgnoreCase("manufacturerName")) {
                                // The name read here applies to every parent and entry tag that
                                // follows, until a group closes.
                                manufacturerName = xpp.nextText();
                            }
                            if (name.equalsIgnoreCase("parent")) {
                                String parent = xpp.nextText();
                                manufacturerToParent.put(manufacturerName, parent);
                            }
                            if (name.equalsIgnoreCase("entry")) {
                                String wmi = xpp.nextText();
                                wmiToManufacturer.put(wmi, manufacturerName);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Clearing at the end of each group maps any entry outside a group to
                            // null.
                            if (xpp.getName().equals("group")) {
                                manufacturerName = null;
                            }
                    }

                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isValidVin(String vin) {
        if(vin != null && !vin.isEmpty() && vin.length() == 17) {
            try {
                int actualCheckDigit = 0;
                int checkSum = 0;
                vin = vin.toUpperCase();
                // The ninth character is the check digit; 'X' stands for 10.
                String checkDigit = vin.substring(8, 9);

                // Translate the VIN to numbers instead of letters.
                String translitVIN = vin
                        .replace("A", "1")
                        .replace("B", "2")
                        .replace("C", "3")
                        .replace("D", "4")
                        .replace("E", "5")
                        .replace("F", "6")
                        .replace("G", "7")
                        .replace("H", "8")
                        .replace("J", "1")
                        .replace("K", "2")
                        .replace("L", "3")
                        .replace("M", "4")
                        .replace("N", "5")
                        .replace("P", "7")
                        .replace("R", "9")
                        .replace("S", "2")
                        .replace("T", "3")
                        .replace("U", "4")
                        .replace("V", "5")
                        .replace("W", "6")
                        .replace("X", "7")
                        .replace("Y", "8")
                        .replace("Z", "9");

                // One weight per position; position 9 weighs 0, so the check digit adds nothing to
                // the sum.
                int[] mult = new int[]{8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

                for (int currentIndex = 0; currentIndex < translitVIN.length(); ++currentIndex) {
                    // Characters left unmapped, such as I, O, Q or punctuation, make parseInt
                    // throw, which is logged and gives false.
                    int addValue = mult[currentIndex] * Integer.parseInt(translitVIN.substring(currentIndex, currentIndex + 1));
                    checkSum += addValue;
                }

                if (checkDigit.equals("X")) {
                    actualCheckDigit = 10;
                } else {
                    actualCheckDigit = Integer.parseInt(checkDigit);
                }

                // For example, a sum of 351 leaves 351 % 11 = 10, so only a check digit of 'X'
                // matches.
                return checkSum % 11 == actualCheckDigit;
            } catch (NumberFormatException e) {
                ((LogDelegate) ReporterHolder.instance).logMessage("Error parsing VIN checksum");
            }
        }

        return false;
    }
}
