/*
 * Writes log entries to a text file in shared Documents storage. init picks the folder and file
 * name from params and opens an append stream: through MediaStore on Android Q and later, or a
 * FileOutputStream on older versions. print writes text entries with a millisecond timestamp and
 * raw entries as they are. A printer opened with a custom file_name writes only entries targeted
 * at that name; the other modes write every entry. destroy closes the stream init opened.
 */
package com.lorvevel.liblogger.printer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvevel.liblogger.LogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

public class FilePrinter implements IPrinter {

    static final String TAG = "FilePrinter";

    private Context mCtx;
    /**
     * mFile and mFos are set only below Android Q; outputStream is their counterpart from Q on.
     */
    File mFile;
    FileOutputStream mFos;
    String mFileName;
    String mFolderPath;
    /**
     * True for generated default or device_name files, which accept every entry; false for a
     * custom file_name, which accepts only entries targeted at it.
     */
    boolean mIsDefaultLog;
    private OutputStream outputStream;

    public FilePrinter(Context ctx) {
        mCtx = ctx;
    }

    @Override
    public void print(LogInfo logInfo) {
        // For example, a printer opened with file_name "scan.bin" writes raw("scan.bin", ...)
        // entries but skips d() entries, whose target is null.
        if (!mIsDefaultLog && !Objects.equals(logInfo.getTargetPrinterName(), mFileName)) {
            return;
        }

        String logStr;
        switch (logInfo.getLogType()) {
            case TEXT:
                // Each line is the timestamp to the millisecond, then "--", the tag, ":", the text
                // and a newline.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HH:mm:ss.SSS").format(logInfo.getTimeStamp());
                logStr = timeStamp + "--" + logInfo.getTag() + ":" + logInfo.getText() + "\n";
                logToFile(logStr);
                break;
            case BINARY:
                // Raw bytes are written with no timestamp, tag or separator.
                logToFile(logInfo.getRaw());
                break;
        }
    }

    @Override
    public void destroy() {
        // Each stream is null-checked because init opens only one of them, depending on the
        // Android version.
        try {
            if (mFos != null)
                mFos.close();
            if (outputStream != null)
                outputStream.close();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }


    @Override
    public String getPrinterName() {
        // This is null until init succeeds. LorvevelLogger identifies printers by this name, so init
        // must run before addPrinter.
        return mFileName;
    }

    @Override
    public boolean init(String folderPath, HashMap<String, String> params) {
        // Setting the folder first makes init(params) use it instead of the default path.
        mFolderPath = folderPath;
        return init(params);
    }

    @Override
    public boolean init(HashMap<String, String> params) {
        boolean ret = false;
        // This second-resolution suffix goes on generated names, so sessions started in different
        // seconds get different files.
        String timeStamp = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        String logFileName;

        //no log path given, set the default path
        if (mFolderPath == null) {
            // From Q the path is relative (Documents/Lorvevel/Log/) because MediaStore's
            // RELATIVE_PATH takes one; older versions need the absolute public Documents directory
            // for java.io.File.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel" + File.separator + "Log" + File.separator;
            } else {
                mFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "Lorvevel" + File.separator + "Log" + File.separator;
            }
        }

        //customize folder name cases
        if (params.get("folder_name") != null) {
            String customFolderName = params.get("folder_name");
            // folder_name is appended as given, with no separator added after it.
            mFolderPath = mFolderPath + customFolderName;
        }

        //customize file name cases according the priority
        if (params.get("file_name") != null) {
            //apply customized file name
            logFileName = params.get("file_name");
            mIsDefaultLog = false;

        } else if (params.get("device_name") != null) {
            //apply user-defined device name for log file name
            logFileName = params.get("device_name") + timeStamp + ".txt";
            mIsDefaultLog = true;

        } else {
            logFileName = "LorvevelLog" + timeStamp + ".txt";
            mIsDefaultLog = true;
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, logFileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, mFolderPath);
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                outputStream = resolver.openOutputStream(uri);
            } else {
                File folderPathDir = new File(mFolderPath);
                if (!folderPathDir.exists()) {
                    folderPathDir.mkdirs();
                }
                mFile = new File(mFolderPath, logFileName);

                if (!mFile.exists())
                    mFile.createNewFile();

                // The stream opens in append mode, so an existing file with the same name keeps
                // its content.
                mFos = new FileOutputStream(mFile, true);
            }

            // The name is set only after a stream opens, so a failed init returns false and leaves
            // getPrinterName null.
            mFileName = logFileName;
            ret = true;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }

        return ret;
    }

    /**
     * Chooses the stream with the same version check as init, and write errors are logged rather
     * than thrown, so one failed entry does not stop the print thread.
     */
    void logToFile(byte[] raw) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream.write(raw);
            } else {
                mFos.write(raw);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    void logToFile(String logStr) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                outputStream.write(logStr.getBytes());
            } else {
                mFos.write(logStr.getBytes());
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }
}
