/*
 * Only a holder for the nested EConstants enum.
 */
package com.obnetra.android.utilities;

public class Constants {
    /**
     * The names are used as preference keys.
     */
    public enum EConstants {
        RUN_COUNT
    }
}
