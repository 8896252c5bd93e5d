package com.lorvevel.libmmi.parser;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.model.NvrDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an NVR file: back-to-back records of NV key (2 bytes, little-endian), value length (2
 * bytes, little-endian) and the value, the same layout the RACE NV commands carry.
 */
public class NvrBinParser {
    private static final String TAG = "NvrBinParser";
    private final String mPath;
    private List<NvrDescriptor> mList;

    public NvrBinParser(String path) {
        mPath = path;
    }

    /** False when the file cannot be read or a record runs past its end. */
    public boolean startParse() {
        try {
            byte[] b = Files.readAllBytes(new File(mPath).toPath());
            List<NvrDescriptor> list = new ArrayList<>();
            int i = 0;
            while (i < b.length) {
                if (i + 4 > b.length) return false;
                int key = (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
                int len = (b[i + 2] & 0xFF) | (b[i + 3] & 0xFF) << 8;
                i += 4;
                if (i + len > b.length) return false;
                byte[] value = new byte[len];
                System.arraycopy(b, i, value, 0, len);
                list.add(new NvrDescriptor(key, value));
                i += len;
            }
            mList = list;
            return true;
        } catch (Exception e) {
            LorvevelLogger.getInstance().e(TAG, "parse failed: " + e);
            return false;
        }
    }

    /** The records of the last successful parse, in file order; null before one. */
    public List<NvrDescriptor> getListNvrDescriptor() {
        return mList;
    }
}
