package com.obnetra.android.utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryUtils {
    
    public final static int ERROR = -1;
    /**
     * Minimal size of free space in internal device's memory (in bytes), given 80K.
     */
    public static final int MININAL_ALLOWED_INTERNAL_MEMORY_SIZE = 81920;

    /**
     * Check is enough internal memory.
     * @return true if enough
     */
    public static boolean isEnoughInternalMemory() {
        // The comparison is strict, so exactly 81920 free bytes counts as not enough.
        return getAvailableInternalMemorySize() > MININAL_ALLOWED_INTERNAL_MEMORY_SIZE;
    }

    
    /**
     * Function to check whether external memory available.
     * @return true if available, false otherwise.
     */
    public static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts. Read-only, shared or removed storage is treated as
        // unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Function to get size of internal memory available on a device.
     * @return free space in bytes.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is taken in long. For example, 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000, which would overflow an int.
        return availableBlocks * blockSize;
    }
    
    /**
     * Function to get size of external memory available.
     * @return free space in bytes or -1 if no external memory available.
     */
    public static long getAvailableExternalMemorySize() {
        // Stays -1 (ERROR) when external storage is not mounted, so callers must check for it
        // before comparing sizes.
        long freeSpace = ERROR;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            freeSpace = availableBlocks * blockSize;
        }
        return freeSpace;
    }

}
