package com.lorvevel.libpeq;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.MgrPeqData;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libpeq.stage.IPeqStage;
import com.lorvevel.libpeq.stage.PeqStage;
import com.lorvevel.libpeq.stage.PeqStageGetAvaDst;
import com.lorvevel.libpeq.stage.PeqStageGetPeqGrpIdx;
import com.lorvevel.libpeq.stage.PeqStageHostAudioSaveStatus;
import com.lorvevel.libpeq.stage.PeqStageLoadRecordList;
import com.lorvevel.libpeq.stage.PeqStageLoadUiData;
import com.lorvevel.libpeq.stage.PeqStageLoadUiExtData;
import com.lorvevel.libpeq.stage.PeqStageLoadUiExtDataRelay;
import com.lorvevel.libpeq.stage.PeqStageReadBackupSubsetContent;
import com.lorvevel.libpeq.stage.PeqStageReadUiSupportLDAC;
import com.lorvevel.libpeq.stage.PeqStageSaveCoef;
import com.lorvevel.libpeq.stage.PeqStageSaveUiData;
import com.lorvevel.libpeq.stage.PeqStageSaveUiExtData;
import com.lorvevel.libpeq.stage.PeqStageSetPeqGrpIdx;
import com.lorvevel.libpeq.stage.PeqStageUpdatePeqSubset;
import com.lorvevel.libpeq.stage.PeqStageWriteBackSubset;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the PEQ actions as queues of stages (MgrPeqData.mPeqStageQueue), one response at a time.
 * When the queue of an action runs empty the listeners get OnActionCompleted(action); a stage that
 * still fails after its retries ends the action with OnActionError when setMgrStopWhenFail(true)
 * is set, else the next stage runs; a missing answer ends it with OnResponseTimeout. For DUAL the
 * partner gets the same writes through the relay, after the agent.
 */
public class LorvevelPeqMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelPeqMgr";
    public static final String SCHEDULER_LOCK_NAME = "LorvevelPEQ";
    /** NV key of the audio path's PEQ subset list (the EQ records). */
    public static final int AUDIO_PATH_NV_KEY = 0xEF20;
    public static final int PEQ_COEF_NV_KEY_BASE = 0xF27C;
    /** Custom EQ slots: category 101..104 use NV slot 0..3. */
    public static final int CUSTOM_EQ_NUM = 4;
    private static final int MAX_RETRY = 3;
    private static final int DEFAULT_RESP_TIMEOUT = 2000;

    public enum Action {
        GetEqSetting, SetPEQGroupIdx, UpdateAndSave, ReplacePEQSetting,
        ReadUiExtData, UpdateUiExtData, LoadUiData, ResetPEQSetting
    }

    public enum TargetDeviceEnum {
        AGENT, DUAL
    }

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public MgrPeqData gMgrPeqData = MgrPeqData.getInstance();
    private LorvevelPeqListenerMgr gLorvevelPeqListenerMgr = LorvevelPeqListenerMgr.getInstance();

    private AbstractHost mAbstractHost;
    private final List<String> mListenerKeys = new ArrayList<>();
    private final ReentrantLock mLock = new ReentrantLock();
    private final Map<Rate, Double> mSampleRates = new EnumMap<>(Rate.class);
    private boolean mIsMgrStopWhenFail = false;
    private int mRespTimeout = DEFAULT_RESP_TIMEOUT;
    private Timer mRspTimer;
    private Action mAction;
    private int mRetryCount = 0;

    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            mLock.lock();
            try {
                IPeqStage stage = gMgrPeqData.mCurrentStage;
                if (stage == null || packet.length < 6) {
                    return false;
                }
                int raceId = Converter.bytesToU16(packet[5], packet[4]);
                int raceType = packet[1];
                if (!stage.isExpectedResp(raceId, raceType, packet)) {
                    return false;
                }
                stopRspTimer();
                stage.handleResp(raceId, packet, raceType);
                if (stage.isCompleted()) {
                    mRetryCount = 0;
                    pollNextStage();
                } else if (mRetryCount < MAX_RETRY) {
                    mRetryCount++;
                    gLogger.d(TAG, stage.getSimpleName() + " retry " + mRetryCount);
                    stage.start();
                } else if (mIsMgrStopWhenFail) {
                    Action action = endAction();
                    gLorvevelPeqListenerMgr.OnActionError(action);
                } else {
                    mRetryCount = 0;
                    pollNextStage();
                }
            } catch (Exception e) {
                gLogger.e(e);
                Action action = endAction();
                gLorvevelPeqListenerMgr.OnActionError(action);
            } finally {
                mLock.unlock();
            }
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
        }
    };

    public LorvevelPeqMgr(String addr, AbstractHost host, LinkParam linkParam) {
        mAbstractHost = host;
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public void addListener(String key, LorvevelPeqListener listener) {
        mListenerKeys.add(key);
        gLorvevelPeqListenerMgr.addListener(key, listener);
    }

    public void setMgrStopWhenFail(boolean isStop) {
        mIsMgrStopWhenFail = isStop;
    }

    public void setRespTimeout(int timeoutMs) {
        mRespTimeout = timeoutMs;
    }

    /**
     * Removes this manager's host listener and the listener keys it registered, so a new manager
     * for the next control gets the callbacks.
     */
    @Override
    public void destroy() {
        gLogger.d(TAG, "destroy()");
        stopRspTimer();
        gMgrPeqData.clearStageQueue();
        gMgrPeqData.mCurrentStage = null;
        mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
        mAbstractHost.removeHostDataListener(TAG);
        for (String key : mListenerKeys) {
            gLorvevelPeqListenerMgr.removeListener(key);
        }
        mListenerKeys.clear();
    }

    /*------------------------------------------------------------------------------
    Actions
    ------------------------------------------------------------------------------*/

    /**
     * Reads the EQ records, the running group index and LDAC support.
     */
    public void updateGroupFlow() {
        startAction(Action.GetEqSetting, new PeqStageLoadRecordList(this), new PeqStageGetPeqGrpIdx(this),
                new PeqStageReadUiSupportLDAC(this));
    }

    public int getPeqDefaultGroupNum() {
        return gMgrPeqData.getEqRecordSize();
    }

    /**
     * One-based index of the running group, 0 when the EQ is off.
     */
    public int getPEQIdx() {
        return gMgrPeqData.mPEQIdx & 0xFF;
    }

    public void setPeqGroupIdx(byte peqIndex) {
        startAction(Action.SetPEQGroupIdx, new PeqStageSetPeqGrpIdx(this, peqIndex), new PeqStageGetPeqGrpIdx(this));
    }

    public void setSampleRates(Map<Rate, Double> sampleRates) {
        mSampleRates.clear();
        mSampleRates.putAll(sampleRates);
    }

    public void addSampleRate(Rate rate, double sampleRate) {
        mSampleRates.put(rate, sampleRate);
    }

    /**
     * Writes a custom EQ to NV slot nvOffset: its coefficients for the requested sample rates, and
     * when saved also its place in the subset list and its UI data; then runs it as group peqIndex.
     */
    public void UpdateAndSavePeqData(int nvOffset, PeqUiDataStru uiData, PeqUiExtDataStru uiExtData,
                                     TargetDeviceEnum target, boolean save, byte peqIndex) {
        byte[] coef = NativePeq.getPeqCoef(mSampleRates, uiData);
        mSampleRates.clear();
        if (coef == null) {
            gLogger.d(TAG, "coefficients cannot be computed");
            gLorvevelPeqListenerMgr.OnActionError(Action.UpdateAndSave);
            return;
        }
        gMgrPeqData.mSaveCoefPaload = coef;
        gMgrPeqData.setPeqCoefTargetNvKey(nvOffset);
        gMgrPeqData.setPeqUiDataNvKey(nvOffset);
        gMgrPeqData.setPeqUiExtDataNvKey(nvOffset);
        gMgrPeqData.setSavePeqUiDataPayload(uiData.getRaw());
        gMgrPeqData.setSavePeqUiExtDataPayload(uiExtData.getRaw());

        List<PeqStage> stages = new ArrayList<>();
        stages.add(new PeqStageLoadRecordList(this));
        stages.addAll(genWriteStages(save, peqIndex, false));
        stages.add(new PeqStageLoadRecordList(this));
        stages.add(new PeqStageGetPeqGrpIdx(this));
        if (target == TargetDeviceEnum.DUAL) {
            stages.add(new PeqStageGetAvaDst(this));
            stages.addAll(genWriteStages(save, peqIndex, true));
        }
        startAction(Action.UpdateAndSave, stages.toArray(new PeqStage[0]));
    }

    /**
     * The writes of UpdateAndSavePeqData; the partner gets its own relayed instances.
     */
    private List<PeqStage> genWriteStages(boolean save, byte peqIndex, boolean relay) {
        List<PeqStage> writes = new ArrayList<>();
        writes.add(new PeqStageSaveCoef(this));
        if (save) {
            writes.add(new PeqStageUpdatePeqSubset(this));
            writes.add(new PeqStageSaveUiData(this));
            writes.add(new PeqStageSaveUiExtData(this));
        }
        writes.add(new PeqStageHostAudioSaveStatus(this));
        writes.add(new PeqStageSetPeqGrpIdx(this, peqIndex));
        for (PeqStage stage : writes) {
            stage.setRelay(relay);
        }
        return writes;
    }

    /**
     * Loads the UI data and then the UI ext data of NV slot nvOffset: OnLoadPeqUiData,
     * OnLoadPeqUiExtData, then OnActionCompleted(LoadUiData). Both earbuds hold the same, so the
     * agent's copy is read.
     */
    public void loadPeqUiDataWithExtData(int nvOffset, TargetDeviceEnum target) {
        gMgrPeqData.setPeqUiDataNvKey(nvOffset);
        gMgrPeqData.setPeqUiExtDataNvKey(nvOffset);
        startAction(Action.LoadUiData,
                new PeqStageLoadUiData(this, gMgrPeqData.getPeqUiDataNvKey().clone()),
                new PeqStageLoadUiExtData(this, gMgrPeqData.getPeqUiExtDataNvKey().clone()));
    }

    /**
     * Reads the UI ext data of NV slot nvOffset into MgrPeqData.getBackupPeqUiExtStru.
     */
    public void readUiExtData(int nvOffset, TargetDeviceEnum target) {
        gMgrPeqData.setPeqUiExtDataNvKey(nvOffset);
        byte[] key = gMgrPeqData.getPeqUiExtDataNvKey().clone();
        if (target == TargetDeviceEnum.DUAL) {
            startAction(Action.ReadUiExtData, new PeqStageLoadUiExtData(this, key, false),
                    new PeqStageGetAvaDst(this), new PeqStageLoadUiExtDataRelay(this, key, false));
        } else {
            startAction(Action.ReadUiExtData, new PeqStageLoadUiExtData(this, key, false));
        }
    }

    public void updateUiExtData(int nvOffset, PeqUiExtDataStru uiExtData, TargetDeviceEnum target) {
        gMgrPeqData.setPeqUiExtDataNvKey(nvOffset);
        gMgrPeqData.setSavePeqUiExtDataPayload(uiExtData.getRaw());
        startAction(Action.UpdateUiExtData, withPartner(target, new PeqStageSaveUiExtData(this)));
    }

    /**
     * Moves the set of category catIdFrom to position eqIndexTo (one-based) of the subset list,
     * in place of the set there.
     */
    public void replaceEqSetting(int catIdFrom, int eqIndexTo) {
        byte[] content = gMgrPeqData.getWriteBackPeqSubsetContent();
        int indexFrom = gMgrPeqData.getEqIndex(catIdFrom);
        int count = content == null ? 0 : Converter.bytesToU16(content[1], content[0]);
        if (indexFrom < 1 || eqIndexTo < 1 || indexFrom > count || eqIndexTo > count) {
            gLorvevelPeqListenerMgr.OnActionError(Action.ReplacePEQSetting);
            return;
        }
        List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sets.add(Arrays.copyOfRange(content, 2 + i * 6, 2 + i * 6 + 6));
        }
        sets.set(eqIndexTo - 1, sets.get(indexFrom - 1));
        sets.remove(indexFrom - 1);
        byte[] out = new byte[2 + sets.size() * 6];
        byte[] num = Converter.shortToBytes((short) sets.size());
        out[0] = num[0];
        out[1] = num[1];
        for (int i = 0; i < sets.size(); i++) {
            System.arraycopy(sets.get(i), 0, out, 2 + i * 6, 6);
        }
        TargetDeviceEnum target = gMgrPeqData.getAwsPeerDst() != null ? TargetDeviceEnum.DUAL : TargetDeviceEnum.AGENT;
        List<PeqStage> stages = new ArrayList<>(Arrays.asList(withPartner(target, new PeqStageWriteBackSubset(this, out))));
        stages.add(1, new PeqStageLoadRecordList(this));
        if (target == TargetDeviceEnum.DUAL) {
            PeqStage partnerStage = new PeqStageWriteBackSubset(this, out);
            partnerStage.setRelay(true);
            stages.set(stages.size() - 1, partnerStage);
        }
        startAction(Action.ReplacePEQSetting, stages.toArray(new PeqStage[0]));
    }

    /**
     * Reads the backup subset list (0xEFA0); OnLoadBackupPeqSubContent follows. When the backup
     * is empty it holds no set.
     */
    public void readBackupSubsetContent() {
        gMgrPeqData.resetPeqCoefTargetNvKey();
        startAction(Action.ResetPEQSetting, new PeqStageLoadRecordList(this), new PeqStageReadBackupSubsetContent(this));
    }

    /**
     * Writes the backup subset list back to the audio path and runs group presetIndex.
     */
    public void resetPeqSubsetContent(int presetIndex, TargetDeviceEnum target) {
        List<PeqStage> stages = new ArrayList<>();
        stages.add(new PeqStageWriteBackSubset(this, null));
        stages.add(new PeqStageSetPeqGrpIdx(this, (byte) presetIndex));
        stages.add(new PeqStageLoadRecordList(this));
        stages.add(new PeqStageGetPeqGrpIdx(this));
        if (target == TargetDeviceEnum.DUAL) {
            stages.add(new PeqStageGetAvaDst(this));
            PeqStage writeBack = new PeqStageWriteBackSubset(this, null);
            writeBack.setRelay(true);
            stages.add(writeBack);
            PeqStage setIdx = new PeqStageSetPeqGrpIdx(this, (byte) presetIndex);
            setIdx.setRelay(true);
            stages.add(setIdx);
        }
        startAction(Action.ResetPEQSetting, stages.toArray(new PeqStage[0]));
    }

    /*------------------------------------------------------------------------------
    Stage queue
    ------------------------------------------------------------------------------*/

    private PeqStage[] withPartner(TargetDeviceEnum target, PeqStage agentStage) {
        if (target != TargetDeviceEnum.DUAL) {
            return new PeqStage[]{agentStage};
        }
        // A copy of the same stage class, relayed to the partner after the agent is done.
        PeqStage partnerStage;
        if (agentStage instanceof PeqStageWriteBackSubset) {
            partnerStage = new PeqStageWriteBackSubset(this, null);
        } else {
            partnerStage = new PeqStageSaveUiExtData(this);
        }
        partnerStage.setRelay(true);
        return new PeqStage[]{agentStage, new PeqStageGetAvaDst(this), partnerStage};
    }

    /**
     * Queues the stages of an action and starts them unless a stage is running; a running action
     * (one that asks for the next from its own callback) takes them on as it goes.
     */
    private void startAction(Action action, PeqStage... stages) {
        mLock.lock();
        try {
            mAction = action;
            for (PeqStage stage : stages) {
                gMgrPeqData.mPeqStageQueue.offer(stage);
            }
            if (gMgrPeqData.mCurrentStage == null) {
                mRetryCount = 0;
                pollNextStage();
            }
        } finally {
            mLock.unlock();
        }
    }

    private void pollNextStage() {
        IPeqStage next = gMgrPeqData.mPeqStageQueue.poll();
        gMgrPeqData.mCurrentStage = next;
        if (next != null) {
            gLogger.d(TAG, "start " + next.getSimpleName());
            try {
                next.start();
            } catch (Exception e) {
                // a stage that cannot build its command (e.g. no record list read yet) ends the action
                gLogger.e(e);
                Action action = endAction();
                gLorvevelPeqListenerMgr.OnActionError(action);
            }
            return;
        }
        Action action = endAction();
        gLorvevelPeqListenerMgr.OnActionCompleted(action);
    }

    private Action endAction() {
        stopRspTimer();
        gMgrPeqData.clearStageQueue();
        gMgrPeqData.mCurrentStage = null;
        mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
        Action action = mAction;
        mAction = null;
        return action;
    }

    /**
     * Started when a stage's packet goes out; a missing answer ends the action.
     */
    public void startRspTimer() {
        synchronized (this) {
            stopRspTimer();
            final IPeqStage stage = gMgrPeqData.mCurrentStage;
            mRspTimer = new Timer();
            mRspTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mLock.lock();
                    try {
                        if (gMgrPeqData.mCurrentStage != stage || stage == null) {
                            return;
                        }
                        String name = stage.getSimpleName();
                        gLogger.d(TAG, name + ": response timeout");
                        endAction();
                        gLorvevelPeqListenerMgr.OnResponseTimeout(name);
                    } finally {
                        mLock.unlock();
                    }
                }
            }, mRespTimeout);
        }
    }

    private void stopRspTimer() {
        synchronized (this) {
            if (mRspTimer != null) {
                mRspTimer.cancel();
                mRspTimer = null;
            }
        }
    }
}
