/*
 * Accumulates wall-clock time in milliseconds over repeated start/stop runs under a label and
 * formats the total, averages and rates as text. Named instances are shared through a lazily
 * created static map, so the same name returns the same watch. Start and stop must alternate; a
 * call made in the wrong state is ignored.
 */
package com.elvovia.noah.common.tools;

import java.text.DecimalFormat;
import java.util.HashMap;

public class StopWatch {
    static HashMap<String, StopWatch> globalStopWatches = null;

    /**
     * The class-level lock guards both the lazy creation of the map and the lookup-or-insert on
     * it.
     */
    public static synchronized StopWatch getStopWatch(String name) {
        if (globalStopWatches == null) {
            globalStopWatches = new HashMap<String, StopWatch>();
        }
        StopWatch sw = globalStopWatches.get(name);
        if (sw == null) {
            sw = new StopWatch(name);
            globalStopWatches.put(name, sw);
        }
        return sw;
    }

    String label;
    long start;
    int count;
    long sum;
    boolean running;

    public StopWatch(String label) {
        restart(label);
    }

    public synchronized void restart(String label) {
        running = false;
        this.label = label;
        start = 0;
        count = 0;
        sum = 0;
    }

    public synchronized void restart() {
        restart(label);
    }

    /**
     * count rises once per real start, which makes it the divisor for the average.
     */
    public synchronized void start() {
        if (!running) {
            count++;
            start = System.currentTimeMillis();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            long end = System.currentTimeMillis();
            // Only completed runs are added to sum; an interval still running is seen only by
            // getRunningDuration.
            sum += (end - start);
            running = false;
        }
    }

    /**
     * Not synchronized, so it may read running, sum and start while another thread is changing
     * them.
     */
    public long getRunningDuration() {
        long time;
        if (running) {
            long end = System.currentTimeMillis();
            time = sum + (end - start);
        } else {
            time = getDuration();
        }
        return time;
    }

    public synchronized String getAverageMessageSec() {
        double avg = MathTools.round(sum / 1000. / count, 2);
        DecimalFormat df = new DecimalFormat("##0.00");
        return label + " " + df.format(avg) + " sec";
    }

    public synchronized String getDurationMessageSec(double x) {
        // x is the divisor, so getDurationMessage passes 1 to show the plain total; sum 2500 with
        // x 2 gives "label 1.25 sec".
        double avg = MathTools.round(sum / 1000. / x, 2);
        DecimalFormat df = new DecimalFormat("##0.00");
        return label + " " + df.format(avg) + " sec";
    }

    public synchronized String getDurationMessageMS() {
        long avg = Math.round((double) sum);
        DecimalFormat df = new DecimalFormat("##0");
        return label + " " + df.format(avg) + " ms";
    }

    public synchronized String getDurationMessageMS(double x) {
        long avg = Math.round(sum / x);
        DecimalFormat df = new DecimalFormat("##0");
        return label + " " + df.format(avg) + " ms";
    }

    public long getDuration() {
        return sum;
    }

    public synchronized String getVolumeMessage(double num) {
        // avg is milliseconds per operation: sum 2000 with num 100 gives 20, hence 50 op/sec and
        // 3000 op/min.
        double avg = (double) sum / num;

        long number_of_records_per_sec = Math.round(1000 / avg);
        long number_of_records_per_min = Math.round(1000 * 60 / avg);

        return label + " " + number_of_records_per_sec + " op/sec, " + number_of_records_per_min + " op/min";
    }

    public synchronized String getDurationMessage() {
        return getDurationMessageSec(1);
    }

    public synchronized String getAverageMessage() {
        return getAverageMessageSec();
    }

    @Override
    public String toString() {
        return getDurationMessage();
    }

}
