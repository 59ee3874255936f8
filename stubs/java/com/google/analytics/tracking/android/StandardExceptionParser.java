// Stand-in for Google Analytics v3's exception parser: a plain stand-in for an outside
// service this machine can't reach. getDescription builds a short description: the root
// cause's class and message, where it was thrown (the first frame in one of the given
// packages, else the top frame) and the thread.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    private final Collection<String> packages;

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        this.packages = additionalPackages;
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement where = trace.length > 0 ? trace[0] : null;
        if (packages != null) {
            search:
            for (StackTraceElement e : trace) {
                for (String p : packages) {
                    if (e.getClassName().startsWith(p)) {
                        where = e;
                        break search;
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) sb.append(": ").append(cause.getMessage());
        if (where != null) sb.append(" at ").append(where);
        return sb.append(" on thread ").append(threadName).toString();
    }
}
