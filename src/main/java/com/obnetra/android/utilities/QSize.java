/*
 * Mutable width and height pair; toString gives 640x480 for QSize(640, 480).
 */
package com.obnetra.android.utilities;

public class QSize {
    public int mWidth;
    public int mHeight;

    public QSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
