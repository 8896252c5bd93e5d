package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

/** An output of LorvevelLogger (log cat, file, callback). */
public interface IPrinter {
    void print(LogInfo logInfo);

    void destroy();

    String getPrinterName();

    boolean init(String folderPath, HashMap<String, String> params);

    boolean init(HashMap<String, String> params);
}
