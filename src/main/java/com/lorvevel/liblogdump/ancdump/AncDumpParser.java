/*
 * Splits an incoming audio stream into two raw PCM dump files, one for the main mic and one for a
 * second channel. createLogFile fixes the folder and a timestamp used in the file names.
 * parseRxDataToQueue checks each packet header, opens both files on the first accepted packet, and
 * queues the channel data and its hex text in sequence order. Gaps in the 8-bit sequence counter
 * are filled with filler blocks. logToFile writes the first half of a block to the main-mic file
 * and the second half to the other file, and stop closes both streams.
 */
package com.lorvevel.liblogdump.ancdump;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lorvevel.liblogdump.AbstractLogParser;
import com.lorvevel.libutils.Converter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AncDumpParser extends AbstractLogParser {
    static final String TAG = "AncDumpParser";

    private String mFilename = null;
    private String mFolderPath = null;

    private OutputStream mOutputStream;

    /**
     * Set only in createLogFile and reused in both file names, so files reopened after stop append
     * to the same names.
     */
    private String timeStamp = null;

    // create a File object for the output file
    private File mMainMicRawFile = null;
    private FileOutputStream mMainMicFos = null;

    private File mOtherMicRawFile = null;
    private FileOutputStream mOtherMicFos = null;

    /**
     * Sequence number expected on the next packet, kept in 0..255 and wrapping from 255 to 0;
     * starts at 0.
     */
    private int mSequence = 0;

    @Override
    public void createLogFile(Context ctx, String folder, String filename) {
        mFilename = filename;
        // create a timestamp for the filename
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance()
                .getTime());
        // The path is <public Documents>/Lorvevel/Dump/<folder>; the dump files themselves are
        // created lazily in parseRxDataToQueue, not here.
        mFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + folder ;

        File folderPathDir = new File(mFolderPath);
        if (!folderPathDir.exists()) {
            folderPathDir.mkdirs();
        }
    }

    @Override
    public void logToFile(byte[] raw) {
        // Both files are opened by the first accepted packet, so blocks passed in before then, or
        // after stop, are dropped.
        if(mMainMicRawFile == null) {
            return;
        }
        if(mOtherMicRawFile == null) {
            return;
        }

        // first half is the main mic, second half the other mic
        byte[] mic1 = new byte[raw.length/2];
        // Integer halving: with an odd length the final byte belongs to neither half and is not
        // written.
        byte[] mic2 = new byte[raw.length/2];

        System.arraycopy(raw, 0, mic1, 0, mic1.length);
        System.arraycopy(raw, mic1.length, mic2, 0, mic1.length);

        try {
            mMainMicFos.write(mic1);
            mOtherMicFos.write(mic2);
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
    public void stop() {
        // The streams are copied to locals and the fields cleared first, so logToFile returns
        // early from here on even if closing fails.
        FileOutputStream mainFos = mMainMicFos;
        FileOutputStream otherFos = mOtherMicFos;
        mMainMicRawFile = null;
        mOtherMicRawFile = null;
        mMainMicFos = null;
        mOtherMicFos = null;
        try {
            if (mainFos != null) {
                mainFos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (otherFos != null) {
                otherFos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getNewLogFileName() {
        return null;
    }

    @Override
    public boolean parseRxDataToQueue(byte[] rawData) {
        // The header is 14 bytes: byte 7 is the sequence, byte 8 a length multiplier, bytes 9-12 a
        // 32-bit length, and byte 13 selects the second channel; channel data starts at byte 14.
        if (rawData == null || rawData.length < 14) {
            return false;
        }

        int sequence = (rawData[7] & 0xFF);

        byte lengthType = rawData[8];

        byte[] tmp = new byte[]{rawData[9],rawData[10], rawData[11], rawData[12]};
        int intPayloadLength = Converter.bytesToInt32(tmp);

        byte anc_mic = rawData[13];

        // Computed as a long so the product cannot overflow an int; e.g. length 160 and multiplier
        // 2 give 640 bytes, so rawData needs at least 654 bytes. Any negative product is rejected.
        long channelLength = (long) intPayloadLength * lengthType * 2;
        if (channelLength < 0 || channelLength > rawData.length - 14) {
            return false;
        }

        // Files open in append mode; if opening fails the File field is reset, so the next packet
        // tries again.
        if(mMainMicRawFile == null) {
            mMainMicRawFile = new File(mFolderPath, mFilename + "_MainMic_" + timeStamp + ".pcm");
            // create the output file
            try {
                if (!mMainMicRawFile.exists()) {
                    mMainMicRawFile.createNewFile();
                }
                mMainMicFos = new FileOutputStream(mMainMicRawFile, true);
            } catch (IOException e) {
                e.printStackTrace();
                mMainMicRawFile = null;
            }
        }

        // Only the first packet that finds no open second file picks its name from byte 13; later
        // values of that byte are ignored.
        if(mOtherMicRawFile == null) {
            if(anc_mic == 0x03) {
                mOtherMicRawFile = new File(mFolderPath, mFilename + "_RefMic_" + timeStamp + ".pcm");
            }

            if(anc_mic == 0x05) {
                mOtherMicRawFile = new File(mFolderPath, mFilename + "_EchoRef_" + timeStamp + ".pcm");
            }

            // create the output file
            try {
                if (!mOtherMicRawFile.exists()) {
                    mOtherMicRawFile.createNewFile();
                }
                mOtherMicFos = new FileOutputStream(mOtherMicRawFile, true);
            } catch (IOException e) {
                e.printStackTrace();
                mOtherMicRawFile = null;
            }
        }

        byte[] channelData = new byte[(int) channelLength];

        // The gap counts across the wrap: expected 250 and received 2 give (256-250)+2 = 8 filler
        // blocks, leaving mSequence at 2, and the real block then moves it to 3.
        if(mSequence != sequence) {
            int diff = 0;
            if (mSequence > sequence) {
                diff = (256 - mSequence) + sequence;
            } else {
                diff = sequence - mSequence;
            }

            // fill the missing packets with placeholder samples
            for (int i = 0; i < diff; i++) {
                // Each filler block is as long as the real block and is filled with the byte pair
                // 0xFF, 0x7F; the same array is refilled for every missing packet.
                for(int j = 0; j < channelData.length; j+=2) {
                    channelData[j] = (byte)0xFF;
                    channelData[j+1] = (byte)0x7F;
                }
                mSequence += 1;
                if(mSequence > 255) {
                    mSequence = 0;
                }
                addLogToQueue(channelData);
                String str = Converter.byte2HexStr(channelData);
                addLogToTextureQueue(str);
            }

            // A fresh array is taken here because the filler array has already been handed to the
            // queues.
            channelData = new byte[(int) channelLength];
            System.arraycopy(rawData, 14, channelData, 0, channelData.length);
            mSequence += 1;
            if(mSequence > 255) {
                mSequence = 0;
            }

            addLogToQueue(channelData);
            addLogToTextureQueue(Converter.byte2HexStr(channelData));
        } else {
            System.arraycopy(rawData, 14, channelData, 0, channelData.length);
            mSequence += 1;
            if(mSequence > 255) {
                mSequence = 0;
            }

            addLogToQueue(channelData);
            String str = Converter.byte2HexStr(channelData);
            addLogToTextureQueue(str);
        }

        return true;
    }
}
