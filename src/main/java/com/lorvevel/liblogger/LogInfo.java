/*
 * Holds one queued log entry, stamped with its creation time: either a leveled text line, or text
 * or raw bytes addressed to a named printer. LogType tells printers whether to read getText or
 * getRaw.
 */
package com.lorvevel.liblogger;

import java.util.Calendar;
import java.util.Date;

public class LogInfo {
    private String Tag;
    private String Text;
    private byte[] Raw;
    private Date TimeStamp;
    private int LogLevel;
    private String TargetPrinterName;

    public enum LOG_TYPE {
        TEXT,
        BINARY
    }

    private LOG_TYPE LogType;

    /**
     * TargetPrinterName stays null here, so a FilePrinter opened with a custom file name skips
     * this entry, because its name never equals null.
     */
    public LogInfo(int logLevel, String tag, String text) {
        LogType = LOG_TYPE.TEXT;
        TimeStamp = Calendar.getInstance().getTime();
        LogLevel = logLevel;
        Tag = tag;
        Text = text;
    }

    //allow raw-data printing to specified printer
    public LogInfo(String printerName, String tag, String text) {
        TargetPrinterName = printerName;
        TimeStamp = Calendar.getInstance().getTime();
        LogType = LOG_TYPE.TEXT;
        Tag = tag;
        Text = text;
    }

    /**
     * Raw is stored as passed, and Text stays null for BINARY entries.
     */
    public LogInfo(String printerName, String tag, byte[] raw) {
        TargetPrinterName = printerName;
        TimeStamp = Calendar.getInstance().getTime();
        LogType = LOG_TYPE.BINARY;
        Tag = tag;
        Raw = raw;
    }

    public String getTargetPrinterName() {
        return TargetPrinterName;
    }

    public LOG_TYPE getLogType() {
        return LogType;
    }

    public Date getTimeStamp() {
        return TimeStamp;
    }

    public int getLogLevel() {
        return LogLevel;
    }

    public String getTag() {
        return Tag;
    }

    public String getText() {
        return Text;
    }

    public byte[] getRaw() {
        return Raw;
    }
}
