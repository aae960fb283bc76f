package com.quadeno.jcore.profiler;

/**
 * One timed step of ProfilerLog; start and end are System.nanoTime() values.
 */
public class ProfileObj {
    private String _id;
    private long _start;
    private long _end;
    private boolean _logScribe;
    private int _logScribeId;

    public ProfileObj(String id, long start, boolean logScribe, int logScribeId) {
        _id = id;
        _start = start;
        _end = start;
        _logScribe = logScribe;
        _logScribeId = logScribeId;
    }

    public void setEndTime(long end) {
        _end = end;
    }

    public String getID() {
        return _id;
    }

    public boolean getIsLogScribe() {
        return _logScribe;
    }

    public int getLogScribeId() {
        return _logScribeId;
    }

    /**
     * Elapsed time in milliseconds; 0 until the end is set.
     */
    public double getTime() {
        // Example: start 1,000,000 ns and end 21,500,000 ns give 20.5 ms.
        return (_end - _start) / 1000000.0;
    }
}
