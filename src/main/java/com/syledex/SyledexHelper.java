/*
 * Converts a SyledexConfig to and from JSON, loads settings from a file, an HTTPS URL or a named
 * template in a raw resource, and decodes one Bitmap in the background. Writing runs
 * configToJSONString, then writeDecoderJson, then the per-symbology and general nodes. Reading
 * runs from a text source through applyConfigFromString or the template lookup into
 * applyJsonToConfig, applyDecoderJson, applyAllSpecificJson and applyGeneralJson. Reading changes
 * the given config in place, and some general keys change static SyledexConfig state. Loaders
 * report through notifySuccess and notifyFailure: on the main looper for URLs, otherwise on the
 * calling thread.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class with static methods used by syledex for various tasks.
 */
@SuppressWarnings("ALL")
public class SyledexHelper {
  /**
   * Tag that putJsonValue passes to SyledexLog when a key cannot be written.
   */
  private static final String logTag = SyledexHelper.class.getSimpleName();

  /**
   * True for the symbologies whose minimum and maximum lengths are serialised. specificToJson
   * consults it, so types outside this list, such as Aztec, QR, UpcA or Dotcode, write only their
   * enabled flag. applySpecificJson does not use it, so length keys in a loaded file are still
   * passed to setLengthRange for any type.
   */
  private static boolean hasLengthRange(Syledex.SpecificConfig specConfig) {
    return specConfig instanceof Syledex.Code128Config
        || specConfig instanceof Syledex.Code93Config
        || specConfig instanceof Syledex.Code39Config
        || specConfig instanceof Syledex.CodabarConfig
        || specConfig instanceof Syledex.Code11Config
        || specConfig instanceof Syledex.MsiConfig
        || specConfig instanceof Syledex.Code25Config
        || specConfig instanceof Syledex.Interleaved25Config
        || specConfig instanceof Syledex.IATA25Config
        || specConfig instanceof Syledex.Matrix25Config
        || specConfig instanceof Syledex.Datalogic25Config
        || specConfig instanceof Syledex.COOP25Config
        || specConfig instanceof Syledex.Code32Config
        || specConfig instanceof Syledex.TelepenConfig;
  }

  /**
   * Builds the "decoder" node: one child per symbology keyed by its typeName, plus a "general"
   * child, then stores it on the root. Errors are swallowed by putJsonValue, so a bad value drops
   * one key rather than aborting the whole string.
   */
  private static void writeDecoderJson(SyledexConfig syledexConfig, JSONObject configJson) {
    JSONObject decoder = new JSONObject();

    Syledex.Config decoderConfig = syledexConfig.getDecoderConfig();

    // Symbology nodes are written before general, matching the order in which applyDecoderJson
    // reads them back.
    writeSpecificConfigs(decoderConfig, decoder);
    writeGeneralJson(syledexConfig, decoder);
    

    putJsonValue("decoder", decoder, configJson);
  }

  /**
   * Every key is written through here. JSONObject.put throws JSONException for a null name or a
   * non-finite number such as a NaN line width; this only logs at debug level and leaves the key
   * out. The output can therefore lack a field, which applyJsonToConfig then leaves unchanged on
   * load.
   */
  private static void putJsonValue(String name, Object value, JSONObject configJson) {
    try {
      configJson.put(name, value);
    } catch (JSONException e) {
      SyledexLog.d(logTag, name + " is not added in config json: " + e.getMessage());
    }
  }

  /**
   * Writes one node for each of the 28 symbology fields of Syledex.Config, keyed by typeName so
   * applyAllSpecificJson finds it under the same name. Types with extra settings use their own
   * converter; the rest use specificToJson alone.
   */
  private static void writeSpecificConfigs(Syledex.Config decoderConfig, JSONObject decoder) {

    putJsonValue(decoderConfig.Aztec.typeName, specificToJson(decoderConfig.Aztec), decoder);
    putJsonValue(decoderConfig.AztecCompact.typeName, specificToJson(decoderConfig.AztecCompact),
        decoder);
    putJsonValue(decoderConfig.QR.typeName, specificToJson(decoderConfig.QR), decoder);
    putJsonValue(decoderConfig.QRMicro.typeName, specificToJson(decoderConfig.QRMicro), decoder);
    putJsonValue(decoderConfig.Code128.typeName, specificToJson(decoderConfig.Code128), decoder);
    putJsonValue(decoderConfig.Code93.typeName, specificToJson(decoderConfig.Code93), decoder);
    putJsonValue(decoderConfig.Code39.typeName, code39ConfigToJson(decoderConfig.Code39), decoder);
    putJsonValue(decoderConfig.Codabar.typeName, specificToJson(decoderConfig.Codabar), decoder);
    putJsonValue(decoderConfig.Code11.typeName, code11ConfigToJson(decoderConfig.Code11), decoder);
    putJsonValue(decoderConfig.Msi.typeName, msiConfigToJson(decoderConfig.Msi), decoder);
    putJsonValue(decoderConfig.UpcA.typeName, specificToJson(decoderConfig.UpcA), decoder);
    putJsonValue(decoderConfig.UpcE.typeName, upcEConfigToJson(decoderConfig.UpcE), decoder);
    putJsonValue(decoderConfig.UpcE1.typeName, upcE1ConfigToJson(decoderConfig.UpcE1), decoder);
    putJsonValue(decoderConfig.Ean13.typeName, specificToJson(decoderConfig.Ean13), decoder);
    putJsonValue(decoderConfig.Ean8.typeName, specificToJson(decoderConfig.Ean8), decoder);
    putJsonValue(decoderConfig.PDF417.typeName, specificToJson(decoderConfig.PDF417), decoder);
    putJsonValue(decoderConfig.PDF417Micro.typeName, specificToJson(decoderConfig.PDF417Micro),
        decoder);
    putJsonValue(decoderConfig.Datamatrix.typeName, datamatrixConfigToJson(decoderConfig.Datamatrix),
        decoder);
    putJsonValue(decoderConfig.Code25.typeName, code25ConfigToJson(decoderConfig.Code25), decoder);
    putJsonValue(decoderConfig.Interleaved25.typeName,
        interleaved25ConfigToJson(decoderConfig.Interleaved25), decoder);
    putJsonValue(decoderConfig.ITF14.typeName, specificToJson(decoderConfig.ITF14), decoder);
    putJsonValue(decoderConfig.IATA25.typeName, iata25ConfigToJson(decoderConfig.IATA25), decoder);
    putJsonValue(decoderConfig.Matrix25.typeName, matrix25ConfigToJson(decoderConfig.Matrix25),
        decoder);
    putJsonValue(decoderConfig.Datalogic25.typeName,
        datalogic25ConfigToJson(decoderConfig.Datalogic25), decoder);
    putJsonValue(decoderConfig.COOP25.typeName, coop25ConfigToJson(decoderConfig.COOP25), decoder);
    putJsonValue(decoderConfig.Code32.typeName, specificToJson(decoderConfig.Code32), decoder);
    putJsonValue(decoderConfig.Telepen.typeName, specificToJson(decoderConfig.Telepen), decoder);
    putJsonValue(decoderConfig.Dotcode.typeName, specificToJson(decoderConfig.Dotcode), decoder);

  }

  /**
   * Like each checksum converter below, this adds the checksum enum's ordinal to the base node.
   * The stored integer is the ordinal, so reordering that enum's constants changes which setting a
   * saved file selects.
   */
  private static JSONObject msiConfigToJson(Syledex.MsiConfig config) {
    JSONObject json = specificToJson(config);
    putJsonValue("checksum", config.checksumType.ordinal(), json);
    return json;
  }

  private static JSONObject code11ConfigToJson(Syledex.Code11Config config) {
    JSONObject json = specificToJson(config);
    putJsonValue("checksum", config.checksumType.ordinal(), json);
    return json;
  }

  private static JSONObject code39ConfigToJson(Syledex.Code39Config config) {
    JSONObject json = specificToJson(config);
    putJsonValue("checksum", config.checksumType.ordinal(), json);
    return json;
  }

  private static JSONObject code25ConfigToJson(Syledex.Code25Config config) {
    JSONObject json = specificToJson(config);
    putJsonValue("checksum", config.checksumType.ordinal(), json);
    return json;
  }

  private static JSONObject interleaved25ConfigToJson(Syledex.Interleaved25Config config) {
      JSONObject json = specificToJson(config);
      putJsonValue("checksum", config.checksumType.ordinal(), json);
      return json;
  }

  private static JSONObject iata25ConfigToJson(Syledex.IATA25Config config) {
      JSONObject json = specificToJson(config);
      putJsonValue("checksum", config.checksumType.ordinal(), json);
      return json;
  }

  private static JSONObject matrix25ConfigToJson(Syledex.Matrix25Config config) {
      JSONObject json = specificToJson(config);
      putJsonValue("checksum", config.checksumType.ordinal(), json);
      return json;
  }

  private static JSONObject datalogic25ConfigToJson(Syledex.Datalogic25Config config) {
      JSONObject json = specificToJson(config);
      putJsonValue("checksum", config.checksumType.ordinal(), json);
      return json;
  }

  private static JSONObject coop25ConfigToJson(Syledex.COOP25Config config) {
      JSONObject json = specificToJson(config);
      putJsonValue("checksum", config.checksumType.ordinal(), json);
      return json;
  }

  /**
   * Writes dpmMode as 1 or 0 rather than a boolean. applySpecificJson reads it with getInt and
   * treats only 1 as true, so a stored 2 turns DPM mode off.
   */
  private static JSONObject datamatrixConfigToJson(Syledex.DatamatrixConfig config) {
    JSONObject json = specificToJson(config);
    putJsonValue("dpmMode", config.dpmMode ? 1 : 0, json);
    return json;
  }

  /**
   * UPC-E and UPC-E1 add expandToUPCA as a plain boolean, and applySpecificJson reads it back only
   * for these two types.
   */
  private static JSONObject upcEConfigToJson(Syledex.UpcEConfig config) {
    JSONObject json = specificToJson(config);
    putJsonValue("expandToUPCA", config.expandToUPCA, json);
    return json;
  }

  private static JSONObject upcE1ConfigToJson(Syledex.UpcE1Config config) {
    JSONObject json = specificToJson(config);
    putJsonValue("expandToUPCA", config.expandToUPCA, json);
    return json;
  }

  /**
   * Base node for every symbology: enabled is always written, lengths only for types that
   * hasLengthRange accepts. Each call returns a fresh JSONObject that the type-specific converters
   * extend.
   */
  private static JSONObject specificToJson(Syledex.SpecificConfig specConfig) {
    JSONObject specs = new JSONObject();

    putJsonValue("enabled", specConfig.enabled, specs);
    if (hasLengthRange(specConfig)) {
      putJsonValue("minimumLength", specConfig.minimumLength, specs);
      putJsonValue("maximumLength", specConfig.maximumLength, specs);
    }
    return specs;
  }

  private static void writeGeneralJson(SyledexConfig syledexConfig, JSONObject decoder) {
    JSONObject general = generalToJson(syledexConfig);

    putJsonValue("general", general, decoder);
  }

  /**
   * Collects the "general" decoding settings. decodingSpeed and formattingType are stored as
   * ordinals, and applyGeneralJson reads them back through each enum's valueOf(int).
   */
  private static JSONObject generalToJson(SyledexConfig syledexConfig) {
    JSONObject general = new JSONObject();

    Syledex.Config decoder = syledexConfig.getDecoderConfig();

    // maxThreads and the multicode caching values come from static SyledexConfig state, not from
    // this instance, so every config serialises the same values for them.
    putJsonValue("maxThreads", SyledexConfig.GetThreadsLimit(), general);
    putJsonValue("decodingSpeed", decoder.decodingSpeed.ordinal(), general);

    // The region is written as four flat keys. applyGeneralJson needs all four present to restore
    // it.
    putJsonValue("roi_x", syledexConfig.getRegionOfInterest().left, general);
    putJsonValue("roi_y", syledexConfig.getRegionOfInterest().top, general);
    putJsonValue("roi_w", syledexConfig.getRegionOfInterest().width, general);
    putJsonValue("roi_h", syledexConfig.getRegionOfInterest().height, general);

    putJsonValue("formattingType", decoder.formattingType.ordinal(), general);
    putJsonValue("duplicatesDelayMs", decoder.duplicatesDelayMs, general);
    putJsonValue("encodingCharacterSet", decoder.encodingCharacterSet, general);
    putJsonValue("multicodeCachingEnabled", SyledexConfig.IsMulticodeCachingEnabled(), general);
    putJsonValue("multicodeCachingDuration", SyledexConfig.GetMulticodeCachingDuration(), general);
    putJsonValue("enableMisshaped1D", decoder.enableMisshaped1D, general);
    putJsonValue("upcEanDeblur", decoder.upcEanDeblur, general);
    putJsonValue("enableVINRestrictions", decoder.enableVINRestrictions, general);

    // These two keys are written here and again at the root by configToJSONString.
    // applyJsonToConfig reads them only from the root; applyGeneralJson does not read them.
    putJsonValue("barcodeThumbnailOnResult",
        syledexConfig.getThumbnailOnResulEnabled(), general);
    putJsonValue("thresholdBetweenDuplicatesScans",
        syledexConfig.getThresholdBetweenDuplicatesScans(), general);

    return general;
  }

  /**
   * Serialises the whole config into a compact JSON string: the decoder node, then display and
   * feedback flags at the root. The key names match those applyJsonToConfig reads, so a saved
   * string can be loaded again through applyConfigSettingsFromFile.
   */
  public static String configToJSONString(SyledexConfig syledexConfig) {
    JSONObject returnJson = new JSONObject();

    writeDecoderJson(syledexConfig, returnJson);

    putJsonValue("locationLineColor", syledexConfig.getLocationLineColor(), returnJson);
    putJsonValue("locationLineWidth", syledexConfig.getLocationLineWidth(), returnJson);

    putJsonValue("roiLineColor", syledexConfig.getRoiLineColor(), returnJson);
    putJsonValue("roiLineWidth", syledexConfig.getRoiLineWidth(), returnJson);
    putJsonValue("roiOverlayBackgroundColor", syledexConfig.getRoiOverlayBackgroundColor(), returnJson);
    putJsonValue("closeSessionOnResultEnabled", syledexConfig.isCloseSessionOnResultEnabled(),
        returnJson);
    putJsonValue("imageResultEnabled", syledexConfig.isImageResultEnabled(), returnJson);
    putJsonValue("locationInImageResultEnabled", syledexConfig.isLocationInImageResultEnabled(),
        returnJson);
    putJsonValue("locationInPreviewEnabled", syledexConfig.isLocationInPreviewEnabled(), returnJson);
    putJsonValue("pinchToZoomEnabled", syledexConfig.isPinchToZoomEnabled(), returnJson);
    putJsonValue("regionOfInterestVisible", syledexConfig.isRegionOfInterestVisible(), returnJson);
    // Resolution is stored as its ordinal and restored by indexing SyledexResolution.values(). For
    // example, a stored 1 always maps back to the second constant, so the two sides agree only
    // while the enum order is unchanged.
    putJsonValue("syledexResolution", syledexConfig.getSyledexResolution().ordinal(), returnJson);
    putJsonValue("beepOnSuccessEnabled", syledexConfig.isBeepOnSuccessEnabled(), returnJson);
    putJsonValue("vibrateOnSuccessEnabled", syledexConfig.isVibrateOnSuccessEnabled(), returnJson);
    putJsonValue("barcodeThumbnailOnResult",
        syledexConfig.getThumbnailOnResulEnabled(), returnJson);
    putJsonValue("thresholdBetweenDuplicatesScans",
        syledexConfig.getThresholdBetweenDuplicatesScans(), returnJson);

    return returnJson.toString();
  }


  /**
   * Applies a root config object to syledexConfig in place. Every key is optional, and an absent
   * key keeps the current value. A present key of the wrong type makes getInt or getBoolean throw
   * JSONException. Nothing is rolled back, so a failure on a later key leaves earlier settings,
   * decoder ones included, already changed.
   */
  public static void applyJsonToConfig(SyledexConfig syledexConfig, JSONObject configJson) throws JSONException {
    // The decoder node is applied first, so a bad decoder entry aborts before any root display
    // setting is touched.
    if (configJson.has("decoder")) {
      applyDecoderJson(syledexConfig, configJson.getJSONObject("decoder"));
    }

    if (configJson.has("locationLineColor")) {
      syledexConfig.setLocationLineColor(configJson.getInt("locationLineColor"));
    }
    if (configJson.has("locationLineWidth")) {
      // Widths are read as doubles and narrowed to float, matching the float values
      // configToJSONString writes.
      syledexConfig.setLocationLineWidth((float) configJson.getDouble("locationLineWidth"));
    }
    if (configJson.has("roiLineColor")) {
      syledexConfig.setRoiLineColor(configJson.getInt("roiLineColor"));
    }
    if (configJson.has("roiLineWidth")) {
      syledexConfig.setRoiLineWidth((float) configJson.getDouble("roiLineWidth"));
    }
    if (configJson.has("roiOverlayBackgroundColor")) {
      syledexConfig.setRoiOverlayBackgroundColor(
              configJson.getInt("roiOverlayBackgroundColor")
      );
    }
    if (configJson.has("closeSessionOnResultEnabled")) {
      syledexConfig.setCloseSessionOnResultEnabled(
          configJson.getBoolean("closeSessionOnResultEnabled"));
    }
    if (configJson.has("imageResultEnabled")) {
      syledexConfig.setImageResultEnabled(configJson.getBoolean("imageResultEnabled"));
    }
    if (configJson.has("locationInImageResultEnabled")) {
      syledexConfig.setLocationInImageResultEnabled(
          configJson.getBoolean("locationInImageResultEnabled"));
    }
    if (configJson.has("locationInPreviewEnabled")) {
      syledexConfig.setLocationInPreviewEnabled(configJson.getBoolean("locationInPreviewEnabled"));
    }
    if (configJson.has("pinchToZoomEnabled")) {
      syledexConfig.setPinchToZoomEnabled(configJson.getBoolean("pinchToZoomEnabled"));
    }
    if (configJson.has("regionOfInterestVisible")) {
      syledexConfig.setRegionOfInterestVisible(configJson.getBoolean("regionOfInterestVisible"));
    }
    // An ordinal outside SyledexResolution.values(), negative ones included, would throw
    // ArrayIndexOutOfBoundsException; it is rethrown as a JSONException to match the other
    // bad-node failures.
    if (configJson.has("syledexResolution")) {
      try {
        syledexConfig.setSyledexResolution(
            SyledexResolution.values()[configJson.getInt("syledexResolution")]);
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new JSONException("syledexResolution node is not correct. " + e.getMessage());
      }
    }
    if (configJson.has("beepOnSuccessEnabled")) {
      syledexConfig.setBeepOnSuccessEnabled(configJson.getBoolean("beepOnSuccessEnabled"));
    }
    if (configJson.has("vibrateOnSuccessEnabled")) {
      syledexConfig.setVibrateOnSuccessEnabled(configJson.getBoolean("vibrateOnSuccessEnabled"));
    }
    if (configJson.has("thresholdBetweenDuplicatesScans")) {
      syledexConfig.setThresholdBetweenDuplicatesScans(
          configJson.getInt("thresholdBetweenDuplicatesScans"));
    }
          if (configJson.has("barcodeThumbnailOnResult")) {
              syledexConfig.setThumbnailOnResultEnabled(
                      configJson.getBoolean("barcodeThumbnailOnResult"));
          }
    }

  /**
   * Symbology nodes are applied before general. applyAllSpecificJson runs even when the decoder
   * node has no symbology keys, so its SetEnabledDecoders call happens on every load that has a
   * decoder node.
   */
  private static void applyDecoderJson(SyledexConfig syledexConfig, JSONObject decoder) throws JSONException {
    Syledex.Config decoderConfig = syledexConfig.getDecoderConfig();

    applyAllSpecificJson(decoderConfig, decoder);

    // With no general node, the thread limit, speed, region and the other general settings keep
    // their current values.
    if (decoder.has("general")) {
      applyGeneralJson(syledexConfig, decoder);
    }
  }

  /**
   * maxThreads and the two multicode caching keys go to static SyledexConfig setters, so a load
   * here affects more than this instance. IllegalArgumentException from those setters is wrapped
   * in JSONException, giving callers one failure type.
   */
  private static void applyGeneralJson(SyledexConfig syledexConfig, JSONObject decoder) throws JSONException {
    Syledex.Config decoderConfig = syledexConfig.getDecoderConfig();

    JSONObject generalNode = decoder.getJSONObject("general");

    if (generalNode.has("maxThreads")) {
      try {
        SyledexConfig.SetThreadsLimit(generalNode.getInt("maxThreads"));
      } catch (IllegalArgumentException e) {
        throw new JSONException("maxThreads node is not correct. " + e.getMessage());
      }
    }
    if (generalNode.has("decodingSpeed")) {
      Syledex.DecodingSpeed decodingSpeed = Syledex.DecodingSpeed.valueOf(
          generalNode.getInt("decodingSpeed"));
      // valueOf returns null for an integer with no matching speed, and that is reported as a bad
      // node, leaving the current speed.
      if (decodingSpeed == null) {
        throw new JSONException("decodingSpeed node is not correct");
      }
      decoderConfig.decodingSpeed = decodingSpeed;
    }

    // Any one ROI key triggers the update, but getInt throws JSONException for a missing key, so
    // all four must be present. A node holding only roi_x and roi_y fails the whole load. A region
    // rejected by setRegionOfInterest arrives as IllegalArgumentException and is rewrapped.
    if (generalNode.has("roi_x") || generalNode.has("roi_y")
        || generalNode.has("roi_w") || generalNode.has("roi_h")) {
      try {
        syledexConfig.setRegionOfInterest(
            generalNode.getInt("roi_x"),
            generalNode.getInt("roi_y"),
            generalNode.getInt("roi_w"),
            generalNode.getInt("roi_h"));
      } catch (IllegalArgumentException e) {
        throw new JSONException("ROI nodes are not correct. " + e.getMessage());
      }
    }

    if (generalNode.has("formattingType")) {
      Syledex.FormattingType formattingType = Syledex.FormattingType.valueOf(
          generalNode.getInt("formattingType"));
      if (formattingType == null) {
        throw new JSONException("formattingType node is not correct");
      }
      decoderConfig.formattingType = formattingType;
    }

    // duplicatesDelayMs and encodingCharacterSet are copied as given, with no range or name check
    // here.
    if (generalNode.has("duplicatesDelayMs")) {
      decoderConfig.duplicatesDelayMs = generalNode.getInt("duplicatesDelayMs");
    }

    if (generalNode.has("encodingCharacterSet")) {
      decoderConfig.encodingCharacterSet = generalNode.getString("encodingCharacterSet");
    }

    if (generalNode.has("multicodeCachingEnabled")) {
      try {
        SyledexConfig.SetMulticodeCachingEnabled(
            generalNode.getBoolean("multicodeCachingEnabled"));
      } catch (IllegalArgumentException e) {
        throw new JSONException("multicodeCachingEnabled node is not correct. " + e.getMessage());
      }
    }
    if (generalNode.has("multicodeCachingDuration")) {
      try {
        SyledexConfig.SetMulticodeCachingDuration(
            generalNode.getInt("multicodeCachingDuration"));
      } catch (IllegalArgumentException e) {
        throw new JSONException(
            "multicodeCachingDuration node is not correct. " + e.getMessage());
      }
    }
    if (generalNode.has("enableMisshaped1D")) {
        decoderConfig.enableMisshaped1D = generalNode.getBoolean("enableMisshaped1D");
    }
    if (generalNode.has("upcEanDeblur")) {
        decoderConfig.upcEanDeblur = generalNode.getBoolean("upcEanDeblur");
    }
    if (generalNode.has("enableVINRestrictions")) {
        decoderConfig.enableVINRestrictions = generalNode.getBoolean("enableVINRestrictions");
    }
  }

  /**
   * Synchronous loader: reads the file and invokes the callback on the calling thread before
   * returning. A missing file makes FileInputStream throw, which ends in onFail. readFileText
   * never returns null, so the "Read from file failed" branch is not reached from here.
   */
  public static void applyConfigSettingsFromFile(SyledexConfig syledexConfig, String filePath,
                                                 SyledexConfigCallback configSettingsCallback) {

    try {
      String fileText = readFileText(filePath);

      applyConfigFromString(
          fileText,
          syledexConfig,
          configSettingsCallback,
          "Read from file failed",
          false);
    }
    catch (Exception e) {
      // Passes e.getCause() rather than e as the cause, so an exception thrown directly, with no
      // cause of its own, reaches onFail with a null cause.
      notifyFailure(configSettingsCallback, e.getMessage(), e.getCause(), false);
    }
  }

  /**
   * A null text is reported as a failure with failureMessage. Non-null text that is empty or not JSON
   * throws JSONException up to the caller's catch.
   */
  private static void applyConfigFromString(String fileText, SyledexConfig syledexConfig,
                                            SyledexConfigCallback configSettingsCallback,
                                            String failureMessage,
                                            boolean async) throws JSONException {
    // Empty text reaches new JSONObject and throws, so only null selects the failureMessage
    // branch. On the URL path, null means a response outside 200 to 299.
    if (fileText != null) {
      JSONObject configJson = new JSONObject(fileText);
      applyJsonToConfig(syledexConfig, configJson);
      // Success is reported only after every key has been applied. Any JSONException skips this
      // and propagates.
      notifySuccess(configSettingsCallback, async);
    }
    else {
      notifyFailure(configSettingsCallback, failureMessage, null, async);
    }
  }

  /**
   * Asynchronous loader: the download and the config changes run on a new Thread, and callbacks
   * are posted to the main looper. The method returns before any network activity, and
   * syledexConfig is modified on that worker thread.
   */
  public static void applyConfigSettingsFromURL(SyledexConfig syledexConfig, String url,
                                                SyledexConfigCallback syledexConfigCallback) {
    final SyledexConfig finalSyledexConfig = syledexConfig;
    final SyledexConfigCallback finalConfigSettingsCallback = syledexConfigCallback;
    new Thread() {
      @Override
      public void run() {
        try {
          String fileText = fetchUrlText(url);

          applyConfigFromString(
              fileText,
              finalSyledexConfig,
              finalConfigSettingsCallback,
              "URL connection failed",
              true);
        }
        catch (Exception e) {
          // This catch covers connection, cast, read and parse failures alike, and posts onFail to
          // the main looper.
          notifyFailure(finalConfigSettingsCallback, e.getMessage(), e.getCause(), true);
        }
      }
    }.start();
  }

  /**
   * Loads one named template from the raw templates resource, whose root object maps template
   * names to config objects. The selected child is applied with applyJsonToConfig. Everything runs
   * on the calling thread, including the callbacks.
   */
  public static void applyConfigSettingsFromTemplate(
      Context context,
      SyledexConfig syledexConfig,
      SyledexConfigTemplate configTemplate,
      SyledexConfigCallback syledexConfigCallback) {
    try {
      String fileText = readTemplatesRaw(context);

      // An empty resource and an unknown template name give the same "not found" failure.
      // Non-empty text that is not JSON throws and is handled by the catch.
      if (!fileText.isEmpty()) {
        JSONObject rootTemplatesConfigJSON = new JSONObject(fileText);

        if (rootTemplatesConfigJSON.has(configTemplate.getTemplateName())) {
          applyJsonToConfig(syledexConfig, rootTemplatesConfigJSON.getJSONObject(configTemplate.getTemplateName()));
          notifySuccess(syledexConfigCallback, false);
        } else {
          notifyFailure(syledexConfigCallback, "Template " + configTemplate.getTemplateName() + " not found", null, false);
        }
      }
      else {
        notifyFailure(syledexConfigCallback, "Template " + configTemplate.getTemplateName() + " not found", null, false);
      }
    }

    catch (Exception e) {
      notifyFailure(syledexConfigCallback, e.getMessage(), e.getCause(), false);
      // Unlike the file and URL paths, this catch also prints the stack trace after notifying.
      e.printStackTrace();
    }
  }

  ////////// Helper PRIVATE static methods
  ///////////////////////

  private static String readFileText(String filePath) throws Exception {
    // Both try-with-resources and readStream's reader close the FileInputStream; closing it a
    // second time has no effect.
    File file = new File(filePath);
    try (FileInputStream fis = new FileInputStream(file)) {
      return readStream(fis);
    }
  }

  /**
   * Performs a blocking HTTPS GET and returns the body text, or null for a status outside 200 to
   * 299. It must run off the main thread; applyConfigSettingsFromURL gives it a worker thread.
   */
  private static String fetchUrlText(String urlStr) throws Exception {
    URL url = new URL(urlStr);
    // The cast accepts only HTTPS connections. An http: URL yields a plain HttpURLConnection and
    // throws ClassCastException, which the caller reports through onFail.
    HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
    httpsConn.setRequestProperty("Content-Type", "application/json");
    httpsConn.setRequestMethod("GET");
    // Only the connect phase is bounded, at 15 * 1000 = 15 000 ms.
    httpsConn.setConnectTimeout(15 * 1000);
    httpsConn.connect();

    // The accepted range is 200 to 299: 200 and 204 pass, while 304 or 404 fall through to null.
    if (httpsConn.getResponseCode() >= HttpURLConnection.HTTP_OK
        && httpsConn.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {

      try (InputStream is = httpsConn.getInputStream()) {
        return readStream(is);
      }
    }

    return null;
  }

  /**
   * Reads R.raw.templates through the context's resources and joins its lines with no separator,
   * unlike readStream. A line break in valid JSON can only sit between tokens, so parsing gives
   * the same result.
   */
  private static String readTemplatesRaw(Context context) throws Exception {
    try (
        InputStreamReader stream = new InputStreamReader(context.getResources().openRawResource(R.raw.templates));
        BufferedReader bufferedReader = new BufferedReader(stream)
    ) {
      StringBuilder textBuilder = new StringBuilder();

      String line;
        while ((line = bufferedReader.readLine()) != null) {
          textBuilder.append(line);
        }

        return textBuilder.toString();
    }
  }

  /**
   * Reads the whole stream line by line and ends every line, the last included, with "\n". An
   * empty stream gives "" and a single line "x" gives "x\n". Closing the reader also closes is.
   */
  private static String readStream(InputStream is) throws Exception {
    try (
        InputStreamReader stream = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(stream)
    ) {
      StringBuilder textBuilder = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        textBuilder.append(line).append("\n");
      }

      return textBuilder.toString();
    }
  }

  /**
   * A null callback is ignored. With async true the call is posted to the main looper; otherwise
   * it runs on the caller's thread before the public method returns.
   */
  private static void notifySuccess(final SyledexConfigCallback callback, boolean async) {
    if (callback != null) {
      if (async) {
        // A new Handler on the main looper is created for each post, so this works from a plain
        // worker thread that has no looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (callback != null) callback.onSuccess();
          }
        });
      }
      else {
        callback.onSuccess();
      }
    }
  }

  /**
   * Failures follow the same threading rule as notifySuccess and wrap the message and cause in a
   * SyledexException.
   */
  private static void notifyFailure(final SyledexConfigCallback callback, final String msg,
                                    final Throwable cause, boolean async) {
    if (callback != null) {
      if (async) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (callback != null) callback.onFail(new SyledexException(msg, cause));
          }
        });
      }
      else {
        callback.onFail(new SyledexException(msg, cause));
      }
    }
  }

  /**
   * SetEnabledDecoders is called with an empty array before any symbology node is read, so the
   * enabled values taken from JSON are applied after it and are not overwritten. A type with no
   * node, or no enabled key, keeps whatever state that call leaves.
   */
  private static void applyAllSpecificJson(Syledex.Config decoderConfig, JSONObject decoderNode) throws JSONException {
    decoderConfig.SetEnabledDecoders(new Syledex.DecoderType[0]);

    applySpecificJson(decoderConfig.Aztec, decoderNode);
    applySpecificJson(decoderConfig.AztecCompact, decoderNode);
    applySpecificJson(decoderConfig.QR, decoderNode);
    applySpecificJson(decoderConfig.QRMicro, decoderNode);

    applySpecificJson(decoderConfig.Code128, decoderNode);
    applySpecificJson(decoderConfig.Code93, decoderNode);
    applySpecificJson(decoderConfig.Code39, decoderNode);
    applySpecificJson(decoderConfig.Codabar, decoderNode);
    applySpecificJson(decoderConfig.Code11, decoderNode);
    applySpecificJson(decoderConfig.Msi, decoderNode);

    applySpecificJson(decoderConfig.UpcA, decoderNode);
    applySpecificJson(decoderConfig.UpcE, decoderNode);
    applySpecificJson(decoderConfig.UpcE1, decoderNode);

    applySpecificJson(decoderConfig.Ean13, decoderNode);
    applySpecificJson(decoderConfig.Ean8, decoderNode);

    applySpecificJson(decoderConfig.PDF417, decoderNode);
    applySpecificJson(decoderConfig.PDF417Micro, decoderNode);

    applySpecificJson(decoderConfig.Datamatrix, decoderNode);

    applySpecificJson(decoderConfig.Code25, decoderNode);
    applySpecificJson(decoderConfig.Interleaved25, decoderNode);
    applySpecificJson(decoderConfig.ITF14, decoderNode);
    applySpecificJson(decoderConfig.IATA25, decoderNode);
    applySpecificJson(decoderConfig.Matrix25, decoderNode);
    applySpecificJson(decoderConfig.Datalogic25, decoderNode);
    applySpecificJson(decoderConfig.COOP25, decoderNode);

    applySpecificJson(decoderConfig.Code32, decoderNode);
    applySpecificJson(decoderConfig.Telepen, decoderNode);
    applySpecificJson(decoderConfig.Dotcode, decoderNode);

    
  }

  /**
   * Applies one symbology node found under the config's typeName; with no node the config is
   * untouched. Each sub-key is optional, and type-specific keys are ignored on types they do not
   * belong to.
   */
  private static void applySpecificJson(Syledex.SpecificConfig specConfig,
      JSONObject decoderNode) throws JSONException {
    if (decoderNode.has(specConfig.typeName)) {
      JSONObject spec = decoderNode.getJSONObject(specConfig.typeName);

      if (spec.has("enabled")) {
        specConfig.enabled = spec.getBoolean("enabled");
      }

      // -1 marks a length key as absent, so a stored -1 is treated the same as a missing key.
      int minLen = -1;
      int maxLen = -1;
      if (spec.has("minimumLength")) {
        minLen = spec.getInt("minimumLength");
      }
      if (spec.has("maximumLength")) {
        maxLen = spec.getInt("maximumLength");
      }

      // The range is set only when both ends are present, so {"minimumLength": 4} alone changes
      // nothing. setLengthRange returning -1 becomes a JSONException, after enabled has already
      // been applied.
      if (minLen != -1 && maxLen != -1) {
        if (specConfig.setLengthRange(minLen, maxLen) == -1) {
          throw new JSONException(specConfig.typeName + " length range nodes are not correct");
        }
      }

      // The integer goes through the valueOf(int) of the checksum enum that the type uses; null
      // means no match and aborts the load. Types outside this chain, such as Code128, ignore a
      // checksum key.
      if (spec.has("checksum")) {
        int checksumType = spec.getInt("checksum");

        if (specConfig instanceof Syledex.MsiConfig) {
          if (Syledex.MsiChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.MsiConfig) specConfig).checksumType = Syledex.MsiChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Code11Config) {
          if (Syledex.Code11ChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Code11Config) specConfig).checksumType = Syledex.Code11ChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Code39Config) {
          if (Syledex.Code39ChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Code39Config) specConfig).checksumType = Syledex.Code39ChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Code25Config) {
          // The six 2-of-5 types from Code25 to COOP25 share StandardChecksumType, so one integer
          // selects the same checksum across all of them.
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Code25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Interleaved25Config) {
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Interleaved25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.IATA25Config) {
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.IATA25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Matrix25Config) {
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Matrix25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.Datalogic25Config) {
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.Datalogic25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        } else if (specConfig instanceof Syledex.COOP25Config) {
          if (Syledex.StandardChecksumType.valueOf(checksumType) == null) {
            throw new JSONException(specConfig.typeName + " checksum node is not correct");
          }
          ((Syledex.COOP25Config) specConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumType);
        }
      }

      // getBoolean runs before the type check, so a non-boolean expandToUPCA fails the load even
      // on a type that would ignore it; dpmMode below behaves the same way with getInt.
      if (spec.has("expandToUPCA")) {
        boolean expandToUPCA = spec.getBoolean("expandToUPCA");

        if (specConfig instanceof Syledex.UpcEConfig) {
          ((Syledex.UpcEConfig)specConfig).expandToUPCA = expandToUPCA;
        } else if (specConfig instanceof Syledex.UpcE1Config) {
          ((Syledex.UpcE1Config)specConfig).expandToUPCA = expandToUPCA;
        }
      }
      
      if (spec.has("dpmMode")) {
        int dpmMode = spec.getInt("dpmMode");

        if (specConfig instanceof Syledex.DatamatrixConfig) {
          ((Syledex.DatamatrixConfig)specConfig).dpmMode = (dpmMode == 1);
        }
      }

    }
  }

  /**
   * Decodes one Bitmap on a new Thread and hands the results to
   * BitmapUtils.notifyScanningFinished. Only a null config is checked up front, and that throws on
   * the caller's thread. The method returns before decoding starts.
   */
  public static void scanImage(final Bitmap image, final SyledexConfig syledexConfig,
                               final SyledexResultCallback syledexResultCallback,
                               final Context context) throws NullPointerException {

    if (syledexConfig == null) {
      throw new NullPointerException("config parameter needs to be set in order to scan image");
    }

    new Thread() {
      @Override
      public void run() {
        Syledex.BKImage bkImage = Syledex.BitmapToBKImage(image);

        // Sets the decoder region to (0, 0, 100, 100) and clears appliedRegion on the passed
        // config itself. Any later use of the same config sees these values instead of its earlier
        // region.
        syledexConfig.getDecoderConfig().SetRegionOfInterest(0, 0, 100, 100);
        syledexConfig.appliedRegion = null;
        Syledex.Result[] results = Syledex.DecodeImage(
            syledexConfig.getDecoderConfig(), bkImage);

        // The annotated branch needs at least one result and location drawing turned on. It passes
        // the annotated bitmap whether or not imageResultEnabled is set.
        if (results.length > 0 && syledexConfig.isLocationInImageResultEnabled()) {
          Bitmap modified = BitmapUtils.annotateBitmap(
              results,
              image,
              true,
              syledexConfig.getLocationLineColor(),
              syledexConfig.getLocationLineWidth()
          );

          // One crop per result, taken from the annotated bitmap, so cropedImages[i] pairs with
          // results[i].
          Bitmap[] cropedImages = new Bitmap[results.length];
          for (int i = 0; i < results.length; i++) {
          cropedImages[i] = BitmapUtils.cropAndBlurRegion(modified, results[i].location.points, 3, 3, 0,
                  context);
        }

          BitmapUtils.notifyScanningFinished(
              syledexResultCallback, results, cropedImages, modified);
        }
        else {
          // With no results or location drawing off, no crops are made. The original image is
          // passed only when imageResultEnabled is true, and results may be empty here.
          BitmapUtils.notifyScanningFinished(
              syledexResultCallback, results, null,
              syledexConfig.isImageResultEnabled() ? image : null);
        }

      }
    }.start();
  }

}
