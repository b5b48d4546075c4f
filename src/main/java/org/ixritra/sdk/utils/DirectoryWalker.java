/*
 * Logs the total file count and byte size of a directory and of every subdirectory under it.
 * walkDirectory checks that the path exists and is a directory, then starts the recursion and
 * discards the returned totals. Each level adds its own files to the totals returned by its
 * subdirectories, so each parent's figures include everything nested below it.
 */
package org.ixritra.sdk.utils;

import android.util.Log;

import java.io.File;

public class DirectoryWalker {
    private static final String TAG = "AS/DirectoryWalker";

    public static void walkDirectory(String directoryPath) {
        Log.i(TAG, "walkDirectory: path=" + directoryPath);
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            walkDirectoryRecursive(directory);
        } else {
            Log.e(TAG, "Invalid directory path: " + directoryPath);
        }
    }

    private static DirectoryInfo walkDirectoryRecursive(File directory) {
        File[] files = directory.listFiles();
        long totalSize = 0;
        int totalCount = 0;

        // listFiles returns null when the directory cannot be read; it then counts as 0 files and
        // 0 bytes in its parent's totals.
        if (files == null) {
            Log.e(TAG, "Unable to list files in directory: " + directory.getAbsolutePath());
            return new DirectoryInfo(totalCount, totalSize);
        }

        for (File file : files) {
            // Directories themselves are not counted, only the regular entries inside them.
            if (file.isDirectory()) {
                DirectoryInfo di = walkDirectoryRecursive(file);
                totalCount += di.files;
                totalSize += di.size;
            } else {
                totalCount++;
                totalSize += file.length();
            }
        }
        // The prefix tags the size band: S3 above 10 MiB (10485760 bytes), S2 above 1 MiB (1048576
        // bytes), otherwise S1. For example, 5000000 bytes logs as S2.
        Log.i(TAG, "S"+ (totalSize > 10 * 1024 * 1024 ? "3" : (totalSize > 1024 * 1024 ? "2" : "1"))
                + "|Directory: " + directory.getAbsolutePath()
                + " | Total files: " + totalCount + ", Total size: " + totalSize + " bytes");
        return new DirectoryInfo(totalCount, totalSize);
    }

    private static class DirectoryInfo {
        public int files;
        public long size;
        DirectoryInfo(int numOfFiles, long size) {
            this.files = numOfFiles;
            this.size = size;
        }
    }
}
