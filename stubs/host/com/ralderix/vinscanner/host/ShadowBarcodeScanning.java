// Stand-in for ML Kit's on-device barcode scanner (native, cannot run on this JVM): a Robolectric
// shadow of BarcodeScanning.getClient returning a scanner that decodes with ZXing
// (com.google.zxing:core) and returns ML Kit Barcodes with their values, formats and boxes.
package com.ralderix.vinscanner.host;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {

    @Implementation
    public static BarcodeScanner getClient() {
        return new Scanner();
    }

    static final class Scanner extends Engine<List<Barcode>> implements BarcodeScanner {
        @Override
        public int getDetectorType() {
            return TYPE_BARCODE_SCANNING;
        }

        @Override
        List<Barcode> recognize(BufferedImage image) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            List<Barcode> barcodes = new ArrayList<>();
            try {
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                    barcodes.add(new Barcode(new Source(result)));
                }
            } catch (NotFoundException e) {
                // nothing in this frame
            }
            return barcodes;
        }
    }

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
    }

    /** One ZXing result as ML Kit reads it: plain text, boxed by the points ZXing found. */
    private static final class Source implements BarcodeSource {
        private final Result result;
        private final Rect box = new Rect();
        private final Point[] corners;

        Source(Result result) {
            this.result = result;
            ResultPoint[] points = result.getResultPoints();
            for (int i = 0; i < points.length; i++) {
                int x = Math.round(points[i].getX());
                int y = Math.round(points[i].getY());
                if (i == 0) {
                    box.set(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            // These are the corners of the upright box around the points ZXing found, not the
            // symbol's own corners that ML Kit reports, so a tilted code gives a straight
            // rectangle here.
            corners = new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }

        public int getFormat() {
            return FORMATS.getOrDefault(result.getBarcodeFormat(), Barcode.FORMAT_UNKNOWN);
        }

        /**
         * In this stub every barcode is TYPE_TEXT and the structured getters below give null,
         * where ML Kit parses URLs, Wi-Fi, contacts and similar content into their own types.
         */
        public int getValueType() {
            return Barcode.TYPE_TEXT;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public Barcode.CalendarEvent getCalendarEvent() {
            return null;
        }

        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        public Barcode.Email getEmail() {
            return null;
        }

        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        public Barcode.Phone getPhone() {
            return null;
        }

        public Barcode.Sms getSms() {
            return null;
        }

        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        public Barcode.WiFi getWifi() {
            return null;
        }

        public String getDisplayValue() {
            return result.getText();
        }

        public String getRawValue() {
            return result.getText();
        }

        /**
         * These are the decoded text encoded as ISO-8859-1, not the bytes the symbol carries as in
         * ML Kit, so binary content can come out differently.
         */
        public byte[] getRawBytes() {
            return result.getText().getBytes(StandardCharsets.ISO_8859_1);
        }

        public Point[] getCornerPoints() {
            return corners;
        }
    }
}
