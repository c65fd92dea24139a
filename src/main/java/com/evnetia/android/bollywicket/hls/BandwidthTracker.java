/*
 * Keeps one process-wide list of transfer samples, each a byte count and a duration, and reports
 * their average throughput. Callers reach the single shared instance through getInstance, add
 * samples with addEntry, drop the oldest with removeTopEntry or all of them with clear, and read
 * the estimate with computeCurrentBandwidth. Every method locks the list, so one thread can add
 * samples while another reads the estimate.
 */
package com.evnetia.android.bollywicket.hls;

import java.util.Vector;

public class BandwidthTracker {
    public class Entry {
        public long size;
        public long duration;

        public Entry(long size, long duration) {
            this.size = size;
            this.duration = duration;
        }
    }

    private static BandwidthTracker bandwidthTracker = new BandwidthTracker();
    private Vector<Entry> entries = new Vector<Entry>();

    public static BandwidthTracker getInstance() {
        return bandwidthTracker;
    }

    public void addEntry(long size, long duration) {
        synchronized (entries) {
            // Samples with zero or negative duration are dropped here, so the later division never
            // sees them.
            if (duration > 0) {
                entries.add(new Entry(size, duration));
            }
        }
    }

    public int getEntryCount() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public void removeTopEntry() {
        synchronized (entries) {
            if (entries.size() > 0) {
                entries.remove(0);
            }
        }
    }

    //Returns in bits per second -- need to convert to kbps or mbps accordingly.
    public long computeCurrentBandwidth() {
        float bw = 0;
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.elementAt(i).duration > 0) {
                    //Assumed all size are valid and not to be checked again
                    bw += (1000 * (entries.elementAt(i).size * 8.0f) / entries.elementAt(i).duration);
                }
            }

            if (entries.size() > 0) {
                // This averages the rate of each sample rather than dividing total bytes by total
                // time. Taking duration in milliseconds, 1000 bytes in 100 ms (80000 bps) and 1000
                // bytes in 400 ms (20000 bps) give 50000, not 32000.
                bw /= entries.size();
            } else {
                bw = 0;
            }
        }
        return (long) bw;
    }
}
