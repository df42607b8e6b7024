/*
 * Scans an XML brand list with a pull parser for brand elements whose squishvins attribute lists
 * the vin value, and maps that element's parent attribute to a Manufacturer. The parser and vin
 * fields must be set before parseBrand is called; the constructor sets vin to an empty string,
 * leaves parser unset and does not use its context. found becomes true after a pass that leaves
 * brand other than UNKNOWN.
 */
package com.sybedor;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BrandXmlParser {
    public boolean found;
    public Manufacturer brand;
    public XmlPullParser parser;
    public String vin;

    public BrandXmlParser(Context context)
    {
        brand = Manufacturer.UNKNOWN;
        vin = "";
        found = false;
    }

    public void parseBrand() throws IOException, XmlPullParserException
    {
        int eventType = parser.getEventType();
        // found is only set after the loop, so within one call the scan runs to END_DOCUMENT and a
        // later matching element overwrites an earlier brand.
        while (eventType != XmlPullParser.END_DOCUMENT && !found)
        {
            String name;
            switch(eventType)
            {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if(name.equals("brand"))
                    {
                        String vins = parser.getAttributeValue(null, "squishvins");
                        // Entries must match vin exactly: "A,B" matches "B" but "A, B" does not. A
                        // missing attribute gives null, and split then throws.
                        List<String> vinlist = Arrays.asList(vins.split(","));

                        if (vinlist.contains(vin))
                        {
                            String parentBrand = parser.getAttributeValue(null, "parent");

                            // Renault maps to NISSAN and Daimler to MERCEDES; any other name gives
                            // OTHER, and a missing parent attribute throws.
                            if (parentBrand.equals("Chrysler"))
                                brand = Manufacturer.CHRYSLER;
                            else if (parentBrand.equals("Daimler"))
                                brand = Manufacturer.MERCEDES;
                            else if (parentBrand.equals("GM"))
                                brand = Manufacturer.GM;
                            else if (parentBrand.equals("Mazda"))
                                brand = Manufacturer.MAZDA;
                            else if (parentBrand.equals("Mitsubishi"))
                                brand = Manufacturer.MITSUBISHI;
                            else if (parentBrand.equals("Renault"))
                                brand = Manufacturer.NISSAN;
                            else if (parentBrand.equals("Subaru"))
                                brand = Manufacturer.SUBARU;
                            else if (parentBrand.equals("Toyota"))
                                brand = Manufacturer.TOYOTA;
                            else if (parentBrand.equals("BMW"))
                                brand = Manufacturer.BMW;
                            else if (parentBrand.equals("VAG"))
                                brand = Manufacturer.VOLKSWAGEN;
                            else
                                brand = Manufacturer.OTHER;
                        }

                    }
                    break;
            }

            // Other event types are skipped; only start tags are examined.
            eventType = parser.next();
        }

        if (brand != Manufacturer.UNKNOWN)
            found = true;
    }
}
