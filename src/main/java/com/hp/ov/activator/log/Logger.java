package com.hp.ov.activator.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log that writes one line per message.
 */
public class Logger {

    private static final String[] SEVERITIES = {"ERROR", "WARNING", "INFO", "DEBUG", "DEBUG2"};

    private final PrintStream out;

    public Logger(PrintStream out) {
        this.out = out;
    }

    /**
     * @param severity 0 error, 1 warning, 2 info, 3 debug, 4 debug2
     * @param type kind of message, kept in the line
     * @param source who logs
     * @param id message number, -1 for none
     * @param xid transaction the message belongs to, may be null
     */
    public void enqueue(int severity, int type, String source, int id, String xid, String message) {
        String level = severity >= 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : String.valueOf(severity);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (out) {
            out.println(time + " " + level + " [" + source + "] type=" + type + " id=" + id
                    + (xid == null ? "" : " xid=" + xid) + " " + message);
        }
    }
}
