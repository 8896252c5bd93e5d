/*
 * Writes a raw log dump to one file under Documents/Lorvevel/Dump/<folder>. On API levels above 29
 * it goes through MediaStore; otherwise it uses direct File access. Every method branches on the
 * same SDK check, so only one of the two stream fields is used on a given device. createLogFile
 * must run first, logToFile appends blocks, and stop flushes and closes the stream. renameLogfile
 * reads the first 256 bytes back and builds a name from the version and build-time fields in that
 * header.
 */
package com.lorvevel.liblogdump.minidump;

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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogDumpParser extends AbstractLogParser {
    static final String TAG = "LogDumpParser";

    /**
     * Set by renameLogfile and returned by getNewLogFileName; it is null until a rename has
     * computed it.
     */
    private String mNewFileName;


    private OutputStream mOutputStream;

    // create a File object for the output file
    private File mRawFile = null;
    private FileOutputStream mFos = null;
    private Uri mCurrentUri = null;
    private Context mCtx = null;


    @Override
    public void createLogFile(Context ctx , String folder, String filename) {
        mCtx = ctx;
        try {
            // API 30 and later: the entry is inserted through the ContentResolver with a relative
            // path, and its Uri is kept for the later rename.
            if (Build.VERSION.SDK_INT > 29) {
                String folderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + folder + File.separator;
                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, folderPath);

                mCurrentUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                mOutputStream = resolver.openOutputStream(mCurrentUri);
            } else {
                // Older API levels: folders are created on demand and the file is opened in append
                // mode, so an existing file with the same name is extended.
                String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + folder + File.separator;

                File folderPathDir = new File(folderPath);
                if (!folderPathDir.exists()) {
                    folderPathDir.mkdirs();
                }

                mRawFile = new File(folderPath, filename);
                if (!mRawFile.exists()) {
                    // create the output file
                    mRawFile.createNewFile();
                }
                mFos = new FileOutputStream(mRawFile, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logToFile(byte[] raw) {
        try {
            if (Build.VERSION.SDK_INT > 29) {
                if(mOutputStream == null) {
                    return;
                }
                mOutputStream.write(raw);
            } else {
                if(mFos == null) {
                    return;
                }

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

    @Override
    public void renameLogfile(String currentFilename, String currentFolder) {
        if(Build.VERSION.SDK_INT > 29) {
            if(mCurrentUri == null) {
                return;
            }

            try {
                InputStream inputStream = mCtx.getContentResolver().openInputStream(mCurrentUri);
                // Up to 256 bytes are read; if fewer are available, the rest of the header stays
                // zero.
                byte[] header = new byte[0x100];
                inputStream.read(header);
                inputStream.close();

                mNewFileName = getNewFilename(header, currentFilename);

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mNewFileName);
                mCtx.getContentResolver().update(mCurrentUri, contentValues, null, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if(mRawFile == null) {
                return;
            }

            try {
                // The target folder is rebuilt from currentFolder, not from the folder given to
                // createLogFile.
                String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + currentFolder + File.separator;
                byte[] header = new byte[0x100];

                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(mRawFile));
                buf.read(header, 0, header.length);
                buf.close();

                mNewFileName = getNewFilename(header, currentFilename);

                File renameFile = new File(folderPath, mNewFileName);
                // mRawFile keeps pointing at the old path after the rename.
                mRawFile.renameTo(renameFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        // Flushes and closes whichever stream the SDK branch uses; the fields keep their
        // references.
        try {
            if (Build.VERSION.SDK_INT > 29) {
                if(mOutputStream == null) {
                    return;
                }
                mOutputStream.flush();
                mOutputStream.close();
            } else {
                if(mFos == null) {
                    return;
                }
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
    public boolean parseRxDataToQueue(byte[] rawData) {
        // payload length is 256
        byte[] data = new byte[256];
        System.arraycopy(rawData, 14, data, 0, data.length);
        addLogToQueue(data);
        String str = Converter.byte2HexStr(data);
        addLogToTextureQueue(str);
        return true;
    }

    private String getNewFilename(byte[] header, String currentFilename) {
        byte[] sdk_version = new byte[0x30];
        byte[] build_time = new byte[0x30];
        // The version is header bytes 0x3F-0x6E and the build time bytes 0x6F-0x9E, 48 bytes each.
        System.arraycopy(header, 0x3F, sdk_version, 0, sdk_version.length);
        System.arraycopy(header, 0x6F, build_time, 0, build_time.length);

        // Decoded with the platform default charset; trim later strips NUL and space padding at
        // either end, since it drops every char up to U+0020.
        String version = new String(sdk_version);
        String buildtime = new String(build_time);

        String newBuildtime = buildtime.replace("/", "");
        newBuildtime = newBuildtime.replace(":", "");
        newBuildtime = newBuildtime.replace(" ", "");

        // Keeps the text before the first '_' and the text between the first and second '.'. For
        // example, "dump_x.bin" with version "v1" and build time "ab/c d:e" becomes
        // "dump_v1_abcde.bin". currentFilename must contain a '.' or tmp2[1] throws.
        String tmp[] = currentFilename.split("_");
        String tmp2[] = currentFilename.split("\\.");
        String newFileName = tmp[0] + "_" + version.trim() + "_" + newBuildtime.trim() + "." + tmp2[1];

        return newFileName;
    }

    @Override
    public String getNewLogFileName() {
       return mNewFileName;
    }
}
