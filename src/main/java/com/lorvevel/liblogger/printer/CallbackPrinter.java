/*
 * Forwards each text entry, as the tag and text joined by a colon plus a newline, to a callback
 * supplied by the caller. Binary entries are ignored, and there is no file or stream to set up or
 * release.
 */
package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

public class CallbackPrinter implements IPrinter {
    static final String TAG = "CallbackPrinter";
    private ILogCallback mLogCallback;


    public CallbackPrinter(ILogCallback logCallback) {
        mLogCallback = logCallback;
    }

    @Override
    public void print(LogInfo logInfo) {
        String logStr;
        switch (logInfo.getLogType()) {
            case TEXT:
                // For example, tag "Net" and text "up" give "Net:up\n"; the timestamp and level
                // are left out.
                logStr = logInfo.getTag() + ":" + logInfo.getText() + "\n";
                mLogCallback.outputLog(logStr);
                break;
            case BINARY:
                break;
        }
    }

    @Override
    public void destroy() {
        //do nothing
    }


    @Override
    public String getPrinterName() {
        // The name is fixed, so LorvevelLogger keeps only one CallbackPrinter and ignores later
        // ones.
        return TAG;
    }

    /**
     * Nothing needs setting up, so both init variants report success without reading their
     * arguments.
     */
    @Override
    public boolean init(String folderPath, HashMap<String, String> params) {
        return true;
    }

    @Override
    public boolean init(HashMap<String, String> params) {
        return true;
    }

    public interface ILogCallback {
        void outputLog(String log);
    }
}
