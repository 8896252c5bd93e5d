/*
 * Process-wide logger that writes each accepted message to Android's Log and queues a copy for a
 * background thread, which passes every entry to each registered printer in list order. Leveled
 * messages pass only when their level is at least mLogLevel, while raw entries skip both the
 * filter and Logcat. Adding the first printer clears the queue and starts the thread, and removing
 * the last one signals it to stop. mFlowLock serializes adding and removing printers, and the
 * list's own monitor keeps list changes apart from a print pass. Entries are discarded while no
 * printer is registered.
 */
package com.lorvevel.liblogger;

import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.liblogger.printer.IPrinter;
import com.lorvevel.libutils.Converter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelLogger {
    private PrintThread mPrintThread;
    static final String TAG = "LorvevelLogger";

    /**
     * A message passes when its level is at least mLogLevel: with the default LOG_LEVEL_E only e()
     * output passes, and LOG_OFF (6) is above every level, so nothing passes.
     */
    public static final int LOG_LEVEL_V = 1;
    public static final int LOG_LEVEL_D = 2;
    public static final int LOG_LEVEL_I = 3;
    public static final int LOG_LEVEL_W = 4;
    public static final int LOG_LEVEL_E = 5;
    public static final int LOG_OFF = 6;


    /**
     * PrintThread reads this on its own thread; volatile makes the false written by stopThread
     * visible so its loop ends.
     */
    private volatile boolean mIsRunning = false;
    private int mLogLevel = LOG_LEVEL_E;
    private ArrayList<IPrinter> mPrinterList = new ArrayList<IPrinter>();
    private ConcurrentLinkedQueue<LogInfo> mLogQueue = new ConcurrentLinkedQueue<>();
    /**
     * Makes the duplicate-name check and the list change in addPrinter, and the lookup and removal
     * in removePrinter, run as one step.
     */
    private Object mFlowLock = new Object();

    private static LorvevelLogger gSingletonInstance = new LorvevelLogger();

    private LorvevelLogger() {
    }

    /**
     * Created eagerly, and the constructor is private, so every caller shares one queue, printer
     * list and level.
     */
    public static LorvevelLogger getInstance() {
        return gSingletonInstance;
    }

    public void addPrinter(IPrinter printer) {
        String fileName = printer.getPrinterName();

        synchronized (mFlowLock) {
            /* check if the printer-with-the-same-name is existed */
            for (IPrinter pt : mPrinterList) {
                // Names are compared with Objects.equals, so two printers whose names are both
                // null also count as duplicates and the later one is ignored.
                if (Objects.equals(pt.getPrinterName(), fileName)) {
                    Log.d(TAG, "addPrinter: " + fileName + " is existed");
                    return;
                }
            }

            /* add printer if not exist */
            synchronized (mPrinterList) {
                // Only the first printer starts the worker; later additions reuse the running
                // thread.
                if (mPrinterList.isEmpty()) {
                    startThread();
                }

                mPrinterList.add(printer);
            }
        }
    }

    /**
     * Waits at most 11 sleeps of 10 ms (about 110 ms) for the queue to drain, so pending entries
     * can reach the printer, then destroys and unregisters the first printer with that name.
     */
    public void removePrinter(String printerName) {
        synchronized (mFlowLock) {
            for (IPrinter printer : mPrinterList) {
                if (Objects.equals(printer.getPrinterName(), printerName)) {
                    int wating_ms_count = 0;

                    /* waiting the finish of queue printing*/
                    while (!mLogQueue.isEmpty()) {
                        SystemClock.sleep(10);

                        if (++wating_ms_count > 10)
                            break;
                    }

                    // Holding the list's lock keeps the print thread from using this printer while
                    // it is closed and removed.
                    synchronized (mPrinterList) {
                        printer.destroy();
                        mPrinterList.remove(printer);

                        if (mPrinterList.isEmpty()) {
                            stopThread();
                        }
                    }

                    // Leaving the for-each right after the removal avoids the
                    // ConcurrentModificationException that continuing over the changed ArrayList
                    // would throw.
                    break;
                }
            }
        }
    }

    public void clearLog() {
        mLogQueue.clear();
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * Each level method logs to Logcat immediately and queues a copy; its byte[] overload converts
     * the bytes to a hex string with Converter and passes it to the String overload.
     */
    public void v(String tag, String log) {
        if (LOG_LEVEL_V >= mLogLevel) {
            Log.v(tag, log);
            addLogToQueue(LOG_LEVEL_V, tag, log);
        }
    }

    public void v(String tag, byte[] hexStr) {
        if (LOG_LEVEL_V >= mLogLevel) {
            v(tag, Converter.byte2HexStr(hexStr));
        }
    }

    public void d(String tag, String log) {
        if (LOG_LEVEL_D >= mLogLevel) {
            Log.d(tag, log);
            addLogToQueue(LOG_LEVEL_D, tag, log);
        }
    }

    public void d(String tag, byte[] hexStr) {
        if (LOG_LEVEL_D >= mLogLevel) {
            d(tag, Converter.byte2HexStr(hexStr));
        }
    }

    public void i(String tag, String log) {
        if (LOG_LEVEL_I >= mLogLevel) {
            Log.i(tag, log);
            addLogToQueue(LOG_LEVEL_I, tag, log);
        }
    }

    public void i(String tag, byte[] hexStr) {
        if (LOG_LEVEL_I >= mLogLevel) {
            i(tag, Converter.byte2HexStr(hexStr));
        }
    }

    public void w(String tag, String log) {
        if (LOG_LEVEL_W >= mLogLevel) {
            Log.w(tag, log);
            addLogToQueue(LOG_LEVEL_W, tag, log);
        }
    }

    public void w(String tag, byte[] hexStr) {
        if (LOG_LEVEL_W >= mLogLevel) {
            w(tag, Converter.byte2HexStr(hexStr));
        }
    }

    public void e(String tag, String log) {
        if (LOG_LEVEL_E >= mLogLevel) {
            Log.e(tag, log);
            addLogToQueue(LOG_LEVEL_E, tag, log);
        }
    }

    public void e(String tag, byte[] hexStr) {
        if (LOG_LEVEL_E >= mLogLevel) {
            e(tag, Converter.byte2HexStr(hexStr));
        }
    }

    /**
     * Renders the full stack trace into a string and logs it at error level under a fixed tag.
     */
    public void e(Exception e) {
        if (LOG_LEVEL_E >= mLogLevel) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            e("Lorvevel-Exception", sw.toString());
        }
    }

    /**
     * Bypasses the level check and Logcat; the entry carries a printer name, so a FilePrinter with
     * a custom file name writes it only when that name matches.
     */
    public void raw(String fileName, String tag, String data) {
        addLogToQueue(fileName, tag, data);
    }

    public void raw(String fileName, String tag, byte[] data) {
        addLogToQueue(fileName, tag, data);
    }

    /**
     * Waits up to 1 s for a previous worker to see mIsRunning false and exit, then empties the
     * queue so the new thread starts from nothing; an interrupted join is caught and logged.
     */
    void startThread() {
        try {
            if (mPrintThread != null) {
                mIsRunning = false;

                mPrintThread.join(1000);
            }
            clearLog();
            mIsRunning = true;
            mPrintThread = new PrintThread();
            mPrintThread.start();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    void stopThread() {
        mIsRunning = false;
    }

    class PrintThread extends Thread {
        public void run() {
            // Sleeps 1 ms per pass while idle; the inner loop re-checks mIsRunning for each entry,
            // so a stop takes effect mid-drain and leaves the remaining entries queued.
            while (mIsRunning) {
                if (mLogQueue.isEmpty())
                    SystemClock.sleep(1);
                else {
                    while (mIsRunning && !mLogQueue.isEmpty()) {
                        LogInfo log = mLogQueue.poll();
                        // clearLog on another thread can empty the queue between isEmpty and poll,
                        // so poll may return null.
                        if (log == null)
                            continue;

                        // The lock is taken per entry, so printers can be added or removed between
                        // entries but not during one entry's pass.
                        synchronized (mPrinterList) {
                            for (IPrinter printer : mPrinterList)
                                printer.print(log);
                        }
                    }
                }

            }
        }
    }

    public void addLogToQueue(int logLevel, String tag, String log) {
        // Nothing accumulates while no printer is registered, so adding the first printer never
        // finds a backlog.
        if (mPrinterList.isEmpty()) return;

        mLogQueue.add(new LogInfo(logLevel, tag, log));
    }

    //allow raw-data printing to specified printer
    public void addLogToQueue(String targetPrinterName, String tag, String data) {
        if (mPrinterList.isEmpty()) return;

        mLogQueue.add(new LogInfo(targetPrinterName, tag, data));
    }

    //allow raw-data printing to specified printer
    public void addLogToQueue(String targetPrinterName, String tag, byte[] data) {
        if (mPrinterList.isEmpty()) return;

        mLogQueue.add(new LogInfo(targetPrinterName, tag, data));
    }
}
