/*
 * Holds one recording profile: the device name it came from, the quality level, frame size,
 * bitrate, frame rate, display orientation and extra string settings. All values are set in the
 * constructor and only read back through getters. The frame size is also offered as a QSize, built
 * on the first request and reused afterwards.
 */
package com.obnetra.android.record.parameters;

import com.obnetra.android.utilities.QSize;

import java.util.Collections;
import java.util.Map;

public class RecordingParameters {

    /**
     * The reader looks up a profile by this enum's name in lower case, so FFC and C3G select the
     * "ffc" and "c3g" entries just as HIGH selects "high".
     */
    public enum RecordingQuality {
        LOW,
        MEDIUM,
        HIGH,
        FFC,
        C3G
    }

    private String device;
    private final RecordingQuality type;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int framerate;
    private final int displayOrientation;
    private final Map<String, String> custom;

    private QSize videoSize = null;

    public RecordingParameters(String device, RecordingQuality type,
                               int width, int height, int bitrate, int framerate, int displayOrientation,
                               Map<String, String> custom) {
        this.device = device;
        this.type = type;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.displayOrientation = displayOrientation;
        // Wrapped in a read-only view, so callers of getCustom cannot modify it through the
        // returned map.
        this.custom = Collections.unmodifiableMap(custom);
    }

    
    public String getDevice() {
    	return device;
    }
    
    public RecordingQuality getType() {
    	return type;
    }
    
    public int getWidth() {
    	return width;
    }
    
    public int getHeight() {
    	return height;
    }
    
    public int getBitrate() {
    	return bitrate;
    }
    
    public int getFramerate() {
    	return framerate;
    }
    
    public int getDisplayOrientation() {
        return displayOrientation;
    }
    
    public Map<String, String> getCustom() {
    	return custom;
    }
    
	public QSize getVideoSize() {
		// Created lazily from width and height on the first call and cached, so later calls return
		// the same QSize object.
		if(videoSize == null)
			videoSize = new QSize(width, height);
		
		return videoSize;
	}
	
	@Override
	public String toString() {
		return "RecordingParameters{" +
				"device='" + device + '\'' +
				", type=" + type +
				", width=" + width +
				", height=" + height +
				", bitrate=" + bitrate +
				", framerate=" + framerate +
				", custom=" + custom +
				'}';
	}
}
