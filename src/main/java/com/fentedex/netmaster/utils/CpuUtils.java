/*
 * Estimates CPU load as the non-idle share of the CPU time that passed between two calls. The
 * previous counters live in static fields shared by all callers, and the synchronized entry point
 * keeps them consistent. When /proc/stat cannot be read or parsed, it falls back to the app's own
 * CPU time divided by wall time times the core count, which uses a separate pair of saved
 * counters.
 */
package com.fentedex.netmaster.utils;

import android.os.Process;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** CPU load from /proc/stat; where that file is closed to apps, the app's own share of the CPU. */
public class CpuUtils {
    private static long lastTotal;
    private static long lastIdle;
    private static long lastCpuTime;
    private static long lastWallTime;

    /**
     * The busy share of all CPUs in percent (0..100) since the previous reading (the first
     * reading: since boot). With sample, it reads twice 200 ms apart for a fresh value (blocks).
     */
    public static synchronized int readCpuAverageRatio(boolean sample) {
        if (sample) {
            // This first reading is thrown away. It only refreshes the saved counters, so the
            // reading after the sleep covers just those 200 ms.
            readCpuAverageRatio(false);
            SystemClock.sleep(200);
        }
        long[] stat = readProcStat();
        if (stat == null) {
            return ownProcessRatio();
        }
        long total = stat[0] - lastTotal;
        long idle = stat[1] - lastIdle;
        lastTotal = stat[0];
        lastIdle = stat[1];
        // Two readings inside the same tick give a total of 0; returning 0 avoids dividing by
        // zero.
        if (total <= 0) {
            return 0;
        }
        // Example: 400 total and 300 idle since the last reading gives (100 * 100) / 400 = 25.
        return (int) Math.max(0, Math.min(100, (total - idle) * 100 / total));
    }

    /** {total jiffies, idle jiffies (idle + iowait)} of the "cpu" line, or null. */
    private static long[] readProcStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                return null;
            }
            // After the "cpu" label come user, nice, system, idle, iowait and later fields, and
            // all of them are summed into total.
            String[] parts = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            // parts[4] is idle and parts[5] is iowait; both count as idle time.
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[] {total, idle};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int ownProcessRatio() {
        long cpu = Process.getElapsedCpuTime();
        long wall = SystemClock.elapsedRealtime();
        long dCpu = cpu - lastCpuTime;
        // Wall time is multiplied by the core count, so one fully busy thread on four cores reads
        // 25, not 100.
        long dWall = (wall - lastWallTime) * Runtime.getRuntime().availableProcessors();
        lastCpuTime = cpu;
        lastWallTime = wall;
        if (dWall <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, dCpu * 100 / dWall));
    }
}
