// Stand-in for the barcode SDK's native library libSyledex (not in the tree): a Robolectric shadow
// of com.syledex.Syledex that supplies the native methods the SDK calls, in Java. It carries the
// licence state. Its init asks the licence server through the SDK's own CallServer path, at the URL
// that the setting syledex.licenseServer gives (default: LicenseServer, the local stand-in on
// 127.0.0.1, which always refuses). No licence is ever granted, so every decoder stays unlicensed
// and every decode returns no results; the stand-in holds no decoder of its own.
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(value = Syledex.class, isInAndroidSdk = false)
public class LibSyledex {

    private static final Map<Integer, Integer> globalOptions = new ConcurrentHashMap<>();
    private static final ExecutorService decoderThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libSyledex");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static volatile String licensingError = "Licence not checked";
    /** The configs whose first decode has been reported. */
    private static final Set<Syledex.Config> reported = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Replaces System.loadLibrary("Syledex"): there is no native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static Syledex.Config InitializeWithLicenseKeyNoCallback(Context appContext, String key) {
        Syledex.Config config = new Syledex.Config();
        try {
            for (Field field : Syledex.Config.class.getFields()) {
                if (!Syledex.SpecificConfig.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Syledex.SpecificConfig specific = (Syledex.SpecificConfig) field.getType().getDeclaredConstructor().newInstance();
                specific.decoderType = Syledex.DecoderType.valueOf(field.getName());
                specific.typeName = field.getName();
                specific.enabled = true;
                specific.licensed = false;
                for (Field option : field.getType().getFields()) {
                    if (option.getName().equals("checksumType")) {
                        option.set(specific, option.getType().getEnumConstants()[0]);
                    }
                }
                field.set(config, specific);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        config.decodingSpeed = Syledex.DecodingSpeed.Normal;
        config.formattingType = Syledex.FormattingType.Disabled;
        config.encodingCharacterSet = "";
        config.maximumResultsCount = 1;

        String url = System.getProperty("syledex.licenseServer");
        if (url == null || url.isEmpty()) {
            url = LicenseServer.url();
        }
        ReflectionHelpers.callStaticMethod(Syledex.class, "CallServer",
                ReflectionHelpers.ClassParameter.from(String.class, url));
        return config;
    }

    /**
     * Reads the licence server's answer for its reason. No key is valid here, so whatever the
     * answer, the result is a refusal and every decoder stays unlicensed.
     */
    @Implementation
    protected static Syledex.LicenseCheckResult ProccessServerResponse(String responseBodyContent) {
        Syledex.LicenseCheckResult result = new Syledex.LicenseCheckResult();
        if (responseBodyContent == null) {
            result.code = -1;
            result.message = "No answer from the licence server";
        } else {
            try {
                result.code = 1;
                result.message = new JSONObject(responseBodyContent).optString("message", "Licence refused");
            } catch (Exception e) {
                result.code = -1;
                result.message = "Unreadable answer from the licence server";
            }
        }
        licensingError = result.message;
        System.out.println("libSyledex: licence check: " + result.code + " " + result.message);
        return result;
    }

    @Implementation
    protected static int GetGlobalOption(int key) {
        return globalOptions.getOrDefault(key, 0);
    }

    @Implementation
    protected static int SetGlobalOption(int key, int value) {
        globalOptions.put(key, value);
        return 0;
    }

    /** No native converter: returns 0 so the SDK converts the bitmap in Java. */
    @Implementation
    protected static int BitmapARGBToGrayscaleArray(Bitmap bitmap, byte[] imBytes) {
        return 0;
    }

    /** Every decoder is unlicensed, and an unlicensed decoder returns nothing, whatever the image holds. */
    @Implementation
    protected static Syledex.Result[] DecodeImage(Syledex.Config config, Syledex.BKImage image) {
        if (image != null && reported.add(config)) {
            System.out.println("libSyledex: decoding " + image.width + "x" + image.height
                    + " images: no licensed decoder, no results (" + licensingError + ")");
        }
        return new Syledex.Result[0];
    }

    /** Decodes on the decoder's own thread; a frame that comes while it is busy is dropped (-1). */
    @Implementation
    protected static int DecodeImageAsync(Syledex.Config config, Syledex.BKImage image,
                                          Syledex.DecodingBKImageResultListener listener) {
        if (!busy.compareAndSet(false, true)) {
            return -1;
        }
        decoderThread.execute(() -> {
            try {
                listener.onDecoded(DecodeImage(config, image), image);
            } finally {
                busy.set(false);
            }
        });
        return 0;
    }

    @Implementation
    protected static int DecodeImageAsync(Syledex.Config config, Image image,
                                          Syledex.DecodingImageResultListener listener) {
        if (!busy.compareAndSet(false, true)) {
            return -1;
        }
        decoderThread.execute(() -> {
            try {
                listener.onDecoded(DecodeImage(config, null), image);
            } finally {
                busy.set(false);
            }
        });
        return 0;
    }
}
