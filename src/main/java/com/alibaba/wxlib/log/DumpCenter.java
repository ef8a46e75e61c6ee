/*
 * Registry of dump listeners whose output is gathered into one writer on demand.
 */
package com.alibaba.wxlib.log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 收集各模块的dump信息
 */
public class DumpCenter {
    public interface IDumpListener {
        void dump(FileDescriptor fd, PrintWriter writer, String[] args);
    }

    /**
     * Copy-on-write, so a listener can be added while a dump is iterating without disturbing it.
     */
    private static final List<IDumpListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addListener(IDumpListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Listeners write in registration order and receive the same fd and args; the writer is
     * flushed once at the end.
     */
    public static void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        for (IDumpListener listener : sListeners) {
            listener.dump(fd, writer, args);
        }
        writer.flush();
    }
}
