/*
 * Wraps a native barcode-decoding library for Android. The static block loads it, and
 * InitializeWithLicenseKey gets a Config from native code, then fills that Config's list of
 * per-symbology settings in DecoderType order. Callers pass the Config together with a BKImage or
 * an android.media.Image to the native decode methods. BitmapToBKImage turns a Bitmap into one
 * gray byte per pixel, trying the native converter before a Java luma loop. A license check runs
 * on an AsyncTask that fetches a URL, passes the body to native code and reports a
 * LicenseCheckResult once to a weakly held listener kept in static state.
 */
package com.syledex;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.Image;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Syledex {
    static {
        // Runs when the class is first loaded, so the native library is bound before any native
        // method below is called; if the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("Syledex");
    }

    /**
     * Shared by all callers and replaced on each InitializeWithLicenseKey call, so only the most
     * recent listener can be notified. Being weak, it does not keep the listener alive: if the
     * caller drops its own reference before the check finishes, the result is never delivered.
     */
    private static WeakReference<LicenseCheckListener> licenseCheckListener;

    /**
     * Starts the license check off the calling thread. An empty url skips the network and reports
     * code 0 with "OK".
     */
    private static void CallServer(String url)
    {
        new LicenseCheckTask().execute(url);
    }

    /**
     * The result is pushed to the listener from doInBackground, so onLicenseCheck runs on the
     * AsyncTask worker thread, not the main thread, and must not touch views directly.
     */
    private static class LicenseCheckTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... strings)  {
            // Starts from the defaults, code -1 and "Error", so any path that does not overwrite
            // res reports failure.
            LicenseCheckResult res = new LicenseCheckResult();
            if(strings[0].length()>0)
            {
                URL url = null;
                try {
                    url = new URL(strings[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Only HTTP 200 has its body read. Any other status lets native code decide
                    // the result from a null body.
                    if (urlConnection.getResponseCode() == 200) {
                        res =  ProccessServerResponse(readStream(urlConnection.getInputStream()));
                    } else {
                        res = ProccessServerResponse(null);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // The native result here is not kept; res keeps its default object and is then
                    // forced to code -1 with the communication error message.
                    ProccessServerResponse(null);
                    res.code = -1;
                    res.message = "Error communicating with server.";
                } catch (IOException e) {
                    e.printStackTrace();
                    ProccessServerResponse(null);
                    res.code = -1;
                    res.message = "Error communicating with server.";
                }
            }
            else
            {
                // An empty url is treated as success without contacting anything.
                res.code = 0;
                res.message = "OK";
            }
            // The listener is cleared only after a delivery, so each registration is notified at
            // most once. If the referent has already been collected, nothing is sent and the field
            // is left as it is.
            if(licenseCheckListener!=null)
            {
                LicenseCheckListener target = licenseCheckListener.get();
                if(target!=null)
                {
                    target.onLicenseCheck(res);
                    licenseCheckListener = null;
                }
            }


            // Nothing is passed to onPostExecute; the result has already gone out through the
            // listener above.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * The package-private constructor means only code in this package creates results. The field
     * defaults mirror the failure state used when no response is processed.
     */
    public static class LicenseCheckResult{
        LicenseCheckResult() {}
        public int code = -1;
        public String message = "Error";

    }
    public static interface LicenseCheckListener {
        public void onLicenseCheck(LicenseCheckResult result);
    }

    public static interface DecodingImageResultListener {
        public void onDecoded(Syledex.Result[] results, Image image);
    }

    public static interface DecodingBKImageResultListener {
        public void onDecoded(Syledex.Result[] results, Syledex.BKImage image);
    }


    /**
     * Codes 0 to 27 follow declaration order and match BarcodeType's numbering, so a code can be
     * moved between the two enums by its int value.
     */
    public enum DecoderType  {
        Aztec(0),    AztecCompact(1),    QR(2),    QRMicro(3),    Code128(4),    Code93(5),    Code39(6),    Codabar(7),    Code11(8),    Msi(9),
        UpcA(10),    UpcE(11),    UpcE1(12),    Ean13(13),    Ean8(14),    PDF417(15),    PDF417Micro(16),    Datamatrix(17),    Code25(18),    Interleaved25(19),
        ITF14(20),    IATA25(21),    Matrix25(22),    Datalogic25(23),    COOP25(24),    Code32(25),    Telepen(26),    Dotcode(27);

        private int value;
        /**
         * Keyed by the boxed int code. It is filled once in the static block, after all constants
         * exist.
         */
        private static Map map = new HashMap<>();
        private DecoderType(int value) {
            this.value = value;
        }
        static {
            for (DecoderType e : DecoderType.values()) {
                map.put(e.value, e);
            }
        }
        /**
         * Overloads the built-in valueOf(String). An int with no constant, for example 28 or -1,
         * returns null rather than throwing.
         */
        public static DecoderType valueOf(int type) {
            return (DecoderType) map.get(type);
        }
    }

    public enum StandardChecksumType {
        Disabled(0), Enabled(1);
        private int value;
        private static Map map = new HashMap<>();
        private StandardChecksumType(int value) {
            this.value = value;
        }
        static {
            for (StandardChecksumType e : StandardChecksumType.values()) {
                map.put(e.value, e);
            }
        }
        public static StandardChecksumType valueOf(int type) {
            return (StandardChecksumType) map.get(type);
        }
    }

    /**
     * Codes 0 to 6 follow declaration order, so for example valueOf(3) gives Mod1010 and
     * valueOf(7) gives null.
     */
    public enum MsiChecksumType {
        Disabled(0), Mod10(1), Mod11(2), Mod1010(3), Mod1110(4), Mod11IBM(5), Mod1110IBM(6);
        private int value;
        private static Map map = new HashMap<>();
        private MsiChecksumType(int value) {
            this.value = value;
        }
        static {
            for (MsiChecksumType e : MsiChecksumType.values()) {
                map.put(e.value, e);
            }
        }
        public static MsiChecksumType valueOf(int type) {
            return (MsiChecksumType) map.get(type);
        }
    }

    public enum Code11ChecksumType {
        Disabled(0), Single(1), Double(2);
        private int value;
        private static Map map = new HashMap<>();
        private Code11ChecksumType(int value) {
            this.value = value;
        }
        static {
            for (Code11ChecksumType e : Code11ChecksumType.values()) {
                map.put(e.value, e);
            }
        }
        public static Code11ChecksumType valueOf(int type) {
            return (Code11ChecksumType) map.get(type);
        }
    }

    public enum Code39ChecksumType {
        Disabled(0), Enabled(1);
        private int value;
        private static Map map = new HashMap<>();
        private Code39ChecksumType(int value) {
            this.value = value;
        }
        static {
            for (Code39ChecksumType e : Code39ChecksumType.values()) {
                map.put(e.value, e);
            }
        }
        public static Code39ChecksumType valueOf(int type) {
            return (Code39ChecksumType) map.get(type);
        }
    }

    /**
     * Common settings for one symbology. Subclasses add only the options specific to that
     * symbology, and Config holds one instance of each.
     */
    public static class SpecificConfig{
        public DecoderType decoderType;
        public String typeName;
        public boolean enabled;
        public int minimumLength;
        public int maximumLength;
        public int expectedCount;
        public boolean licensed;

        /**
         * Returns 0 on success and -1 on rejection; a rejected call leaves both lengths unchanged.
         */
        public int setLengthRange(int minLen, int maxLen)
        {
            // Negative values are always rejected, for example (-1, 10) gives -1.
            if(minLen<0 || maxLen<0) return -1;
            // The order check applies only when both bounds are positive, so (5, 3) is rejected
            // but (0, 3) and (5, 0) are stored as given.
            if(minLen>0&&maxLen>0) if(maxLen<minLen) return -1;
            this.minimumLength = minLen;
            this.maximumLength = maxLen;
            return 0;
        }

    }

    public static class AztecConfig extends SpecificConfig { }
    public static class AztecCompactConfig extends SpecificConfig { }
    public static class QRConfig extends SpecificConfig {
        public boolean multiPartMerge;
    }
    public static class QRMicroConfig extends SpecificConfig { }
    public static class Code128Config extends SpecificConfig { }
    public static class Code93Config extends SpecificConfig { }
    public static class Code39Config extends SpecificConfig {
        public Code39ChecksumType checksumType;
    }
    public static class Code32Config extends SpecificConfig { }
    public static class TelepenConfig extends SpecificConfig { }
    public static class DotcodeConfig extends SpecificConfig { }
    public static class CodabarConfig extends SpecificConfig { }
    public static class Code11Config extends SpecificConfig {
        public Code11ChecksumType checksumType;
    }
    public static class MsiConfig extends SpecificConfig {
        public MsiChecksumType checksumType;
    }
    public static class UpcAConfig extends SpecificConfig { }
    public static class UpcEConfig extends SpecificConfig {
        public boolean expandToUPCA;
    }
    public static class UpcE1Config extends SpecificConfig {
        public boolean expandToUPCA;
    }
    public static class Ean13Config extends SpecificConfig { }
    public static class Ean8Config extends SpecificConfig { }
    public static class PDF417Config extends SpecificConfig { }
    public static class PDF417MicroConfig extends SpecificConfig { }
    public static class DatamatrixConfig extends SpecificConfig {
        public boolean dpmMode;
    }
    public static class Code25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }
    public static class Interleaved25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }
    public static class ITF14Config extends SpecificConfig { }
    public static class IATA25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }
    public static class Matrix25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }
    public static class Datalogic25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }
    public static class COOP25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    /**
     * Each public per-decoder field must be non-null before SetEnabledDecoders is used, and
     * allConfigs and allDecoders must be filled before the enabled or lookup queries give useful
     * answers.
     */
    public static class Config {

        /**
         * Keys for the static GetGlobalOption and SetGlobalOption; they are process-wide, not
         * stored in this Config.
         */
        public static final int GlobalOption_SetMaximumThreads = 0;
        public static final int GlobalOption_UseGPU = 1;
        public static final int GlobalOption_MulticodeCachingEnabled = 2;
        public static final int GlobalOption_MulticodeCachingDuration = 3;

        public AztecConfig Aztec;
        public AztecCompactConfig AztecCompact;
        public QRConfig QR;
        public QRMicroConfig QRMicro;
        public Code128Config Code128;
        public Code93Config Code93;
        public Code39Config Code39;
        public Code32Config Code32;
        public TelepenConfig Telepen;
        public DotcodeConfig Dotcode;
        public CodabarConfig Codabar;
        public Code11Config Code11;
        public MsiConfig Msi;
        public UpcAConfig UpcA;
        public UpcEConfig UpcE;
        public UpcE1Config UpcE1;
        public Ean13Config Ean13;
        public Ean8Config Ean8;
        public PDF417Config PDF417;
        public PDF417MicroConfig PDF417Micro;
        public DatamatrixConfig Datamatrix;
        public Code25Config Code25;
        public Interleaved25Config Interleaved25;
        public ITF14Config ITF14;
        public IATA25Config IATA25;
        public Matrix25Config Matrix25;
        public Datalogic25Config Datalogic25;
        public COOP25Config COOP25;

        public boolean enableVINRestrictions;


        public boolean enableMisshaped1D;

        public DecodingSpeed decodingSpeed;

        public FormattingType formattingType;

        public int maximumResultsCount;

        public boolean upcEanDeblur;

        public int duplicatesDelayMs;

        /**
         * Stays null until ConfigInit runs, so SetRegionOfInterest called before that would throw
         * NullPointerException.
         */
        public BKRect regionOfInterest;

        public String encodingCharacterSet;

        // Native decoder handle
        int handle;

        public Config() {

        }

        /**
         * Filled by InitializeWithLicenseKey in DecoderType code order. GetEnabledDecoders relies
         * on index i here matching index i in allDecoders.
         */
        private List<SpecificConfig> allConfigs  = new ArrayList<>();
        /**
         * Holds every DecoderType in declaration order once ConfigInit has run.
         */
        private List<DecoderType> allDecoders = new ArrayList<>();

        /**
         * Clears allDecoders before adding, so repeated calls do not duplicate entries. The region
         * is replaced by a new rectangle at the origin with width and height 100.
         */
        void ConfigInit(){

            regionOfInterest = new BKRect(0,0,100,100);

            allDecoders.clear();
            for (DecoderType type: DecoderType.values()) {
                allDecoders.add(type);
            }
        }

        /**
         * Writes into the existing BKRect rather than replacing it, so anyone holding that
         * rectangle sees the change.
         */
        public void SetRegionOfInterest(float left, float top, float width, float height){
            regionOfInterest.left = left;
            regionOfInterest.top = top;
            regionOfInterest.width = width;
            regionOfInterest.height = height;
        }

        /**
         * Copies into a new array, so changing the returned array does not change this Config.
         */
        public DecoderType[] GetAvailableDecoders()
        {
            DecoderType[] result = new DecoderType[allDecoders.size()];
            for (int i =0; i< allDecoders.size();i++)
            {
                result[i] = allDecoders.get(i);
            }
            return result;
        }

        /**
         * Linear scan on each entry's decoderType field. It returns the first match, or null if no
         * entry carries that type or allConfigs is empty.
         */
        public SpecificConfig GetConfigForDecoder(DecoderType type)
        {
            for (int i = 0; i<allConfigs.size();i++)
            {
                if(allConfigs.get(i).decoderType == type) return allConfigs.get(i);
            }
            return null;
        }

        /**
         * Collects enabled entries into an oversized array and then trims it to the count. For
         * example, if only entries 2 and 13 are enabled, the result is {QR, Ean13}.
         */
        public DecoderType[] GetEnabledDecoders()
        {
            DecoderType[] result = new DecoderType[allConfigs.size()];
            int count = 0;
            for(int i=0;i<allConfigs.size();i++)
            {
                if(allConfigs.get(i).enabled) {
                    // Takes the type by position from allDecoders, not from the config's own
                    // decoderType field, so the two lists must stay in the same order.
                    result[count] = allDecoders.get(i);
                    count++;
                }
            }
            DecoderType[] res = new DecoderType[count];
            for(int i = 0; i< count; i++){ res[i] = result[i]; };
            return res;
        }

        /**
         * Replaces the enabled set instead of adding to it. Listed types are turned on and all
         * others off. An empty array disables everything, repeated entries are harmless, and a
         * null array or a null element throws NullPointerException.
         */
        public void SetEnabledDecoders(DecoderType[] decoders)
        {
            // Every one of the 28 per-decoder flags is reset first, so types missing from the
            // argument end up disabled.
            Aztec.enabled = false;
            AztecCompact.enabled = false;
            QR.enabled = false;
            QRMicro.enabled = false;
            Code128.enabled = false;
            Code93.enabled = false;
            Code39.enabled = false;
            Code32.enabled = false;
            Telepen.enabled = false;
            Code11.enabled = false;
            Codabar.enabled = false;
            Msi.enabled = false;
            UpcA.enabled = false;
            UpcE.enabled = false;
            UpcE1.enabled = false;
            Ean13.enabled = false;
            Ean8.enabled = false;
            PDF417.enabled = false;
            PDF417Micro.enabled = false;
            Datamatrix.enabled = false;
            Code25.enabled = false;
            Interleaved25.enabled = false;
            ITF14.enabled = false;
            IATA25.enabled = false;
            Matrix25.enabled = false;
            Datalogic25.enabled = false;
            COOP25.enabled = false;
            Dotcode.enabled = false;

            for(DecoderType e : decoders ) {
                switch (e){
                    case Aztec :
                        Aztec.enabled = true;
                        break;
                    case AztecCompact :
                        AztecCompact.enabled = true;
                        break;
                    case QR :
                        QR.enabled = true;
                        break;
                    case QRMicro :
                        QRMicro.enabled = true;
                        break;
                    case Code128 :
                        Code128.enabled = true;
                        break;
                    case Code93 :
                        Code93.enabled = true;
                        break;
                    case Code39 :
                        Code39.enabled = true;
                        break;
                    case Code32 :
                        Code32.enabled = true;
                        break;
                    case Telepen :
                        Telepen.enabled = true;
                        break;
                    case Code11 :
                        Code11.enabled = true;
                        break;
                    case Codabar :
                        Codabar.enabled = true;
                        break;
                    case Msi :
                        Msi.enabled = true;
                        break;
                    case UpcA :
                        UpcA.enabled = true;
                        break;
                    case UpcE :
                        UpcE.enabled = true;
                        break;
                    case UpcE1 :
                        UpcE1.enabled = true;
                        break;
                    case Ean13 :
                        Ean13.enabled = true;
                        break;
                    case Ean8 :
                        Ean8.enabled = true;
                        break;
                    case PDF417 :
                        PDF417.enabled = true;
                        break;
                    case PDF417Micro :
                        PDF417Micro.enabled = true;
                        break;
                    case Datamatrix :
                        Datamatrix.enabled = true;
                        break;
                    case Code25 :
                        Code25.enabled = true;
                        break;
                    case Interleaved25 :
                        Interleaved25.enabled = true;
                        break;
                    case ITF14 :
                        ITF14.enabled = true;
                        break;
                    case IATA25 :
                        IATA25.enabled = true;
                        break;
                    case Matrix25 :
                        Matrix25.enabled = true;
                        break;
                    case Datalogic25 :
                        Datalogic25.enabled = true;
                        break;
                    case COOP25 :
                        COOP25.enabled = true;
                        break;
                    case Dotcode :
                        Dotcode.enabled = true;
                        break;
                    default:
                }
            }
        }
    }

    /**
     * valueOf(int) returns null for codes outside 0 to 2.
     */
    public enum DecodingSpeed{
        Fast(0), Normal(1), Slow(2);
        private int value;
        private static Map map = new HashMap<>();
        private DecodingSpeed(int value) {
            this.value = value;
        }
        static {
            for (DecodingSpeed e : DecodingSpeed.values()) {
                map.put(e.value, e);
            }
        }
        public static DecodingSpeed valueOf(int type) {
            return (DecodingSpeed) map.get(type);
        }
    }

    public enum FormattingType{
        Disabled(0),
        Automatic(1), GS1(2), AAMVA(3);

        private int value;
        private static Map map = new HashMap<>();
        private FormattingType(int value) {
            this.value = value;
        }
        static {
            for (FormattingType e : FormattingType.values()) {
                map.put(e.value, e);
            }
        }
        public static FormattingType valueOf(int type) {
            return (FormattingType) map.get(type);
        }
    }


    /**
     * Plain mutable rectangle given as an origin plus a size.
     */
    public static class BKRect{
        public BKRect(float left, float top, float width, float height){
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
        public float left,top,width,height;
    }
    public enum BarcodeType {

        Aztec(0),    AztecCompact(1),    QR(2),    QRMicro(3),    Code128(4),    Code93(5),    Code39(6),    Codabar(7),    Code11(8),    Msi(9),    UpcA(10),    UpcE(11),    UpcE1(12),    Ean13(13),    Ean8(14),    PDF417(15),    PDF417Micro(16),    Datamatrix(17),    Code25(18),    Interleaved25(19),    ITF14(20),    IATA25(21),    Matrix25(22),    Datalogic25(23),    COOP25(24),    Code32(25),    Telepen(26),    Dotcode(27);

        private int value;
        private static Map map = new HashMap<>();
        private BarcodeType(int value) {
            this.value = value;
        }
        static {
            for (BarcodeType e : BarcodeType.values()) {
                map.put(e.value, e);
            }
        }
        public static BarcodeType valueOf(int type) {
            return (BarcodeType) map.get(type);
        }
    }

    /**
     * Output of the decode calls. barcodeType uses the same numeric codes as DecoderType.
     */
    public static class Result
    {
        public BarcodeType barcodeType;
        public String barcodeTypeName;
        public BKKeyValue[] extra;
        public String characterSet;
        public String textualData;
        public byte[] binaryData;
        public BKLocation location;
    }

    public static class BKKeyValue
    {
        public String key;
        public String value;
    }

    public static class BKLocation
    {
        public BKLocation(){
            // Room for four corner points. The slots start as null and are not filled here.
            points = new BKPoint[4];
        }
        public BKPoint[] points;
    }

    public static class BKPoint
    {
        public float x,y;
    }

    /**
     * Produces row-major gray bytes of exactly width*height, with no row padding, using the first
     * of three paths that works. The caller's bitmap is never recycled here; the temporary copy is
     * recycled on both paths that create it.
     */
    public static BKImage BitmapToBKImage(final Bitmap bitmap)
    {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        Bitmap.Config config = bitmap.getConfig();
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int rowBytes = bitmap.getRowBytes();

        int totalPixels = width*height;

        byte[] imBytes = new byte[totalPixels];

        // Fast path: only ARGB_8888 bitmaps go straight to native code, and only a return of 1
        // counts as success. Any other return falls through to the copy below.
        if(config== Bitmap.Config.ARGB_8888) {
            int state = BitmapARGBToGrayscaleArray(bitmap, imBytes);
            if (state == 1) {
                return new BKImage(imBytes,width,height);
            }
        }
        // Drawing onto a fresh ARGB_8888 canvas converts any source format, such as RGB_565, into
        // the layout the native converter accepts.
        Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tempBitmap);
        Paint paint = new Paint();
        c.drawBitmap(bitmap,0,0,paint);
        int state = BitmapARGBToGrayscaleArray(tempBitmap, imBytes);
        if(state==1)
        {
            tempBitmap.recycle();
            return new BKImage(imBytes,width,height);
        }

        // Last resort in Java: each packed ARGB int from getPixels is split into channels, and
        // alpha is ignored.
        int[] pixels = new int[totalPixels];

        tempBitmap.getPixels(pixels,0,width,0,0,width,height);

        for(int i = 0; i<totalPixels;i++)
        {
            int pixel = pixels[i];
            int red = ((pixel >> 16 )& 0xFF);
            int green = ((pixel >> 8)& 0xFF);
            int blue= ((pixel& 0xFF));
            // Uses the well-known 0.299, 0.587, 0.114 luma weights and truncates. For 0xFF8040C0:
            // 128*0.299 + 64*0.587 + 192*0.114 = 97.728, which gives 97.
            int gray = (int) ((red*0.299) + (green*0.587)+( blue*0.114));
            // Keeps the value within 0 to 255 before narrowing it to a byte.
            if(gray<0) gray = 0;
            if(gray>255) gray = 255;
            // Values above 127 are stored as negative Java bytes, but the unsigned bit pattern is
            // kept.
            imBytes[i] = (byte) gray;

        }

        BKImage result = new BKImage(imBytes, width,height);
        tempBitmap.recycle();
        return result;
    }

    /**
     * Joins the body line by line and drops line terminators, so multi-line text arrives as one
     * line. On a read error it returns whatever was read up to that point rather than throwing.
     */
    private static String readStream(InputStream is) {
        StringBuffer responseBodyContent = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while(((line = in.readLine()) != null)) {
                responseBodyContent.append(line);
            }
        } catch(IOException e) {
            // Swallowed so that a partial body is still passed on.
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the connection's input stream.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return responseBodyContent.toString();
    }

    public static class BKImage
    {
        /**
         * Keeps the given array itself, so later writes to it by the caller show through. Decoding
         * expects pixels.length to be width*height, as BitmapToBKImage produces.
         */
        public BKImage(byte[] pixels, int width, int height)
        {
            this.pixels = pixels;
            this.width =width;
            this.height= height;
        }

        public byte[] pixels;

        public int width;

        public int height;
    }



    /**
     * Starts with the native version string and keeps it whenever the reflective lookup or read
     * fails.
     */
    public static String GetVersion()
    {
        String ver= GetLibVersion();
        // Prefer the version string of the Java wrapper when present
        try {
            Field field = SyledexVersion.class.getField("a");
            // For a static field the argument to get is ignored, so passing ver has no effect on
            // what is read.
            ver = (String) field.get(ver);
        } catch (NoSuchFieldException e) {
            return ver;
        } catch (IllegalAccessException e) {
            return ver;
        }
        return ver;
    }

    /**
     * Validates its arguments, stores the listener, has native code build the Config, then
     * registers that Config's per-decoder objects. The returned Config is ready for
     * SetEnabledDecoders and GetEnabledDecoders.
     */
    public static Config InitializeWithLicenseKey(Context appContext, String key, LicenseCheckListener listener)
    {
        // Bad arguments raise IllegalStateException, and a non-Application context, such as an
        // Activity, is refused.
        if (key == null) throw new IllegalStateException("Key can't be null");
        if (appContext == null) throw new IllegalStateException("Context can't be null");
        if (!(appContext instanceof Application)) throw new IllegalStateException("Context must be application context");
        // Overwrites any earlier listener. A null listener still produces a non-null reference
        // whose get returns null, so no result is delivered.
        licenseCheckListener = new WeakReference<>(listener);
        Config cfg = InitializeWithLicenseKeyNoCallback(appContext,key);
        // The order of these 28 calls must match DecoderType's codes 0 to 27. GetEnabledDecoders
        // pairs positions in this list with allDecoders, so reordering them would report the wrong
        // types.
        cfg.allConfigs.add(cfg.Aztec);
        cfg.allConfigs.add(cfg.AztecCompact);
        cfg.allConfigs.add(cfg.QR);
        cfg.allConfigs.add(cfg.QRMicro);
        cfg.allConfigs.add(cfg.Code128);
        cfg.allConfigs.add(cfg.Code93);
        cfg.allConfigs.add(cfg.Code39);
        cfg.allConfigs.add(cfg.Codabar);
        cfg.allConfigs.add(cfg.Code11);
        cfg.allConfigs.add(cfg.Msi);
        cfg.allConfigs.add(cfg.UpcA);
        cfg.allConfigs.add(cfg.UpcE);
        cfg.allConfigs.add(cfg.UpcE1);
        cfg.allConfigs.add(cfg.Ean13);
        cfg.allConfigs.add(cfg.Ean8);
        cfg.allConfigs.add(cfg.PDF417);
        cfg.allConfigs.add(cfg.PDF417Micro);
        cfg.allConfigs.add(cfg.Datamatrix);
        cfg.allConfigs.add(cfg.Code25);
        cfg.allConfigs.add(cfg.Interleaved25);
        cfg.allConfigs.add(cfg.ITF14);
        cfg.allConfigs.add(cfg.IATA25);
        cfg.allConfigs.add(cfg.Matrix25);
        cfg.allConfigs.add(cfg.Datalogic25);
        cfg.allConfigs.add(cfg.COOP25);
        cfg.allConfigs.add(cfg.Code32);
        cfg.allConfigs.add(cfg.Telepen);
        cfg.allConfigs.add(cfg.Dotcode);
        return cfg;
    }

    /**
     * Takes the response body, or null when no usable response was obtained, and builds the result
     * that the license task reports.
     */
    public static native LicenseCheckResult ProccessServerResponse(String responseBodyContent);

    public static native String GetDeviceId();

    /**
     * Returns 1 on success, the only value BitmapToBKImage accepts. It writes one byte per pixel
     * into imBytes, which is sized width*height.
     */
    public static native int BitmapARGBToGrayscaleArray(Bitmap bitmap, byte[] imBytes);

    private static native Config InitializeWithLicenseKeyNoCallback(Context appContext, String key);

    /**
     * Keys are the GlobalOption_ constants in Config.
     */
    public static native int GetGlobalOption(int key);
    public static native int SetGlobalOption(int key, int value);

    public static native int GetCustomOption(Config config, String key);
    public static native void SetCustomOption(Config config,String key, int value);
    public static native boolean IsDecoderBusy();
    /**
     * The listener type differs by image kind. Each overload reports results with the image that
     * was decoded.
     */
    public static native int DecodeImageAsync(Config config,Image image, DecodingImageResultListener listener);
    public static native int DecodeImageAsync(Config config, BKImage image, DecodingBKImageResultListener listener);
    /**
     * Blocking variant that returns the results directly instead of through a listener.
     */
    public static native Result[] DecodeImage(Config config,BKImage image);

    public static native String GetLicensingErrorMessage();
    public static native String GetLibVersion();

    /**
     * Checks a candidate string against the rules that Config.enableVINRestrictions refers to, for
     * the given character count.
     */
    public static native boolean IsStringVINCompliant(String vin, int charCount);
}
