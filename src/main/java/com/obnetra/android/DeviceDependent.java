/*
 * Holds per-device media settings: audio and network-rate constants chosen once in a static block,
 * and a singleton map from each Quality level to a video size, frame rate and bitrate. The
 * singleton is built eagerly when the class loads. Its constructor fills defaults for all four
 * qualities, logs the camera's preview sizes and frame rates when the camera can be opened, then
 * overwrites entries for specific device models. Callers read the tuned values through
 * getInstance().getParameters(quality) and through the public static fields.
 */
package com.obnetra.android;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class DeviceDependent
{
    /**
     * Video size and frame rate are public, non-final fields; the bitrate is private and readable
     * only through getBitrate.
     */
    public static final class Parameters
    {
        public QSize mVideoSize;
        public int mFrameRate;

        private int bitRate;

        /**
         * Private, so instances come only from the static factories below.
         */
        private Parameters(QSize videoSize, int frameRate, int bitRate)
        {
            mVideoSize = videoSize;
            mFrameRate = frameRate;
            this.bitRate = bitRate;
        }

        /**
         * The low, medium and high factories differ only in the default bitrate they attach.
         */
        public static Parameters createLow(int width, int height, int frameRate)
        {
            return new Parameters(new QSize(width, height), frameRate, LOW_BITRATE_DEFAULT);
        }

        public static Parameters createMedium(int width, int height, int frameRate)
        {
            return new Parameters(new QSize(width, height), frameRate, MEDIUM_BITRATE_DEFAULT);
        }

        public static Parameters createHigh(int width, int height, int frameRate)
        {
            return new Parameters(new QSize(width, height), frameRate, HIGH_BITRATE_DEFAULT);
        }

        /**
         * Overload for callers that need a bitrate other than the high default; the Samsung
         * branches pass 3*1024*1024, which is 3145728.
         */
        public static Parameters createHigh(int width, int height, int frameRate, int bitrate)
        {
            return new Parameters(new QSize(width, height), frameRate, bitrate);
        }

        public int getBitrate()
        {
            return bitRate;
        }

        /**
         * The bitrate is not included in this text.
         */
        public String toString()
        {
            final StringBuilder builder = new StringBuilder();
            builder.append("Video size: ").append(mVideoSize);
            builder.append(" Frame rate:").append(mFrameRate);
            return builder.toString();
        }
    }

    public enum Quality
    {
        /**
         * The constructor stores an entry for each of these four levels.
         */
        EFfcQuality, ELowQuality, EMediumQuality, EHighQuality
    };

    public enum CameraType
    {
        FRONT, BACK, C3D
    }

    /**
     * Each default is double the one before: 409600 is 400*1024, 819200 is 800*1024 and 1638400 is
     * 1600*1024.
     */
    private static final int LOW_BITRATE_DEFAULT = 409600;
    private static final int MEDIUM_BITRATE_DEFAULT = 819200;
    private static final int HIGH_BITRATE_DEFAULT = 1638400;

    /**
     * Static fields initialize in textual order, so this constructor runs before the static block
     * below assigns ENABLE_AEC and the other tuning fields; it must not read them.
     */
    private static DeviceDependent mInstance = new DeviceDependent();

    public static boolean ENABLE_AEC;
    public static boolean FULLDUPLEX;
    public static int STREAMTYPE;
    public static int MICROPHONE;

    public static int BITRATE_WIFI;
    public static int FPS_MAX_WIFI;
    public static int FPS_MIN_WIFI;

    public static int BITRATE_3G;
    public static int FPS_MAX_3G;
    public static int FPS_MIN_3G;

    /**
     * Chooses the audio and network settings once per process. Both Olympus branches assign the
     * same values: echo cancellation and full duplex off, and the camcorder microphone. Every
     * other device gets AEC, full duplex, the default microphone and higher rates, e.g. 3G frame
     * rates of 5 to 8 instead of 1 to 4.
     */
    static
    {
        if(QikUtil.isOlympus() && QikUtil.isDev())
        {
            ENABLE_AEC = false;
            FULLDUPLEX = false;
            STREAMTYPE = AudioManager.STREAM_VOICE_CALL;
            MICROPHONE = MediaRecorder.AudioSource.CAMCORDER;
            BITRATE_WIFI = 280*1000;
            FPS_MAX_WIFI = 15;
            FPS_MIN_WIFI = 1;
            BITRATE_3G = 85*1000;
            FPS_MAX_3G = 4;
            FPS_MIN_3G = 1;
        }
        else if(QikUtil.isOlympus() && !QikUtil.isDev())
        {
            ENABLE_AEC = false;
            FULLDUPLEX = false;
            STREAMTYPE = AudioManager.STREAM_VOICE_CALL;
            MICROPHONE = MediaRecorder.AudioSource.CAMCORDER;
            BITRATE_WIFI = 280*1000;
            FPS_MAX_WIFI = 15;
            FPS_MIN_WIFI = 1;
            BITRATE_3G = 85*1000;
            FPS_MAX_3G = 4;
            FPS_MIN_3G = 1;
        }
        else
        {
            ENABLE_AEC = true;
            FULLDUPLEX = true;
            STREAMTYPE = AudioManager.STREAM_VOICE_CALL;
            MICROPHONE = MediaRecorder.AudioSource.DEFAULT;
            BITRATE_WIFI = 300*1000;
            FPS_MAX_WIFI = 15;
            FPS_MIN_WIFI = 8;
            BITRATE_3G = 160*1000;
            FPS_MAX_3G = 8;
            FPS_MIN_3G = 5;
        }
    }

    /**
     * EnumMap keyed by Quality; after construction it holds an entry for every Quality value.
     */
    private Map<Quality, Parameters> mParameters;

    private DeviceDependent()
    {
        mParameters = new EnumMap<Quality, Parameters>(Quality.class);

        // Baseline for models not matched below: FFC and low share 176x144 at 10 fps.
        mParameters.put(Quality.EFfcQuality, Parameters.createLow(176, 144, 10));
        mParameters.put(Quality.ELowQuality, Parameters.createLow(176, 144, 10));
        mParameters.put(Quality.EMediumQuality, Parameters.createMedium(320, 240, 10));
        mParameters.put(Quality.EHighQuality, Parameters.createHigh(352, 288, 10));

        final String message = "Settings";
        // Any exception in this block, whether from the class lookup, Camera.open or reading
        // parameters, is caught below and logged as missing 2.0 API support, and construction
        // continues with the defaults.
        try
        {
            // Probe for a class added in the 2.0 API
            Class.forName("android.app.WallpaperManager");

            final MethodCaller mc = new MethodCaller();
            // The camera is opened only to log its capabilities, and the finally block releases it
            // so it is not held after construction.
            final Camera camera = Camera.open();

            try
            {
                final Camera.Parameters cameraParams = camera.getParameters();
                // The list holds preview sizes, though they are logged as picture sizes; a null or
                // empty list produces a single log line instead.
                final List<Camera.Size> pictureSizes = mc.getSupportedPreviewSizes(cameraParams);

                if (pictureSizes != null && !pictureSizes.isEmpty())
                {
                    for (Camera.Size cs : pictureSizes)
                    {
                        QLog.v(message, "Available picture size: " + cs.width + "; " + cs.height);
                    }
                }
                else
                {
                    QLog.v(message, "No available picture sizes");
                }

                final List<Integer> frameRates = mc.getSupportedPreviewFrameRates(cameraParams);

                if (frameRates != null && !frameRates.isEmpty())
                {
                    for (Integer fRate : frameRates)
                    {
                        QLog.v(message, "Available frame rate: " + fRate);
                    }
                }
                else
                {
                    QLog.v(message, "No available frame rates");
                }
            }
            finally
            {
                camera.release();
            }
        }
        catch (Exception excp)
        {
            QLog.v(message, "Device doesn't support 2.0 API");
        }

        // The model checks below are independent ifs, not one else chain. A device matching
        // several blocks ends with whichever block ran last for each quality. setDefaults only
        // controls the log line at the end.
        boolean setDefaults = false;
        if (Build.MODEL.equals("Droid") || Build.MODEL.equals("Milestone"))
        {
            // Droid gets 30 fps and Milestone 20. A Droid ends with medium at 480x288, 30 fps,
            // bitrate 819200, and keeps the 176x144 FFC and low entries.
            final int frameRate = Build.MODEL.equals("Droid") ? 30 : 20;
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(480, 288, frameRate));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(720, 480, frameRate));
            setDefaults = true;
        }

        if (Build.MODEL.equals("Nexus One"))
        {
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(480, 320, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 24));
            setDefaults = true;
        }

        if (Build.MODEL.equals("X10i"))
        {
            mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 24));
            setDefaults = true;
        }
        
        // Both models run every quality at 30 fps, with FFC and low at 352x288.
        if (Build.MODEL.equals("SPH-D700") || Build.MODEL.equals("GT-I9000M"))
        {
        	mParameters.put(Quality.EFfcQuality, Parameters.createLow(352, 288, 30));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(352, 288, 30));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 30));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 30));
        	setDefaults = true;
        }

        // Paladio or Nexus S takes this branch, so the generic Samsung branch runs only for other
        // Samsung devices. Both branches set high to 800x480 at 30 fps with bitrate 3145728.
        if (QikUtil.isSamsungPaladio() || QikUtil.isSamsungNexusS())
        {
            mParameters.put(Quality.EFfcQuality, Parameters.createLow(640, 480, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 30, 3*1024*1024));
            setDefaults = true;
        }
        else 
        	if (QikUtil.isSamsungDevice()) 
	        {
	            mParameters.put(Quality.EFfcQuality, Parameters.createLow(640, 480, 15));
	            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 192, 15));
	            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 384, 15));
	            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 30, 3*1024*1024));
	            setDefaults = true;
	            QLog.d("Cammm", "Set Tab Params!!!");
	        }
        // Runs after the Samsung branches, so a model that also matched one of them has all four
        // entries replaced here with 15 fps values.
        if((Build.MODEL.equals("SGH-T759")) || (Build.MODEL.equals("SGH-T839")) || (QikUtil.isSamsungVibrantPlus()) || QikUtil.isSamsungDempsey())
        {
        	mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 15));
            setDefaults = true;
            QLog.d("Cammm", "Params for Samsung devices!!!");
        }
        
        if(QikUtil.isLGStar())
        {
        	mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 15));
            setDefaults = true;		
            QLog.d("Cammm", "Params for LG  devices!!!");
        }
        
                
        // Olympus also matches the static block's Olympus branches. Here high becomes 800x480 at
        // 24 fps.
        if (QikUtil.isHtcEvo() || QikUtil.isOlympus())
        {
            mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 24));
            setDefaults = true;
        }

        // HERO200, MB200 and Tattoo change only medium, plus high for MB200. Their other entries
        // keep the values set earlier.
        if (Build.MODEL.equals("HERO200"))
        {
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(320, 240, 15));
            setDefaults = true;
        }

        if (Build.MODEL.equals("MB200"))
        {
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(320, 240, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(352, 288, 15));
            setDefaults = true;
        }
        
        // contains rather than equals, so any model name holding this substring matches; the
        // Glacier and Desire checks work the same way.
        if (Build.MODEL.contains("Tattoo"))
        {
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(320, 240, 15));
            setDefaults = true;
        }
        
        if(Build.MODEL.contains("Glacier"))
        {
        	mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 15));
            setDefaults = true;	  
        }
        
        if(Build.MODEL.contains("Desire"))
        {
        	mParameters.put(Quality.EFfcQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.ELowQuality, Parameters.createLow(320, 240, 15));
            mParameters.put(Quality.EMediumQuality, Parameters.createMedium(640, 480, 15));
            mParameters.put(Quality.EHighQuality, Parameters.createHigh(800, 480, 15));
            setDefaults = true;	 
        }

        if (setDefaults)
        {
            QLog.v("Settings", "Updated defaults for " + Build.MODEL + " specific device");
        }

    }

    public static DeviceDependent getInstance()
    {
        return mInstance;
    }

    /**
     * Returns the stored object itself, so writes to its public fields are seen by every later
     * caller.
     */
    public Parameters getParameters(Quality quality)
    {
        return mParameters.get(quality);
    }

    /**
     * Thin pass-through to the Camera.Parameters preview queries, used only by the constructor's
     * probe.
     */
    private static final class MethodCaller
    {
        public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params)
        {
            return params.getSupportedPreviewSizes();
        }

        public List<Integer> getSupportedPreviewFrameRates(Camera.Parameters params)
        {
            return params.getSupportedPreviewFrameRates();
        }
    }
}
