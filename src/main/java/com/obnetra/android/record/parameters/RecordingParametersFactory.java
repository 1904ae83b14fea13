/*
 * Chooses recording parameters for the running phone. It reads recording-profiles.json from the
 * app assets, hands the parsed JSON to RecordingParametersReader, and asks for the profile that
 * matches Build.MODEL and the requested quality. Any exception on that path is logged and replaced
 * by the reader's built-in defaults. This covers a missing asset, malformed JSON, or a model or
 * profile the file does not contain, so none of these failures reach the caller.
 */
package com.obnetra.android.record.parameters;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StringUtils;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class RecordingParametersFactory {

    private static final String TAG = RecordingParametersFactory.class.getSimpleName();

    public static RecordingParameters getRecordingParameters(Context context, RecordingParameters.RecordingQuality recordingQuality) {
        RecordingParameters recordingParameters;

        AssetManager assets = context.getAssets();
        try {
            // Lists the asset root only so it appears in the debug log.
            QLog.d(TAG, "Files: " + (Arrays.deepToString(assets.list(""))));
            InputStream stream = assets.open("recording-profiles.json");
            String source = StringUtils.toString(stream);

            JSONObject json = new JSONObject(source);
            RecordingParametersReader reader = new RecordingParametersReader(json);

            QLog.d(TAG, "Requesting parameters for device '" + Build.MODEL + "'");
            // Build.MODEL is matched against the MODELS section, either exactly or by a key
            // starting with '*' whose rest is a substring of the model.
            recordingParameters = reader.getProfile(Build.MODEL, recordingQuality);
            QLog.d(TAG, "Parameters returned: " + recordingParameters);
        } catch (Exception e) {
        	QLog.w(TAG, "Failed to get recording profile for device, falling back to defaults", e);
            recordingParameters = RecordingParametersReader.getDefaultProfile(recordingQuality);
        }

        return recordingParameters;
    }
}
