/*
 * Turns a JSON profile file into RecordingParameters. The file maps phone models to device names
 * under MODELS. Each device name maps to an object keyed by lower-case quality, holding a required
 * video string, an optional display-orientation and any other fields. getProfile resolves model to
 * device, picks the quality entry, validates and splits its video string, and copies the remaining
 * fields as custom settings. getDefaultProfile supplies fixed values with no file at all. A
 * missing entry or bad value raises ParametersException.
 */
package com.obnetra.android.record.parameters;

import com.obnetra.android.utilities.CollectionUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingParametersReader {

  private static final String DEFAULT = "DEFAULT";
  private static final String MODELS = "MODELS";

  private static final String VIDEO = "video";

  private static final String DISPLAY_ORIENTATION_KEY = "display-orientation";

  private static final String ALIAS_BR_LOW = "low";
  private static final String ALIAS_BR_MED = "medium";
  private static final String ALIAS_BR_HIGH = "high";

  /**
   * The alias bitrates are 400, 800 and 1600 times 1024, each double the one before.
   */
  private static final int BITRATE_LOW = 409600;
  private static final int BITRATE_MED = 819200;
  private static final int BITRATE_HIGH = 1638400;

  /**
   * Keys every profile entry must contain; checkParametersOrThrow rejects a profile lacking any of
   * them.
   */
  private static final String[] requiredParams = new String[]{VIDEO};

  private JSONObject json;

  public RecordingParametersReader(JSONObject json) {
    this.json = json;
  }

  /**
   * Returns json[device][quality], where device comes from the MODELS mapping and quality is the
   * enum name in lower case, so HIGH reads "high". A missing device or quality throws
   * ParametersException instead of returning null.
   */
  private JSONObject getProfileData(String model, RecordingParameters.RecordingQuality type) throws JSONException, ParametersException {
    JSONObject result;
    String typeStr = type.toString().toLowerCase();
    String deviceName = getDeviceForModel(model);
    if (json.has(deviceName)) {
      JSONObject device = json.getJSONObject(deviceName);
      if (device.has(typeStr)) {
        result = device.getJSONObject(typeStr);
      } else {
        throw new ParametersException("Profile '" + type + "' not found for device '" + deviceName + "'");
      }
    } else {
      throw new ParametersException("Device '" + deviceName + "' not found");
    }
    return result;
  }

  /**
   * The MODELS values are device names, which must in turn appear as top-level keys for
   * getProfileData to succeed.
   */
  private String getDeviceForModel(String model) throws ParametersException, JSONException {
    if (json.has(MODELS)) {
      JSONObject models = json.getJSONObject(MODELS);
      String keyThatContains = getKeyThatContains(models, model);
      if (keyThatContains != null) {
        return models.getString(keyThatContains);
      } else {
        throw new ParametersException("Model '" + model + "' not found");
      }
    } else {
      throw new ParametersException("'" + MODELS + "' section not found");
    }
  }

  /**
   * Returns the first key that equals the model exactly, or that starts with '*' and whose
   * remainder is contained in the model. For example, model "SM-G900F" matches "*G900". When
   * several keys match, the one that wins depends on the JSON object's key iteration order.
   * Returns null if nothing matches.
   */
  private String getKeyThatContains(JSONObject jsonObject, String key) {
    String result = null;
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String next = iterator.next();
      if (next.charAt(0) == '*') {
        String substring = next.substring(1);
        if (key.contains(substring)) {
          result = next;
          break;
        }
      } else if (key.equals(next)) {
        result = next;
        break;
      }
    }
    return result;
  }

  private void checkParametersOrThrow(JSONObject profile) throws ParametersException, JSONException {
    for (String requiredParam : requiredParams) {
      if (!profile.has(requiredParam)) {
        throw new ParametersException("Required parameter not found: '" + requiredParam + "'");
      }
    }

    String video = profile.getString(VIDEO);
    // The split is on a run of whitespace or 'x', so "640x480  24 high" becomes [640, 480, 24, high],
    // as the pattern below allows.
    String[] params = video.split("\\s+|x");
    // The pattern demands width and height of 3 or 4 digits joined by 'x', then whitespace, a 1-
    // or 2-digit frame rate, whitespace, and a numeric bitrate or one of low, medium or high. So
    // "640x480 24 high" passes while "640 x 480 24 high" fails. A match also yields at least four
    // split parts, which getProfile indexes as 0 to 3.
    if (!video.matches("^\\d{3,4}x\\d{3,4}\\s+\\d{1,2}\\s+(high|medium|low|\\d+)$") ||
        params.length < 4) {
      throw new ParametersException("Unable to parse video parameters: '" + video + "'");
    }
  }

  public RecordingParameters getProfile(String model, RecordingParameters.RecordingQuality type) throws JSONException, ParametersException {
    JSONObject profileData = getProfileData(model, type);
    // This repeats the lookup getProfileData already made on the same JSON, so it returns the same
    // device name for storing in the result.
    String device = getDeviceForModel(model);

    // Validation runs before the split below, so indexes 0 to 3 there are known to exist.
    checkParametersOrThrow(profileData);

    String video = profileData.getString(VIDEO);
    try {
      int displayOrientation = 0;
      // display-orientation is optional and defaults to 0. If present, it must be readable as an
      // int, or getInt throws JSONException.
      if (profileData.has(DISPLAY_ORIENTATION_KEY)) {
        displayOrientation = profileData.getInt(DISPLAY_ORIENTATION_KEY);
      }

      String[] params = video.split("\\s+|x");

      int width = Integer.parseInt(params[0]);
      int height = Integer.parseInt(params[1]);
      int framerate = Integer.parseInt(params[2]);
      int bitrate = getBitrate(params[3]);

      // Every field except video and display-orientation becomes a custom string setting. For
      // example, {"video": "...", "focus": "auto"} yields custom {focus=auto}.
      HashMap<String, String> custom = CollectionUtils.newMap();
      final JSONArray propsNames = profileData.names();
      for (int k = 0; k < propsNames.length(); k++) {
        String custKey = propsNames.getString(k);
        if (!VIDEO.equals(custKey) && !DISPLAY_ORIENTATION_KEY.equals(custKey)) {
          custom.put(custKey, profileData.getString(custKey));
        }
      }

      return new RecordingParameters(device, type, width, height, bitrate, framerate, displayOrientation, custom);
    } catch (NumberFormatException e) {
      throw new ParametersException("Unable to parse video parameters: '" + video + "'", e);
    }
  }

  /**
   * A numeric string is used directly as the bitrate. Otherwise only the words high, medium and
   * low are accepted, mapped to the constants above. A digit string too large for an int also
   * lands in the catch, matches no alias, and throws ParametersException.
   */
  private int getBitrate(String rawBitrate) throws ParametersException {
    int bitrate;
    try {
      bitrate = Integer.parseInt(rawBitrate);
    } catch (NumberFormatException e) {
      if (ALIAS_BR_HIGH.equals(rawBitrate)) {
        bitrate = BITRATE_HIGH;
      } else if (ALIAS_BR_MED.equals(rawBitrate)) {
        bitrate = BITRATE_MED;
      } else if (ALIAS_BR_LOW.equals(rawBitrate)) {
        bitrate = BITRATE_LOW;
      } else {
        throw new ParametersException("Failed to parse bitrate value: " + rawBitrate);
      }
    }
    return bitrate;
  }

  /**
   * Builds fallback parameters without any JSON, with device name DEFAULT, orientation 0 and an
   * empty custom map. Every quality gets 320x240 at 15 frames except HIGH, which gets 800x480 at
   * 24.
   */
  public static RecordingParameters getDefaultProfile(RecordingParameters.RecordingQuality type) {
    HashMap<String, String> custom = CollectionUtils.newMap();
    // These zeros are placeholders that the switch overwrites for each of the five enum values.
    int framerate = 0;
    int width = 0;
    int height = 0;
    int bitrate = 0;

    // FFC and C3G share the LOW values.
    switch (type) {
      case LOW:
      case FFC:
      case C3G:
        width = 320;
        height = 240;
        framerate = 15;
        bitrate = BITRATE_LOW;
        break;
      case MEDIUM:
        width = 320;
        height = 240;
        framerate = 15;
        bitrate = BITRATE_MED;
        break;
      case HIGH:
        width = 800;
        height = 480;
        framerate = 24;
        bitrate = BITRATE_HIGH;
        break;
    }

    return new RecordingParameters(DEFAULT, type, width, height, bitrate, framerate, 0, custom);
  }
}
