/*
 * Keeps named, process-wide profilers that record start and end times for string IDs and render
 * them as a plain-text or HTML table. getInstance creates one ProfilerLog per name on first
 * request and returns that same object afterwards. Each instance stores one ProfileObj per ID, in
 * the order the IDs were first started. A caller pairs doStartLog and doEndLog with the same ID,
 * then calls dumpLogConsole or dumpLogHtml. With debug false, the start, end and dump methods
 * return at once, so nothing is recorded and both dumps yield an empty string.
 */
package com.quadeno.jcore.profiler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProfilerLog {
    private static Map<String, ProfilerLog> INSTANCES = Collections.synchronizedMap(new HashMap<String, ProfilerLog>());
    private final static Lock createLock_ = new ReentrantLock();

    public static ProfilerLog getInstance(String name) {
        return getInstance(name, true);
    }

    /**
     * The debug flag only matters when a name is first created; later calls with that name get the
     * existing instance whatever flag they pass. The unlocked check skips locking once a name
     * exists, while the recheck under the lock stops two threads that both missed from each
     * creating an instance.
     */
    public static ProfilerLog getInstance(String name, boolean debug) {
        if (!INSTANCES.containsKey(name)) {
            createLock_.lock();
            try {
                if (!INSTANCES.containsKey(name)) {
                    INSTANCES.put(name, new ProfilerLog(debug));
                }
            } finally {
                createLock_.unlock();
            }
        }
        return INSTANCES.get(name);
    }

    protected LinkedHashMap<String, ProfileObj> _array = null;

    protected boolean _debug = true;

    public ProfilerLog() {
        this(true);
    }

    public ProfilerLog(boolean debug) {
        _debug = debug;
        _array = new LinkedHashMap<String, ProfileObj>();
    }

    public boolean isDebug() {
        return _debug;
    }

    public void doStartLog(String id) {
        doStartLog(id, false, 0);
    }

    /**
     * Restarting an ID that is already present replaces its entry with a fresh start time, and the
     * LinkedHashMap keeps that key in its original position.
     */
    public void doStartLog(String id, boolean log_scribe, int log_scribe_id) {
        if (!_debug) return;
        if ("".equals(id)) return;
        long start = System.nanoTime();
        _array.put(id, new ProfileObj(id, start, log_scribe, log_scribe_id));
    }

    /**
     * An ID that was never started is ignored rather than given a new entry.
     */
    public void doEndLog(String id) {
        if (!_debug) return;
        if ("".equals(id)) return;
        if (_array.containsKey(id)) {
            ProfileObj obj = _array.get(id);
            long end = System.nanoTime();
            obj.setEndTime(end);
        }
    }

    public void clear() {
        _array.clear();
    }

    /**
     * Returns the live map, so changes made through it alter what the dump methods print.
     */
    public Map<String, ProfileObj> getLogList() {
        return _array;
    }

    public String dumpLogConsole() {
        if (!_debug) return "";
        String _return = "";
        int count = 1;
        if (_array != null && _array.size() > 0) {
            // Prints at least one integer digit and exactly five decimals, so 0.5 becomes 0.50000
            // and 12.3456789 becomes 12.34568.
            NumberFormat formatter = new DecimalFormat("#0.00000");
            _return = "---------------------------------------------------------------------------\nModule Log Profiler\n" +
                    "No.\tID\tTime elapsed in msecs\n";

            Iterator<String> iterator = _array.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ProfileObj obj = _array.get(key);
                _return += count++ + "\t" + obj.getID();
                if (obj.getIsLogScribe()) {
                    _return += "(log to scribe - " + obj.getLogScribeId() + " )";
                }
                _return += "\t" + formatter.format(obj.getTime()) + "\n";
            }
        }
        return _return;
    }

    public String dumpLogHtml() {
        if (!_debug) return "";
        String _return = "";
        int count = 1;
        if (_array != null && _array.size() > 0) {
            NumberFormat formatter = new DecimalFormat("#0.00000");
            _return = "<table style=\"border-collapse: collapse;\" border=1 cellpadding=5 cellspacing=5><tbody>" +
                    "<tr><th colspan=\"3\" bgcolor=\"#dddddd\">Module Log Profiler</th></tr>" +
                    "<tr><th width=\"50\">No.</th><th>ID</th><th>Time elapsed in msecs</th></tr>";
            Iterator<String> iterator = _array.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ProfileObj obj = _array.get(key);
                _return += "<tr><td align=\"center\">" + (count++) + "</td><td align=\"left\">" + obj.getID();
                if (obj.getIsLogScribe()) {
                    _return += "(log to scribe - " + obj.getLogScribeId() + " )";
                }
                _return += "</td><td align=\"left\">" + formatter.format(obj.getTime()) + "</td></tr>";
            }
        }
        return _return;
    }
}
