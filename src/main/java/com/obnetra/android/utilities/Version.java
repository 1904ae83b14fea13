package com.obnetra.android.utilities;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.util.Vector;

/**
 * Four-part dotted version. Parts not given are 0.
 */
public class Version {
    private static final String TAG = "QikVersion";

    private static final int DEFAULT_PLATFORM = 9;

    private int major = 0;
    private int minor = 0;
    private int build = 0;
    private int revision = 0;

    /**
     * Create a version
     * 
     * @param major
     *            major version number
     * @param minor
     *            minor version number
     * @param build
     *            build version number
     * @param revision
     *            revision number
     */
    public Version(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    /**
     * Get major version
     * 
     * @return the major version
     */
    public int getMajor() {
        return major;
    }

    /**
     * Get minor version
     * 
     * @return the minor version
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Get build version
     * 
     * @return the build version
     */
    public int getBuild() {
        return build;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * Parse a version string
     * 
     * @param version
     *            human readable string
     * @return version
     * @exception throws
     *                NullPointerException if version is null
     * @exception throws
     *                NumberFormatException if any numeric value if bad formatted
     */
    public static Version parseVersion(String version) throws NumberFormatException {
        int major = 0;
        int minor = 0;
        int build = 0;
        int revision = 0;

        // Input is not null
        if (version == null) {
            throw new NullPointerException();
        }

        // Parse version string
        Vector<String> numbers = new Vector<String>();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < version.length(); i++) {
            char character = version.charAt(i);
            if (character == '.') {
                numbers.addElement(buffer.toString());
                buffer.setLength(0);
            } else {
                buffer.append(character);
            }
        }
        numbers.addElement(buffer.toString());

        // Major
        if (numbers.size() >= 1) {
            major = Integer.parseInt(numbers.elementAt(0));
        }

        // Minor
        if (numbers.size() >= 2) {
            minor = Integer.parseInt(numbers.elementAt(1));
        }

        // Build
        if (numbers.size() >= 3) {
            build = Integer.parseInt(numbers.elementAt(2));
        }

        // Revision
        if (numbers.size() >= 4) {
            revision = Integer.parseInt(numbers.elementAt(3));
        }

        // Return version
        return new Version(major, minor, build, revision);
    }

    /**
     * Are these versions equals ?
     * 
     * @param other
     *            is other object
     * @return true if these versions are equals
     */
    public boolean equals(Object other) {
        // Null or other type ?
        if ((other == null) || (!(other instanceof Version))) {
            return false;
        }

        // Return equals
        Version v = (Version)other;
        if ((v.major == major) && (v.minor == minor) && (v.build == build) && (v.revision == revision)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get hashcode
     */
    public int hashCode() {
        return (major << (24 + minor)) << (16 + build) << (8 + revision);
    }

    /**
     * Get a human readable string
     * 
     * @return human readable string
     */
    public String toString() {
        // Return string
        return Integer.toString(major) + '.' + Integer.toString(minor) + '.' + Integer.toString(build) + (revision == 0 ? "" : "." + Integer.toString(revision));
    }

    /**
     * Is this version older than the other one ?
     * 
     * @param other
     *            is other version
     * @return true if the other version is newer than this one
     */
    public boolean isOlder(Version other) {
        // Compares major, then minor, build and revision in order. Equal versions and a null
        // argument both give false.
        if ((other != null)
                && ((other.major > major)
                        || ((other.major == major) && (other.minor > minor))
                        || ((other.major == major) && (other.minor == minor) && (other.build > build))
                        || ((other.major == major) && (other.minor == minor) && (other.build == build) && (other.revision > revision))))
        {
            return true;
        }

        return false;
    }

    /**
     * Reads the platform number from a resource string and falls back to 9 when it is not a valid
     * integer.
     */
    public static int getPlatform() {
        String v = QikApp.appContext.getString(R.string.qik_platform);
        QLog.v(TAG, "Platform string is: " + v);
        int p = DEFAULT_PLATFORM;
        try {
            p = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            QLog.w(TAG, "can't parse version");
        }
        QLog.v(TAG, "Platform is: " + p);
        return p;
    }

    public static String getPlatformString() {
        return Integer.toString(getPlatform());
    }
}
