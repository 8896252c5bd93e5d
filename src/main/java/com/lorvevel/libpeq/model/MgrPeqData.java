/*
 * Holds the shared state of a PEQ session as one replaceable singleton. That state covers the
 * queue of pending stages and the one currently running, the peer destination, payloads to save,
 * backup copies for restore, and the two-byte NV keys that address each record. Callers read and
 * write these fields through getters and setters, and several arrays are returned and stored by
 * reference, so changing a returned array changes the stored state. The NV key setters take a PEQ
 * index, add a fixed base and store the sum low byte first.
 */
package com.lorvevel.libpeq.model;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.stage.IPeqStage;
import com.lorvevel.libutils.Converter;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MgrPeqData {
    private static final String TAG = "MgrPeqData";
    private static MgrPeqData gSingletonInstance = null;
    private static Object gSingletonLock = new Object();

    // Declare logger
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public IPeqStage mCurrentStage;
    private Dst mAwsPeerDst;
    public ConcurrentLinkedQueue<IPeqStage> mPeqStageQueue = new ConcurrentLinkedQueue<IPeqStage>();

    public byte[] mSaveCoefPaload;
    private byte[] mWriteBackAudioPathContent;  // info need to write back in audio path
    private byte[] mWriteBackPeqSubsetContent;  // new subset content need to write back

    private byte[] mBackupPeqSubsetContent;  // copy for backup or restore
    private byte[] mPeqCoefTargetNvKey = new byte[2];
    private byte[] mPeqUiDataTargetNvKey = new byte[2];
    private byte[] mPeqUiExtDataTargetNvKey = new byte[2];
    private byte[] mSavePeqUiDataPayload;
    private byte[] mSavePeqUiExtDataPayload;
    private PeqUiExtDataStru mBackupPeqUiExttru;

    private boolean mIsSupportLDAC;

    private byte[] mAudioPathTargetNvKey;

    public byte mPEQIdx = 0x00;

    private LinkedList<AudioPathRecord> mEqRecordList = new LinkedList<>();

    private MgrPeqData() {
    }

    public static MgrPeqData getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new MgrPeqData();
            }
        }
        return gSingletonInstance;
    }

    /**
     * Swaps in a fresh, empty instance without touching the old one. Code that kept a reference
     * from an earlier getInstance keeps using the old state, including its stage queue.
     */
    public static void reCreateInstance() {
        synchronized (gSingletonLock) {
            gSingletonInstance = new MgrPeqData();
        }
    }

    public void clearStageQueue() {
        this.mPeqStageQueue.clear();
    }

    /**
     * A null peer clears every queued stage before the destination is stored, so queued work is
     * dropped while mCurrentStage is left as it is.
     */
    public void setAwsPeerDst(Dst dst) {
        if (dst == null) {
            this.mPeqStageQueue.clear();
            gLogger.d(TAG, "peer not existing, following task removed");
            gLogger.d(TAG, "stage queue size: " + this.mPeqStageQueue.size());
        }
        this.mAwsPeerDst = dst;
    }

    public Dst getAwsPeerDst() {
        return this.mAwsPeerDst;
    }

    public byte[] getSaveCoefPaload() {
        return this.mSaveCoefPaload;
    }

    public byte[] getSavePeqUiDataPayload() {
        return this.mSavePeqUiDataPayload;
    }

    public void setSavePeqUiDataPayload(byte[] payload) {
        this.mSavePeqUiDataPayload = payload;
    }

    public byte[] getPeqUiDataNvKey() {
        return this.mPeqUiDataTargetNvKey;
    }

    public byte[] getAudioPathWriteBackContent() {
        return this.mWriteBackAudioPathContent;
    }

    /**
     * Index 1 gives 0xEF01, stored as {0x01, 0xEF}. The masks keep only the low 16 bits, so a sum
     * above 0xFFFF wraps without error.
     */
    public void setPeqUiDataNvKey(int peqIndex) {
        int peqUiDataNvKey = peqIndex + 0xEF00;
        mPeqUiDataTargetNvKey[0] = (byte) (peqUiDataNvKey & 0xFF);
        mPeqUiDataTargetNvKey[1] = (byte) ((peqUiDataNvKey >> 8) & 0xFF);
    }

    public void setAudioPathWriteBackContent(byte[] content) {
        this.mWriteBackAudioPathContent = content;
    }

    /**
     * Keeps the caller's array rather than a copy. A null array throws NullPointerException at the
     * length check, and any length other than two throws AssertionError.
     */
    public void setAudioPathTargetNvKey(byte[] nvKey) {
        if (nvKey.length != 2) {
            throw new AssertionError();
        }
        this.mAudioPathTargetNvKey = nvKey;
    }

    public byte[] getAudioPathTargetNvKey() {
        return this.mAudioPathTargetNvKey;
    }

    public byte[] getPeqCoefTargetNvKey() {
        return this.mPeqCoefTargetNvKey;
    }

    /**
     * Zeroes the array in place, so any caller holding the array from getPeqCoefTargetNvKey sees
     * the reset.
     */
    public void resetPeqCoefTargetNvKey() {
        this.mPeqCoefTargetNvKey[0] = 0;
        this.mPeqCoefTargetNvKey[1] = 0;
    }

    /**
     * Writes into the existing array. Index 2 gives 0xF27E, stored low byte first as {0x7E, 0xF2}.
     */
    public void setPeqCoefTargetNvKey(int peqIndex) {
        // Update nv key of coefficient
        int peqCoefNvKey = peqIndex + 0xF27C;
        mPeqCoefTargetNvKey[0] = (byte) (peqCoefNvKey & 0xFF);
        mPeqCoefTargetNvKey[1] = (byte) ((peqCoefNvKey >> 8) & 0xFF);
    }

    public byte[] getWriteBackPeqSubsetContent() {
        gLogger.d("getWriteBack: ", Converter.byte2HexStr(mWriteBackPeqSubsetContent));
        return mWriteBackPeqSubsetContent;
    }

    public void setWriteBackPeqSubsetContent(byte[] writeBackCoefSubsetContent) {
        gLogger.d("setWriteBack: ", Converter.byte2HexStr(writeBackCoefSubsetContent));
        this.mWriteBackPeqSubsetContent = writeBackCoefSubsetContent;
    }

    public byte[] getBackupPeqSubsetContent() {
        gLogger.d("getBackup: ", Converter.byte2HexStr(mBackupPeqSubsetContent));
        return mBackupPeqSubsetContent;
    }

    public void setBackupPeqSubsetContent(byte[] backupCoefSubsetContent) {
        gLogger.d("setBackup: ", Converter.byte2HexStr(backupCoefSubsetContent));
        this.mBackupPeqSubsetContent = backupCoefSubsetContent;
    }

    public PeqUiExtDataStru getBackupPeqUiExtStru() {
        return this.mBackupPeqUiExttru;
    }

    public void setBackupPeqUiExtData(PeqUiExtDataStru backupPeqUiExtData) {
        this.mBackupPeqUiExttru = backupPeqUiExtData;
    }

    public byte[] getPeqUiExtDataNvKey() {
        return this.mPeqUiExtDataTargetNvKey;
    }

    /**
     * Uses the same layout as the UI data key but with base 0xEF10, so index 0 gives {0x10, 0xEF}.
     */
    public void setPeqUiExtDataNvKey(int peqIndex) {
        int peqUiExtDataNvKey = peqIndex + 0xEF10;
        mPeqUiExtDataTargetNvKey[0] = (byte) (peqUiExtDataNvKey & 0xFF);
        mPeqUiExtDataTargetNvKey[1] = (byte) ((peqUiExtDataNvKey >> 8) & 0xFF);
    }

    public byte[] getSavePeqUiExtDataPayload() {
        return this.mSavePeqUiExtDataPayload;
    }

    public void setSavePeqUiExtDataPayload(byte[] payload) {
        this.mSavePeqUiExtDataPayload = payload;
    }

    public LinkedList<AudioPathRecord> getEqRecordtList() {
        return this.mEqRecordList;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setEqRecordList(LinkedList<AudioPathRecord> recordList) {
        this.mEqRecordList = recordList;
    }

    /**
     * Zero-based and bounds-checked: an index outside the list returns null rather than throwing.
     */
    public AudioPathRecord getEqRecord(int index) {
        if (index >= 0 && index < mEqRecordList.size()) {
            return mEqRecordList.get(index);
        }
        return null;
    }

    /**
     * Returns the one-based position of the first record whose catID matches, or -1 when none
     * does, so subtract one before passing it to getEqRecord. With records for catID 5 and 7,
     * getEqIndex(7) is 2 and getEqRecord(1) returns that record.
     */
    public int getEqIndex(int catID) {
        for (int index = 0; index < mEqRecordList.size(); index++) {
            AudioPathRecord record = mEqRecordList.get(index);
            if (record.catID == catID) {
                return index + 1;
            }
        }
        return -1;
    }

    public int getEqRecordSize() {
        return mEqRecordList.size();
    }

    public void setIsSupportLDAC(boolean isSupportLDAC) {
        mIsSupportLDAC = isSupportLDAC;
    }

    public boolean isSupportLDAC() {
        return mIsSupportLDAC;
    }
}
