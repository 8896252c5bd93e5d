/*
 * Online log parser: it checks each received frame, queues the whole frame, and turns frames with
 * type bytes 0x10 0x0f into text for the texture queue. Raw logs are written through one of two
 * streams. createLogFile opens a MediaStore entry on Android Q and later, or opens a file in
 * append mode on older versions. logToFile and stop choose the same stream by the same version
 * test, so createLogFile must be called first. Until it succeeds, writes and stop return without
 * doing anything.
 */
package com.lorvevel.liblogdump.onlinedump;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvevel.liblogdump.AbstractLogParser;
import com.lorvevel.libutils.Converter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OnlineLogParser extends AbstractLogParser {
    static final String TAG = "OnlineLogParser";

    private LoggerList<Byte> ret = null;
    /**
     * Number of bytes at the start of a texture payload that are skipped before the text begins.
     */
    private int LENGTH_TEXTURE_HEADER = 2 + 8;

    /**
     * Used only below Android Q; mOutputStream is used only on Q and later.
     */
    private File mRawFile = null;
    private FileOutputStream mFos = null;
    private OutputStream mOutputStream;

    /**
     * Both branches place the file under Documents/Lorvevel/Dump/<folder>/. An IOException is
     * printed and swallowed, so the stream for that branch can stay null.
     */
    @Override
    public void createLogFile(Context ctx, String folder, String filename) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String folderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + folder + File.separator;

                ContentResolver resolver = ctx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderPath);

                // Each call inserts a new MediaStore row, so the Q branch never appends to an
                // existing entry.
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                mOutputStream = resolver.openOutputStream(uri);

            } else {
                String folderPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + folder + File.separator;

                File folderPathDir = new File(folderPath);
                if (!folderPathDir.exists()) {
                    folderPathDir.mkdirs();
                }

                mRawFile = new File(folderPath, filename);
                if (!mRawFile.exists()) {
                    mRawFile.createNewFile();
                }

                // Append mode: when the same folder and filename are reused on older versions, new
                // data is added after the old contents.
                mFos = new FileOutputStream(mRawFile, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Flushes and closes whichever stream this API level uses. The field is not cleared
     * afterwards.
     */
    @Override
    public void stop() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mOutputStream == null)
                    return;

                mOutputStream.flush();
                mOutputStream.close();
            } else {
                if (mFos == null)
                    return;

                mFos.flush();
                mFos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException 2: " + e.getMessage());
        }
    }

    @Override
    public void renameLogfile(String currentFilename, String currentFolder) {
    }

    @Override
    public String getNewLogFileName() {
        return null;
    }

    /**
     * Returns false, and queues nothing, unless the frame has at least 6 bytes and its declared
     * body fits inside it.
     */
    @Override
    public boolean parseRxDataToQueue(byte[] rawData) {
        if (rawData == null || rawData.length < 6) {
            return false;
        }
        // Bytes 3 and 2 give a signed 16-bit payload length. A value of 0x8000 or more becomes
        // negative and is rejected by the check below.
        short pyloadLength = Converter.bytesToShort(rawData[3], rawData[2]);
        // The declared length counts the two type bytes at offsets 4 and 5, so the body is two
        // bytes shorter and starts at offset 6. For example, length 12 gives 10 body bytes and
        // needs a frame of at least 16 bytes.
        int dataLength = pyloadLength - 2;
        if (dataLength < 0 || dataLength > rawData.length - 6) {
            return false;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(rawData, 6, data, 0, dataLength);

        // The full raw frame is queued for every valid frame, whatever its type.
        addLogToQueue(rawData);

        if (rawData[4] == (byte) 0x10 && rawData[5] == (byte) 0x0f) {
            parsingTextureLog(data);
        }

        return true;
    }

    @Override
    public void logToFile(byte[] raw) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mOutputStream == null)
                    return;

                mOutputStream.write(raw);

            } else {
                if (mFos == null)
                    return;

                mFos.write(raw);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException 2: " + e.getMessage());
        }
    }

    /**
     * The body must be at least LENGTH_TEXTURE_HEADER bytes; shorter input is dropped. A body of
     * exactly 10 bytes produces an empty string.
     */
    public synchronized void parsingTextureLog(byte[] raw) {
        if (raw == null || raw.length < LENGTH_TEXTURE_HEADER) {
            return;
        }
        byte[] data = new byte[raw.length - LENGTH_TEXTURE_HEADER];

        System.arraycopy(raw, LENGTH_TEXTURE_HEADER, data, 0, data.length);
        String log = Converter.hexToAsciiString(data);

        addLogToTextureQueue(log);
    }
}
