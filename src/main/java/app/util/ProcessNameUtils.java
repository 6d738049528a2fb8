/*
 * Looks up the current process name once and caches it in a static field. From Android P it asks
 * Application.getProcessName; earlier versions read the first line of /proc/<pid>/cmdline, with
 * the pid cached as well. A null result is not cached, so later calls try again.
 */
package app.util;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcessNameUtils {
    /*
    Returns the name of the current process, or null if it cannot be read.
     */
    public static String
    getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.P)) {
                processName = Application.getProcessName();
            } else {
                int processId = cachedPid;
                if (processId == 0) {
                    // 0 marks the pid as not yet fetched, so once myPid returns a nonzero value it
                    // is not called again.
                    processId = cachedPid = android.os.Process.myPid();
                }

                if (processId > 0) {
                    BufferedReader reader = null;
                    try {
                        StringBuilder filePath = new StringBuilder();
                        filePath.append("/proc/").append(processId);
                        filePath.append("/cmdline");
                        String path = filePath.toString();

                        // Disk reads are allowed only while the file is opened; the old policy is
                        // restored in finally, so readLine runs under the restored policy.
                        StrictMode.ThreadPolicy oldMask =
                                StrictMode.allowThreadDiskReads();
                        try {
                            reader = new BufferedReader(new FileReader(path));
                        } finally {
                            StrictMode.setThreadPolicy(oldMask);
                        }

                        String line = reader.readLine();
                        com.google.android.gms.common.internal.n_2.k(line);
                        // trim strips the NUL that ends each cmdline entry because NUL sorts below
                        // a space, so "com.app\0" becomes "com.app".
                        processName = line.trim();
                    } catch (IOException ignored) {
                        // Ignore
                    } finally {
                        IoUtils.closeQuietly(reader);
                    }
                }
            }
        }

        return processName;
    }

    private static int cachedPid;
    private static String processName;

    // Disallow instance creation
    private ProcessNameUtils() {
    }
}
