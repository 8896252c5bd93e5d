/*
 * Runs the ANC user-trigger calibration flow with one earbud (the agent) and, in TWS mode, its
 * partner, which is reached through relay commands. Received frames enter through receiveData, are
 * parsed into RaceStructure packets and are posted as messages. The current state reacts to each
 * packet, sends the next commands through mMgr.getHost(), and moves on once the per-side flags in
 * mAgentInfo and mPartnerInfo show that every involved side has caught up. The path runs check
 * scenario, record Pz, record Sz while pulling Pz data, pull Sz data, then calculate-and-update or
 * restore, and ends in FinishState. Every state arms one shared timeout timer on entry, and
 * timeout, user stop and device terminate all route to FinishState, which ranks the recorded flags
 * into a single status code and reports it once.
 */
package com.lorvevel.libanc.statemachine;

import android.os.Message;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.statemachine.State;
import com.lorvevel.liblinker.statemachine.StateMachine;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Built on the liblinker StateMachine: the logic lives in the State callbacks (enter,
 * processMessage, exit), and transitionTo picks the next state. The public entry points
 * receiveData and terminateManually only set flags and post messages, so every decision about the
 * flow is made inside a state.
 */
public class LorvevelAncUserTriggerStateMachine extends StateMachine {
    private static String TAG = "AncUserTriggerStateMachine";

    /**
     * Message codes. Values 1 to 6 are the step ids a state stores in _exitMsgID before leaving,
     * and BaseState.exit posts that id. Code 16 carries a parsed RaceStructure in msg.obj. Codes
     * 32 to 34 are the three abort signals that every working state turns into a move to
     * FinishState.
     */
    private static final int MSG_CHECK_SCENARIO = 0;
    private static final int MSG_RECORD_PZ = 1;
    private static final int MSG_RECORD_SZ_GET_PZ_DATA = 2;
    private static final int MSG_GET_SZ_DATA = 3;
    private static final int MSG_CALCULATE = 4;
    private static final int MSG_RESTORE_COEF = 5;
    private static final int MSG_UPDATE_COEF = 4;
    private static final int MSG_FINISH = 6;
    private static final int MSG_GET_RESPONSE = 16;
    private static final int MSG_TIMEOUT = 32;
    private static final int MSG_TERMINATE = 33;
    private static final int MSG_USER_STOP = 34;

    /**
     * Per-state timeouts in milliseconds, armed by startStateTimer in each state's enter. The
     * calculate step gets the longest window, 20 s, because the calculation runs inside
     * CalculateState's processMessage.
     */
    private static final int TIMEOUT_CHECK_SCENARIO = 4000;
    private static final int TIMEOUT_RECORD_PZ = 5000;
    private static final int TIMEOUT_RECORD_SZ_GET_PZ_DATA = 10000;
    private static final int TIMEOUT_GET_SZ_DATA = 5000;
    private static final int TIMEOUT_CALCULATE = 20000;
    private static final int TIMEOUT_RESTORE_COEF = 4000;
    private static final int TIMEOUT_UPDATE_COEF = 4000;
    private static final int TIMEOUT_FINISH = 4000;

    /**
     * Status codes that notifyResult puts into AncUserTriggerSettings. Codes 0 to 3 are completed
     * flows, which also report the ANC filter index. Codes 4 and above are aborts. FinishState
     * picks one of them by a fixed order among the flags below.
     */
    private static final int CODE_UPDATE_NEW_COEFFICIENT = 0;
    private static final int CODE_RESTORE_FACTORY_COEFFICIENT = 1;
    private static final int CODE_CHOOSE_TO_DEFAULT_FILTER = 2;
    private static final int CODE_MISMATCHED_EAR_TIPS = 3;
    private static final int CODE_TERMINATE_BY_USER = 4;
    private static final int CODE_TERMINATE_BY_DEVICE = 5;
    private static final int CODE_CHECK_SCENARIO_ERROR = 6;
    private static final int CODE_SILENCE_ENVIRONMENT_ERROR = 7;
    private static final int CODE_COMMAND_RESPONSE_ERROR = 8;
    private static final int CODE_DATA_ERROR = 9;
    private static final int CODE_TIMEOUT = 10;

    /**
     * Action codes written into byte 9 of a record-request frame and matched against payload[3] of
     * replies. RECORD starts a capture, and REQUEST pulls one numbered packet of captured data.
     */
    private int RECORD_ACTION = 0x00;
    private int REQUEST_ACTION = 0x01;

    /**
     * Data type codes written into byte 10 of a record-request frame and matched against
     * payload[4] of replies; they select the Pz or the Sz capture.
     */
    private int DATA_TYPE_PZ = 0x00;
    private int DATA_TYPE_SZ = 0x01;

    /**
     * Progress labels passed to the listener's onStateUpdate when the matching state is entered.
     * CheckScenarioState, RecordSzGetPzDataState and FinishState send no label.
     */
    public static String STEP_RECORD = "Recording...";
    public static String STEP_RECEIVE_DATA = "Receiving data...";
    public static String STEP_CAL_COEF = "Calculating ANC coefficient...";
    public static String STEP_RESTORE_COEF = "Restoring ANC coefficient...";
    public static String STEP_UPDATE_COEF = "Updating ANC coefficient...";

    /**
     * Receives the progress labels and the single final AncUserTriggerSettings built by
     * notifyResult.
     */
    private LorvevelAncUserTriggerStateListener mListener;

    /**
     * One instance of each state, created with the machine and registered in the constructor;
     * every transitionTo call refers to these fields.
     */
    private State mCheckScenarioState = new CheckScenarioState();
    private State mRecordPzState = new RecordPzState();
    private State mRecordSzGetPzDataState = new RecordSzGetPzDataState();
    private State mGetSzDataState = new GetSzDataState();
    private State mCalculateState = new CalculateState();
    private State mRestoreCoefState = new RestoreCoefState();
    private State mUpdateCoefState = new UpdateCoefState();
    private State mFinishState = new FinishState();

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Supplies the host used for every outgoing command and the peer address used in TWS mode, and
     * notifyResult sets its response timeout.
     */
    private LorvevelAncMgr mMgr = null;

    /**
     * Two-byte peer address that genRelayCmd copies into bytes 6 and 7 of every relay frame. It is
     * set only in TWS mode, and only code guarded by mIsTws builds relay commands.
     */
    private byte[] mDst = null;
    /**
     * When false, receiveData drops relayed frames and every both-sides condition reduces to the
     * agent alone.
     */
    private boolean mIsTws = false;
    /**
     * Tells notifyResult which side the agent is: true maps agent results to the right and partner
     * results to the left, and false maps them the other way round.
     */
    private boolean mIsAgentRight = false;

    /**
     * Abort causes, each set just before the flow is sent to FinishState. When several are set,
     * FinishState reports the first one in this order: check scenario, user, timeout, record Pz,
     * command status, wrong data. mIsDeviceTerminate is handled separately in FinishState.enter.
     */
    private boolean mIsChechScenarioFail = false;
    private boolean mIsWrongData = false;
    private boolean mIsTerminateByUser = false;
    private boolean mIsRecordPzFail = false;
    private boolean mIsCmdStatusFail = false;
    private boolean mIsTimeout = false;
    private boolean mIsDeviceTerminate = false;

    /**
     * Outcome flags. UpdateCoefState and RestoreCoefState set theirs on entry, and the other two
     * refine a restore. They only decide the code when no abort flag is set.
     */
    private boolean mIsUpdateCoef = false;
    private boolean mIsRestoreCoef = false;
    private boolean mIsChooseToDefaultFilter = false;
    private boolean mIsMismatchedEarTips = false;

    /**
     * Stops the result from being reported twice: once this is set, FinishState ignores re-entry
     * and every later message. mStatusCode stays -1 until a code is chosen.
     */
    private boolean mIsFlowFinished = false;
    private int mStatusCode = -1;

    /**
     * Progress for each side. The partner instance exists even without TWS and then keeps its
     * defaults; the status checks compare against 2 or 4, which the -1 defaults never equal.
     */
    private AncUserTriggerInfo mAgentInfo = null;
    private AncUserTriggerInfo mPartnerInfo = null;

    /**
     * Only one timer is live at a time. The task field lets a task that fires late detect that a
     * newer startStateTimer has replaced it.
     */
    private Timer mTimerForStateTimeout;
    private StateTimeoutTask mTimeoutTaskForStateTimeout;
    /**
     * Timing report: mPreAction names the phase being timed, mPreTime is when that phase began,
     * and mTimeReport gets one line per finished phase. Times are milliseconds truncated to int.
     */
    private String mPreAction = "CheckScenario";
    private String mTimeReport = "Time Report\n";
    private int mPreTime = 0;
    private int mInitTime = 0;
    /**
     * Read from AncUserTriggerUtils on entering CalculateState. A value of 1 lets a calculated
     * mobile status of 2 switch the flow to the default-filter restore.
     */
    private int mRestoreOnStatus = -1;

    /**
     * Progress and results for one earbud. For each download, the *PollPacketIndex field is the
     * next packet number expected (starting at 1) and *PollByteIndex is the write offset into the
     * data buffer. *DataPacketCnt and *DataSize come from the record-complete notification. Status
     * fields stay at -1 until they are parsed or calculated.
     */
    class  AncUserTriggerInfo {
        public boolean isClearFlowDone = false;
        public boolean isCheckScenario = false;
        public boolean isStartRecordPz = false;
        public boolean isRecordPzDone = false;
        public int pzPollByteIndex = 0;
        public int pzPollPacketIndex = 0;
        public int pzDataPacketCnt = 0;
        public int pzDataSize = 0;
        public byte[] pzData = null;
        public boolean isPollPzDone = false;
        public boolean isStartRecordSz = false;
        public boolean isRecordSzDone = false;
        public int szPollByteIndex = 0;
        public int szPollPacketIndex = 0;
        public int szDataPacketCnt = 0;
        public int szDataSize = 0;
        public byte[] szData = null;
        public boolean isPollSzDone = false;
        public boolean isGenPzFirFileDone = false;
        public boolean isGenPzFileDone = false;
        public boolean isGenSzFileDone = false;
        public boolean isRestoreCoefDone = false;
        public boolean isUpdateCoefDone = false;
        public boolean isFinishFlowDone = false;
        public boolean isStartAncOn = false;
        public boolean isTimeout = false;
        /**
         * Taken from payload[1] of the restore or update reply. genAncOnCmd sends it, and
         * notifyResult reports the agent's value for codes 0 to 3.
         */
        public int ancFilterIndex = 0x00;
        public int mobileStatus = -1;
        /**
         * First parsed from a type-1 Pz record, then overwritten by the calculated value, which
         * genUpdateCoefCmd writes at frame byte 16.
         */
        public int uuThrd = -1;
        public float calibrateGain = 0;
        public int pzFirStatus = -1;
        public int pzStatus = -1;
        public int szStatus = -1;
        public int wearingStatus = -1;
        /**
         * Calculated coefficients; genUpdateCoefCmd copies exactly 188 bytes from this array.
         */
        public byte[] resultCoef = null;
        public double ffGain = -1.0;
        public int ffGainStatus = -1;
    }

    /**
     * Parsed view of one received frame. Byte 1 is the response type, and bytes 4 and 5 are the
     * race id with byte 4 as the low byte: a command carrying 0x16,0x0E there is answered with id
     * 0x0E16. Byte 6 is the status, and the payload is everything from byte 7 on, so payload[k] is
     * frame byte k+7.
     */
    class  RaceStructure {
        boolean _isRelay;
        byte _resp_type;
        int _race_id;
        byte _status;
        byte[] _payload;

        /**
         * A 7-byte frame yields an empty payload. Shorter frames throw on the header reads, and
         * that exception propagates out of receiveData to its caller.
         */
        RaceStructure(boolean isRelay, byte[] data) {
            _isRelay = isRelay;
            _resp_type = data[1];
            _race_id = Converter.bytesToU16(data[5], data[4]);
            _status = data[6];
            _payload = new byte[data.length - 7];
            System.arraycopy(data, 7, _payload, 0, _payload.length);
        }

        byte getRespType() {
            return _resp_type;
        }

        int getRaceId() {
            return _race_id;
        }

        byte getStatus() {
            return _status;
        }

        byte[] getPayload() {
            return _payload;
        }

        boolean isRelay() {
            return _isRelay;
        }
    }

    /**
     * Shared enter and exit for all states. _exitMsgID also marks that a transition is pending: a
     * state sets it just before transitionTo, after which its processMessage defers whatever
     * arrives, and exit posts the id as a message to the machine.
     */
    class  BaseState extends State {
        protected volatile String _stateName = "BaseState";
        protected volatile int _retry = 0;
        protected volatile int _exitMsgID = -1;

        @Override
        public void enter() {
            gLogger.d(TAG, "enter " + _stateName);
            // Reset on every entry, so a state entered again starts with no pending exit.
            _exitMsgID = -1;
            _retry = 0;
        }

        @Override
        public void exit() {
            gLogger.d(TAG, "exit " + _stateName);
            // Only non-negative ids are posted; -1 means the state left without choosing a
            // follow-up message.
            if (_exitMsgID >= 0) {
                gLogger.d(TAG, "sendMessage " + _exitMsgID);
                sendMessage(obtainMessage(_exitMsgID));
            }
        }
    }

    /**
     * Waits for the device's race id 0x0E13 notifications and sends nothing on entry. Once every
     * side reports clear-flow done, it sends the start command. Once every side also reports
     * check-scenario done, it moves on to recording Pz.
     */
    class  CheckScenarioState extends BaseState {

        public CheckScenarioState() {
            _stateName = "CheckScenarioState";
        }

        @Override
        public void enter() {
            super.enter();
            // One timer covers the whole wait for both notifications; it is not re-armed for each
            // packet.
            startStateTimer(TIMEOUT_CHECK_SCENARIO);
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "CheckScenarioState message: " + msg.what);
            // A transition is already pending, so the message is deferred rather than acted on by
            // a state that is leaving. Every processMessage below opens with the same guard.
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "CheckScenarioState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                if (packet.getRaceId() == 0x0E13) {
                    // Any nonzero status on this race id aborts at once, before the response type
                    // is looked at. mIsChechScenarioFail leads to code 6 in FinishState.
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsChechScenarioFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // Only notifications are handled here
                    if (packet.getRespType() != 0x5D) {
                        return true;
                    }

                    // Bytes 12 and 13 of the notification payload select the flag to set:
                    // 0x0F,0x00 sets isClearFlowDone and 0x0F,0x01 sets isCheckScenario. The side
                    // is the partner when the frame came relayed, otherwise the agent.
                    if (packet.getRespType() == 0x5D &&
                            packet.getPayload().length >= 14 &&
                            packet.getPayload()[12] == 0x0F &&
                            packet.getPayload()[13] == 0x00) {
                        if (packet.isRelay()) {
                            mPartnerInfo.isClearFlowDone = true;
                        } else {
                            mAgentInfo.isClearFlowDone = true;
                        }
                        gLogger.d(TAG, String.format("CheckScenarioState: (%s) isClearFlowDone=%s",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isClearFlowDone:mAgentInfo.isClearFlowDone));
                    } else if (packet.getRespType() == 0x5D &&
                            packet.getPayload().length >= 14
                            && packet.getPayload()[12] == 0x0F
                            && packet.getPayload()[13] == 0x01) {
                        if (packet.isRelay()) {
                            mPartnerInfo.isCheckScenario = true;
                        } else {
                            mAgentInfo.isCheckScenario = true;
                        }
                        gLogger.d(TAG, String.format("CheckScenarioState: (%s) isCheckScenario=%s",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isCheckScenario:mAgentInfo.isCheckScenario));
                    }
                    // TWS example: the agent reports clear-flow done first, so nothing is sent
                    // yet. When the partner reports it too, and neither side has checked the
                    // scenario, the start command (action 1) goes to the agent and then, as a
                    // relay, to the partner.
                    if ((!mIsTws && !mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone) ||
                            (mIsTws && !mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone && !mPartnerInfo.isCheckScenario && mPartnerInfo.isClearFlowDone)) {
                        // Start flow, action = 01
                        gLogger.d(TAG, String.format("CheckScenarioState: (both) start check scenario"));
                        mMgr.getHost().send(genStartEndUTCmd(false, (byte) 1));
                        if (mIsTws) {
                            mMgr.getHost().send(genStartEndUTCmd(true, (byte) 1));
                        }
                    } else if ((!mIsTws && mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone) ||
                            (mIsTws && mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone && mPartnerInfo.isCheckScenario && mPartnerInfo.isClearFlowDone)) {
                        // Both flags are set on every involved side, so the flow moves to
                        // RecordPzState, which starts recording in its enter.
                        _exitMsgID = MSG_RECORD_PZ;
                        transitionTo(mRecordPzState);
                        recordTimeTag("CheckScenarioDone");
                    }
                } else {
                    // Frames for other race ids are deferred instead of dropped, so they are kept
                    // back rather than lost in this state.
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for CheckScenarioState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "CheckScenarioState msg HANDLED");
            return true;
        }
    }

    /**
     * Starts the Pz recording on every side on entry and leaves once every side reports record
     * complete. It keeps each side's announced packet count and size for the download that
     * follows.
     */
    class  RecordPzState extends BaseState {

        public RecordPzState() {
            _stateName = "RecordPzState";
        }

        @Override
        public void enter() {
            super.enter();
            mListener.onStateUpdate(STEP_RECORD);
            startStateTimer(TIMEOUT_RECORD_PZ);
            recordTimeTag("RecordPz");
            // Record, data type = 00 (Pz), seq num = 00
            gLogger.d(TAG, String.format("RecordPzState: (both) start record Pz"));
            // Sequence number 0 is used with the record action; numbered requests only start with
            // the REQUEST action in the next state.
            mMgr.getHost().send(genRecordRequestCmd(false, RECORD_ACTION, DATA_TYPE_PZ, 0));
            if (mIsTws) {
                mMgr.getHost().send(genRecordRequestCmd(true, RECORD_ACTION, DATA_TYPE_PZ, 0));
            }
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "RecordPzState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "RecordPzState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                if (packet.getRaceId() == 0x0E16) {
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsRecordPzFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // The start response only sets isStartRecordPz, which this state never waits
                    // on; the transition needs the completion notification.
                    if (packet.getRespType() == 0x5B && packet.getStatus() == 0 && packet.getPayload().length >= 11
                            && packet.getPayload()[3] == RECORD_ACTION && packet.getPayload()[4] == DATA_TYPE_PZ) {
                        // Record start response
                        if (packet.isRelay()) {
                            mPartnerInfo.isStartRecordPz = true;
                        } else {
                            mAgentInfo.isStartRecordPz = true;
                        }
                        gLogger.d(TAG, String.format("RecordPzState: (%s) isStartRecordPz=%s",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isStartRecordPz:mAgentInfo.isStartRecordPz));
                    } else if (packet.getRespType() == 0x5D && packet.getStatus() == 0 && packet.getPayload().length >= 11
                            && packet.getPayload()[3] == RECORD_ACTION && packet.getPayload()[4] == DATA_TYPE_PZ) {
                        // Record complete notification: packet count and data size
                        if (packet.isRelay()) {
                            mPartnerInfo.isRecordPzDone = true;
                            // Payload byte 8 is the packet count and bytes 9 and 10 are the data
                            // size, low byte first. For example, 0x10,0x0E gives 0x0E10 = 3600
                            // bytes. The buffer is allocated now so that the pulled Pz packets can
                            // be copied straight into it.
                            mPartnerInfo.pzDataPacketCnt = packet.getPayload()[8];
                            mPartnerInfo.pzDataSize = Converter.bytesToShort(packet.getPayload()[10], packet.getPayload()[9]);
                            mPartnerInfo.pzData = new byte[mPartnerInfo.pzDataSize];
                        } else {
                            mAgentInfo.isRecordPzDone = true;
                            mAgentInfo.pzDataPacketCnt = packet.getPayload()[8];
                            mAgentInfo.pzDataSize = Converter.bytesToShort(packet.getPayload()[10], packet.getPayload()[9]);
                            mAgentInfo.pzData = new byte[mAgentInfo.pzDataSize];
                        }
                        gLogger.d(TAG, String.format("RecordPzState: (%s) isRecordPzDone=%s, pzDataPacketCnt=%d, pzDataSize=%d",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isRecordPzDone:mAgentInfo.isRecordPzDone,
                                packet.isRelay()?mPartnerInfo.pzDataPacketCnt:mAgentInfo.pzDataPacketCnt,
                                packet.isRelay()?mPartnerInfo.pzDataSize:mAgentInfo.pzDataSize));
                    }
                    // Pz recording is complete on every side, so the flow moves to record Sz; that
                    // state also downloads the Pz data just recorded.
                    if ((!mIsTws && mAgentInfo.isRecordPzDone) || (mIsTws && mAgentInfo.isRecordPzDone && mPartnerInfo.isRecordPzDone)) {
                        _exitMsgID = MSG_RECORD_SZ_GET_PZ_DATA;
                        transitionTo(mRecordSzGetPzDataState);
                        recordTimeTag("RecordPzDone");
                    }
                } else {
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for RecordPzState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "RecordPzState msg HANDLED");
            return true;
        }
    }

    /**
     * Starts the Sz recording, and once every side has acknowledged the start, pulls the recorded
     * Pz data packet by packet, agent first and then partner. Each finished download is parsed by
     * parsePzData. The state leaves only when every side has finished recording Sz and has pulled
     * and parsed its Pz data into both Pz files.
     */
    class  RecordSzGetPzDataState extends BaseState {

        public RecordSzGetPzDataState() {
            _stateName = "RecordSzGetPzDataState";
        }

        @Override
        public void enter() {
            super.enter();
            startStateTimer(TIMEOUT_RECORD_SZ_GET_PZ_DATA);
            recordTimeTag("RecordSz");
            // Record, data type = 01 (Sz), seq num = 00
            gLogger.d(TAG, String.format("RecordSzGetPzDataState: (both) start record Sz"));
            // The Sz record command goes out right away, but the Pz download waits for every
            // side's start response further down.
            mMgr.getHost().send(genRecordRequestCmd(false, RECORD_ACTION, DATA_TYPE_SZ, 0));
            if (mIsTws) {
                mMgr.getHost().send(genRecordRequestCmd(true, RECORD_ACTION, DATA_TYPE_SZ, 0));
            }
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "RecordSzGetPzDataState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "RecordSzGetPzDataState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                if (packet.getRaceId() == 0x0E16) {
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if (packet.getRespType() == 0x5B && packet.getStatus() == 0 && packet.getPayload().length >= 5
                            && packet.getPayload()[3] == RECORD_ACTION && packet.getPayload()[4] == DATA_TYPE_SZ) {
                        // Record start response
                        if (packet.isRelay()) {
                            mPartnerInfo.isStartRecordSz = true;
                        } else {
                            mAgentInfo.isStartRecordSz = true;
                        }
                        gLogger.d(TAG, String.format("RecordSzGetPzDataState: (%s) isStartRecordSz=%s",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isStartRecordSz:mAgentInfo.isStartRecordSz));
                    } else if (packet.getRespType() == 0x5D && packet.getStatus() == 0 && packet.getPayload().length >= 11
                            && packet.getPayload()[3] == RECORD_ACTION && packet.getPayload()[4] == DATA_TYPE_SZ) {
                        // Record complete notification: packet count and data size
                        if (packet.isRelay()) {
                            // The Sz buffer is allocated from this notification's size, and
                            // GetSzDataState fills it later.
                            recordTimeTag("RecordPartnerSzDone");
                            mPartnerInfo.isRecordSzDone = true;
                            mPartnerInfo.szDataPacketCnt = packet.getPayload()[8];
                            mPartnerInfo.szDataSize = Converter.bytesToShort(packet.getPayload()[10], packet.getPayload()[9]);
                            mPartnerInfo.szData = new byte[mPartnerInfo.szDataSize];
                        } else {
                            recordTimeTag("RecordAgentSzDone");
                            mAgentInfo.isRecordSzDone = true;
                            mAgentInfo.szDataPacketCnt = packet.getPayload()[8];
                            mAgentInfo.szDataSize = Converter.bytesToShort(packet.getPayload()[10], packet.getPayload()[9]);
                            mAgentInfo.szData = new byte[mAgentInfo.szDataSize];
                        }
                        gLogger.d(TAG, String.format("RecordSzGetPzDataState: (%s) szDataPacketCnt=%d, szDataSize=%d",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.szDataPacketCnt:mAgentInfo.szDataPacketCnt,
                                packet.isRelay()?mPartnerInfo.szDataSize:mAgentInfo.szDataSize));
                    }else if (packet.getRespType() == 0x5D && packet.getStatus() == 0 && packet.getPayload().length >= 9
                            && packet.getPayload()[3] == REQUEST_ACTION && packet.getPayload()[4] == DATA_TYPE_PZ) {
                        // Pz data packet
                        try {
                            // A packet counts only if payload[5] equals the next number expected
                            // for its side. Duplicates and out-of-order packets fall through both
                            // branches and are ignored, so the next request goes out only after
                            // the expected packet has arrived.
                            if (!packet.isRelay() && packet.getPayload()[5] == mAgentInfo.pzPollPacketIndex) {
                                gLogger.d(TAG,
                                        String.format("RecordSzGetPzDataState: (agent) pzPollPacketIndex=%d, payload_length=%d", mAgentInfo.pzPollPacketIndex,
                                                (packet.getPayload().length - 8)));
                                // The data starts at payload byte 8 and is appended at the running
                                // byte offset. A packet that runs past the buffer sized from the
                                // notification throws and lands in the catch below.
                                System.arraycopy(packet.getPayload(), 8, mAgentInfo.pzData, mAgentInfo.pzPollByteIndex, packet.getPayload().length - 8);
                                mAgentInfo.pzPollPacketIndex++;
                                mAgentInfo.pzPollByteIndex += (packet.getPayload().length - 8);
                                gLogger.d(TAG, String.format("RecordSzGetPzDataState: (agent) pzPollByteIndex=%d",
                                        mAgentInfo.pzPollByteIndex));
                                // The index runs from 1 to the count, so it exceeds the count
                                // right after the last packet. For example, with a count of 3 the
                                // requests are 1, 2 and 3; after packet 3 the index is 4 and
                                // parsing starts.
                                if (mAgentInfo.pzPollPacketIndex > mAgentInfo.pzDataPacketCnt) {
                                    mAgentInfo.isPollPzDone = true;
                                    parsePzData(false);
                                } else {
                                    gLogger.d(TAG, String.format("RecordSzGetPzDataState: (agent) start request Pz data, pzPollPacketIndex=%d",
                                            mAgentInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_PZ, mAgentInfo.pzPollPacketIndex));
                                }
                                // In TWS the partner download starts only after the agent's has
                                // completed, so the two downloads never interleave.
                                if (mIsTws && mAgentInfo.isPollPzDone) {
                                    recordTimeTag("PullAgentPzDataDone");
                                    recordTimeTag("PullPartnerPzData");
                                    // The partner download starts over at packet 1 and offset 0 of
                                    // its own buffer.
                                    mPartnerInfo.pzPollPacketIndex = 1;
                                    mPartnerInfo.pzPollByteIndex = 0;
                                    gLogger.d(TAG, String.format("RecordSzGetPzDataState: (partner) start request Pz data, pzPollPacketIndex=%d",
                                            mPartnerInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_PZ, mPartnerInfo.pzPollPacketIndex));
                                }
                            } else if (packet.isRelay() && packet.getPayload()[5] == mPartnerInfo.pzPollPacketIndex) {
                                gLogger.d(TAG,
                                        String.format("RecordSzGetPzDataState: (partner) pzPollPacketIndex=%d, payload_length=%d", mPartnerInfo.pzPollPacketIndex,
                                                (packet.getPayload().length - 8)));
                                System.arraycopy(packet.getPayload(), 8, mPartnerInfo.pzData, mPartnerInfo.pzPollByteIndex, packet.getPayload().length - 8);
                                mPartnerInfo.pzPollPacketIndex++;
                                mPartnerInfo.pzPollByteIndex += (packet.getPayload().length - 8);
                                gLogger.d(TAG, String.format("RecordSzGetPzDataState: (partner) pzPollByteIndex=%d",
                                        mPartnerInfo.pzPollByteIndex));
                                // Same completion rule as for the agent; parsePzData(true) fills
                                // the partner's Pz fields.
                                if (mPartnerInfo.pzPollPacketIndex > mPartnerInfo.pzDataPacketCnt) {
                                    recordTimeTag("PullPartnerPzDataDone");
                                    mPartnerInfo.isPollPzDone = true;
                                    parsePzData(true);
                                } else {
                                    gLogger.d(TAG, String.format("RecordSzGetPzDataState: (partner) start request partner Pz data, pzPollPacketIndex=%d",
                                            mPartnerInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_PZ, mPartnerInfo.pzPollPacketIndex));
                                }
                            }
                        } catch (Exception e) {
                            gLogger.d(TAG, String.format("RecordSzGetPzDataState: ERROR_WRONG_DATA"));
                            mIsWrongData = true;
                            _exitMsgID = MSG_FINISH;
                            transitionTo(mFinishState);
                        }
                    }
                    // The Pz download starts once every side has acknowledged the Sz recording
                    // start. A pzPollPacketIndex of 0 means not started yet, so later packets that
                    // pass this check do not restart it.
                    if ((!mIsTws && mAgentInfo.isStartRecordSz) || (mIsTws && mAgentInfo.isStartRecordSz && mPartnerInfo.isStartRecordSz)) {
                        if (mAgentInfo.pzPollPacketIndex == 0) {
                            recordTimeTag("RecordSzStartNotify");
                            recordTimeTag("PullAgentPzData");
                            mAgentInfo.pzPollPacketIndex = 1;
                            mPartnerInfo.pzPollByteIndex = 0;
                            gLogger.d(TAG, String.format("RecordSzGetPzDataState: (agent) start request partner Pz data, pzPollPacketIndex=%d", mAgentInfo.pzPollPacketIndex));
                            mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_PZ, mAgentInfo.pzPollPacketIndex));
                        }
                    }
                    // Every side must have finished recording Sz and must have both Pz files
                    // generated. A parse without FIR data, or a failed file step, leaves a flag
                    // false, and the state timer then ends the flow.
                    if ((!mIsTws && mAgentInfo.isRecordSzDone && mAgentInfo.isPollPzDone && mAgentInfo.isGenPzFirFileDone && mAgentInfo.isGenPzFileDone) ||
                            (mIsTws && mAgentInfo.isRecordSzDone && mAgentInfo.isPollPzDone && mAgentInfo.isGenPzFirFileDone && mAgentInfo.isGenPzFileDone && mPartnerInfo.isRecordSzDone && mPartnerInfo.isPollPzDone && mPartnerInfo.isGenPzFirFileDone && mPartnerInfo.isGenPzFileDone)) {
                        _exitMsgID = MSG_GET_SZ_DATA;
                        transitionTo(mGetSzDataState);
                    }
                } else {
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for RecordSzGetPzDataState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "RecordSzGetPzDataState msg HANDLED");
            return true;
        }
    }

    /**
     * Pulls the recorded Sz data with the same numbered-packet scheme as the Pz download, agent
     * first and then partner, and parses each side's buffer with parseSzData. It then chooses
     * between calculation and one of two kinds of restore, based on the statuses parsed so far.
     */
    class  GetSzDataState extends BaseState {

        public GetSzDataState() {
            _stateName = "GetSzDataState";
        }

        @Override
        public void enter() {
            super.enter();
            mListener.onStateUpdate(STEP_RECEIVE_DATA);
            startStateTimer(TIMEOUT_GET_SZ_DATA);
            recordTimeTag("PullAgentSz");
            // Request 1 starts the agent download; processMessage starts the partner download once
            // the agent's is complete.
            mAgentInfo.szPollPacketIndex = 1;
            mPartnerInfo.szPollByteIndex = 0;
            gLogger.d(TAG, String.format("GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", mAgentInfo.szPollPacketIndex));
            mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_SZ, mAgentInfo.szPollPacketIndex));
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "GetSzDataState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "GetSzDataState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                if (packet.getRaceId() == 0x0E16) {
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if (packet.getRespType() == 0x5D && packet.getStatus() == 0 && packet.getPayload().length >= 9
                            && packet.getPayload()[3] == REQUEST_ACTION && packet.getPayload()[4] == DATA_TYPE_SZ) {
                        // Sz data packet
                        try {
                            // Same acceptance rule as the Pz download: only the expected packet
                            // number is taken, and its data runs from payload byte 8 to the end.
                            if (!packet.isRelay() && packet.getPayload()[5] == mAgentInfo.szPollPacketIndex) {
                                gLogger.d(TAG,
                                        String.format("GetSzDataState: (agent) szPollPacketIndex=%d, payload_length=%d", mAgentInfo.szPollPacketIndex,
                                                (packet.getPayload().length - 8)));
                                System.arraycopy(packet.getPayload(), 8, mAgentInfo.szData, mAgentInfo.szPollByteIndex, packet.getPayload().length - 8);
                                mAgentInfo.szPollPacketIndex++;
                                mAgentInfo.szPollByteIndex += (packet.getPayload().length - 8);
                                gLogger.d(TAG, String.format("GetSzDataState: (agent) szPollByteIndex=%d",
                                        mAgentInfo.szPollByteIndex));
                                // The index exceeds the count only after the last announced
                                // packet, and only then is the buffer parsed.
                                if (mAgentInfo.szPollPacketIndex > mAgentInfo.szDataPacketCnt) {
                                    recordTimeTag("PullAgentSzDone");
                                    mAgentInfo.isPollSzDone = true;
                                    gLogger.d(TAG, String.format("GetSzDataState: (agent) isPollSzDone=%s", mAgentInfo.isPollSzDone));
                                    parseSzData(false);
                                } else {
                                    gLogger.d(TAG, String.format("GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d",
                                            mAgentInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_SZ, mAgentInfo.szPollPacketIndex));
                                }

                                // The partner is pulled only after the agent's Sz data is
                                // complete, starting from packet 1 at offset 0.
                                if (mIsTws && mAgentInfo.isPollSzDone) {
                                    recordTimeTag("PullPartnerSz");
                                    mPartnerInfo.szPollPacketIndex = 1;
                                    mPartnerInfo.szPollByteIndex = 0;
                                    gLogger.d(TAG, String.format("GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", mPartnerInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_SZ, mPartnerInfo.szPollPacketIndex));
                                }
                            } else if (packet.isRelay() && packet.getPayload()[5] == mPartnerInfo.szPollPacketIndex) {
                                gLogger.d(TAG,
                                        String.format("GetSzDataState: (partner) szPollPacketIndex=%d, payload_length=%d", mPartnerInfo.szPollPacketIndex,
                                                (packet.getPayload().length - 8)));
                                System.arraycopy(packet.getPayload(), 8, mPartnerInfo.szData, mPartnerInfo.szPollByteIndex, packet.getPayload().length - 8);
                                mPartnerInfo.szPollPacketIndex++;
                                mPartnerInfo.szPollByteIndex += (packet.getPayload().length - 8);
                                gLogger.d(TAG, String.format("GetSzDataState: (partner) szPollByteIndex=%d",
                                        mPartnerInfo.szPollByteIndex));
                                // Completing the partner download parses its buffer into the
                                // partner's szStatus and Sz file flag.
                                if (mPartnerInfo.szPollPacketIndex > mPartnerInfo.szDataPacketCnt) {
                                    recordTimeTag("PullPartnerSzDone");
                                    mPartnerInfo.isPollSzDone = true;
                                    gLogger.d(TAG, String.format("GetSzDataState: (partner) isPollSzDone=%s", mPartnerInfo.isPollSzDone));
                                    parseSzData(true);
                                } else {
                                    gLogger.d(TAG, String.format("GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d",
                                            mPartnerInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_SZ, mPartnerInfo.szPollPacketIndex));
                                }
                            }
                        } catch (Exception e) {
                            gLogger.d(TAG, String.format("GetSzDataState: ERROR_WRONG_DATA"));
                            mIsWrongData = true;
                            _exitMsgID = MSG_FINISH;
                            transitionTo(mFinishState);
                        }
                    }
                    // The decision runs once every side has pulled its Sz data and turned it into
                    // a file. A pzFirStatus of 2 or 4, or an szStatus of 2, on either side
                    // restores with no flag set. Otherwise a pzStatus of 2 restores with
                    // mIsChooseToDefaultFilter. Otherwise the flow calculates. For example, agent
                    // statuses normal and partner pzStatus 2 lead to a default-filter restore.
                    if ((!mIsTws && mAgentInfo.isPollSzDone && mAgentInfo.isGenSzFileDone) ||
                            (mIsTws && mAgentInfo.isPollSzDone && mAgentInfo.isGenSzFileDone && mPartnerInfo.isPollSzDone && mPartnerInfo.isGenSzFileDone)) {
                        if ((mAgentInfo.pzFirStatus == 2 || mAgentInfo.pzFirStatus == 4) ||
                                (mAgentInfo.szStatus == 2) ||
                                (mPartnerInfo.pzFirStatus == 2 || mPartnerInfo.pzFirStatus == 4) ||
                                (mPartnerInfo.szStatus == 2)) {
                            // Error case
                            _exitMsgID = MSG_RESTORE_COEF;
                            transitionTo(mRestoreCoefState);
                            // Posted in addition to the exit message. RestoreCoefState starts its
                            // work in enter and only logs this message.
                            Message transferMsg = new Message();
                            transferMsg.what = MSG_RESTORE_COEF;
                            sendMessage(transferMsg);
                        } else if (mAgentInfo.pzStatus == 2 || mPartnerInfo.pzStatus == 2) {
                            // Error case
                            mIsChooseToDefaultFilter = true;
                            _exitMsgID = MSG_RESTORE_COEF;
                            transitionTo(mRestoreCoefState);
                            Message transferMsg = new Message();
                            transferMsg.what = MSG_RESTORE_COEF;
                            sendMessage(transferMsg);
                        } else {
                            _exitMsgID = MSG_CALCULATE;
                            transitionTo(mCalculateState);
                            // CalculateState does its work only when an MSG_CALCULATE message
                            // arrives, and this message is what triggers it.
                            Message transferMsg = new Message();
                            transferMsg.what = MSG_CALCULATE;
                            sendMessage(transferMsg);
                        }
                    }
                } else {
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for GetSzDataState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "GetSzDataState msg HANDLED");
            return true;
        }
    }

    /**
     * When MSG_CALCULATE arrives, runs the coefficient calculation for each side through
     * AncUserTriggerUtils.getAncFFCoef and stores the five results per side. It then picks a
     * default-filter restore, an ear-tip-mismatch restore or a coefficient update.
     */
    class  CalculateState extends BaseState {

        public CalculateState() {
            _stateName = "CalculateState";
        }

        @Override
        public void enter() {
            super.enter();
            // Read once per entry, before any calculation, and used only by the default-filter
            // check below.
            mRestoreOnStatus = AncUserTriggerUtils.getMobileStereoRestoreOn();
            gLogger.d(TAG, String.format("CalculateState: mRestoreOnStatus=%d", mRestoreOnStatus));
            mListener.onStateUpdate(STEP_CAL_COEF);
            startStateTimer(TIMEOUT_CALCULATE);
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "CalculateState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "CalculateState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_CALCULATE) {
                recordTimeTag("CalculateAgent");
                Object[] agent_objs = AncUserTriggerUtils.getAncFFCoef(AgentPartnerEnum.AGENT,
                        mAgentInfo.pzStatus, mAgentInfo.pzFirStatus, mAgentInfo.calibrateGain, mAgentInfo.uuThrd);
                Object[] partner_objs = null;
                recordTimeTag("CalculateAgentDone");
                // The partner is calculated only if the agent succeeded, so a failed agent skips
                // the second calculation entirely.
                if (mIsTws && agent_objs != null) {
                    recordTimeTag("CalculatePartner");
                    partner_objs = AncUserTriggerUtils.getAncFFCoef(AgentPartnerEnum.PARTNER,
                            mPartnerInfo.pzStatus, mPartnerInfo.pzFirStatus, mPartnerInfo.calibrateGain, mPartnerInfo.uuThrd);
                    recordTimeTag("CalculatePartnerDone");
                }
                // A null result from any required side falls back to a restore with no flag set,
                // which FinishState reports as a factory restore.
                if (agent_objs == null ||
                        (mIsTws && partner_objs == null)) {
                    gLogger.d(TAG, String.format("CalculateState: Calculate fail"));
                    _exitMsgID = MSG_RESTORE_COEF;
                    transitionTo(mRestoreCoefState);
                    return true;
                } else {
                    // The result array order is fixed by these casts: mobile status, uuThrd,
                    // coefficient bytes, FF gain, FF gain status.
                    mAgentInfo.mobileStatus = (int)agent_objs[0];
                    mAgentInfo.uuThrd = (int)agent_objs[1];
                    mAgentInfo.resultCoef = (byte[])agent_objs[2];
                    mAgentInfo.ffGain = (double)agent_objs[3];
                    mAgentInfo.ffGainStatus= (int)agent_objs[4];
                    gLogger.d(TAG, String.format("CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d",
                            "agent", mAgentInfo.mobileStatus, mAgentInfo.uuThrd, Converter.byteArrayToHexString(mAgentInfo.resultCoef), mAgentInfo.ffGain, mAgentInfo.ffGainStatus));
                    if (mIsTws) {
                        mPartnerInfo.mobileStatus = (int)partner_objs[0];
                        mPartnerInfo.uuThrd = (int)partner_objs[1];
                        mPartnerInfo.resultCoef = (byte[])partner_objs[2];
                        mPartnerInfo.ffGain = (double)partner_objs[3];
                        mPartnerInfo.ffGainStatus = (int)partner_objs[4];
                        gLogger.d(TAG, String.format("CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d",
                                "partner", mPartnerInfo.mobileStatus, mPartnerInfo.uuThrd, Converter.byteArrayToHexString(mPartnerInfo.resultCoef), mPartnerInfo.ffGain, mPartnerInfo.ffGainStatus));
                    }
                    // Order of checks: the default filter applies only when mRestoreOnStatus is 1
                    // and some side has mobileStatus 2. Next, an FF gain status of 2 on any side
                    // counts as mismatched ear tips. Otherwise the coefficients are updated.
                    // Without TWS the partner fields stay at -1 and never match.
                    if ((mRestoreOnStatus == 1) && (mAgentInfo.mobileStatus == 2 ||
                            mPartnerInfo.mobileStatus == 2)) {
                        mIsChooseToDefaultFilter = true;
                        _exitMsgID = MSG_RESTORE_COEF;
                        transitionTo(mRestoreCoefState);
                    }  else if (mAgentInfo.ffGainStatus == 2 ||
                            mPartnerInfo.ffGainStatus == 2){
                        mIsMismatchedEarTips = true;
                        _exitMsgID = MSG_RESTORE_COEF;
                        transitionTo(mRestoreCoefState);
                    } else {
                        // Only this branch leads to UpdateCoefState, so the update command is
                        // built from coefficients just calculated for every side.
                        _exitMsgID = MSG_UPDATE_COEF;
                        transitionTo(mUpdateCoefState);
                    }
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "CalculateState msg HANDLED");
            return true;
        }
    }

    /**
     * Turns ANC off, asks every side to restore its coefficients, and waits for each side's reply,
     * which carries the filter index to use. It then turns ANC on with the agent's filter index
     * and finishes when the ANC-on reply arrives.
     */
    class  RestoreCoefState extends BaseState {

        public RestoreCoefState() {
            _stateName = "RestoreCoefState";
        }

        @Override
        public void enter() {
            super.enter();
            mListener.onStateUpdate(STEP_RESTORE_COEF);
            startStateTimer(TIMEOUT_RESTORE_COEF);
            // Set on entry, whichever path led here, so FinishState reports a restore unless an
            // abort flag is set first.
            mIsRestoreCoef = true;
            // Send ANC off
            recordTimeTag("AncOff");
            gLogger.d(TAG, String.format("RestoreCoefState: (sync both) start ANC off"));
            // The ANC off and ANC on commands go to the agent only, while the restore command goes
            // to every side.
            mMgr.getHost().send(genAncOffCmd(false));
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "RestoreCoefState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "RestoreCoefState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                // Race id 0x0E06 matches the ANC off and on frames (bytes 0x06,0x0E), and 0x0E14
                // matches the restore and update frames (bytes 0x14,0x0E). Anything else is
                // deferred.
                if (packet.getRaceId() == 0x0E06 || packet.getRaceId() == 0x0E14) {
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // Payload byte 0 tells the two 0x0E06 replies apart; the 0x0B value here
                    // matches the ANC-off byte in genAncOffCmd.
                    if (packet.getRaceId() == 0x0E06 && packet.getPayload()[0] == 0x0B) {
                        // ANC off done -> send restore coef command
                        recordTimeTag("AncOffDone");
                        recordTimeTag("RestoreCoef");
                        gLogger.d(TAG, String.format("RestoreCoefState: (both) start restore coef"));
                        mMgr.getHost().send(genRestoreCoefCmd(false));
                        if (mIsTws) {
                            mMgr.getHost().send(genRestoreCoefCmd(true));
                        }
                    } else if (packet.getRaceId() == 0x0E14 && packet.getPayload().length >= 2) {
                        if(packet.isRelay()){
                            mPartnerInfo.isRestoreCoefDone = true;
                            mPartnerInfo.ancFilterIndex = packet.getPayload()[1];
                            gLogger.d(TAG, String.format("RestoreCoefState: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d",
                                    packet.isRelay()?"partner":"agent",
                                    packet.isRelay()?mAgentInfo.isRestoreCoefDone:mAgentInfo.isRestoreCoefDone,
                                    packet.isRelay()?mAgentInfo.ancFilterIndex:mAgentInfo.ancFilterIndex));
                        }else{
                            mAgentInfo.isRestoreCoefDone = true;
                            mAgentInfo.ancFilterIndex = packet.getPayload()[1];
                            gLogger.d(TAG, String.format("RestoreCoefState: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d",
                                    packet.isRelay()?"partner":"agent",
                                    packet.isRelay()?mAgentInfo.isRestoreCoefDone:mAgentInfo.isRestoreCoefDone,
                                    packet.isRelay()?mAgentInfo.ancFilterIndex:mAgentInfo.ancFilterIndex));
                        }
                    } else if (packet.getRaceId() == 0x0E06 && packet.getPayload()[0] == 0x0A) {
                        // ANC on done
                        recordTimeTag("AncOnDone");
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // Both isStartAncOn flags are set together, so the ANC-on command is sent once
                    // even if more restore replies arrive afterwards.
                    if ((!mIsTws && !mAgentInfo.isStartAncOn && mAgentInfo.isRestoreCoefDone) ||
                            (mIsTws && !mPartnerInfo.isStartAncOn && mPartnerInfo.isRestoreCoefDone && !mAgentInfo.isStartAncOn && mAgentInfo.isRestoreCoefDone)) {
                        recordTimeTag("RestoreCoefDone");
                        // Send command ANC on
                        recordTimeTag("AncOn");
                        mAgentInfo.isStartAncOn = true;
                        mPartnerInfo.isStartAncOn = true;
                        gLogger.d(TAG, String.format("RestoreCoefState: (both sync) start ANC on"));
                        mMgr.getHost().send(genAncOnCmd(false));
                    }
                } else {
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for RestoreCoefState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "RestoreCoefState msg HANDLED");
            return true;
        }
    }

    /**
     * Follows the same sequence as RestoreCoefState, but the command sent between ANC off and ANC
     * on writes each side's calculated uuThrd and coefficients.
     */
    class  UpdateCoefState extends BaseState {

        public UpdateCoefState() {
            _stateName = "UpdateCoefState";
        }

        @Override
        public void enter() {
            super.enter();
            mListener.onStateUpdate(STEP_UPDATE_COEF);
            startStateTimer(TIMEOUT_UPDATE_COEF);
            // Set on entry; in FinishState's order it comes before every restore outcome, giving
            // CODE_UPDATE_NEW_COEFFICIENT when no abort flag is set.
            mIsUpdateCoef = true;
            // Send  ANC off
            recordTimeTag("AncOff");
            gLogger.d(TAG, String.format("UpdateCoefState: (sync both) start ANC off"));
            mMgr.getHost().send(genAncOffCmd(false));
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "UpdateCoefState message: " + msg.what);
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "UpdateCoefState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                if (packet.getRaceId() == 0x0E06 || packet.getRaceId() == 0x0E14) {
                    if (packet.getStatus() != 0) {
                        // Receive error status
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if (packet.getRaceId() == 0x0E06 && packet.getPayload()[0] == 0x0B) {
                        // ANC off done -> send update coef command
                        recordTimeTag("AncOffDone");
                        recordTimeTag("UpdateCoef");
                        gLogger.d(TAG, String.format("UpdateCoefState: (both) start update coef"));
                        // Built from each side's resultCoef and uuThrd, which CalculateState has
                        // just filled.
                        mMgr.getHost().send(genUpdateCoefCmd(false));
                        if (mIsTws) {
                            mMgr.getHost().send(genUpdateCoefCmd(true));
                        }
                    } else if (packet.getRaceId() == 0x0E14 && packet.getPayload().length >= 2) {
                        if(packet.isRelay()){
                            mPartnerInfo.isUpdateCoefDone = true;
                            mPartnerInfo.ancFilterIndex = packet.getPayload()[1];
                            gLogger.d(TAG, String.format("UpdateCoefState: (%s) isUpdateCoefDone=%s",
                                    packet.isRelay()?"partner":"agent",
                                    packet.isRelay()?mAgentInfo.isUpdateCoefDone:mAgentInfo.isUpdateCoefDone));
                        }else{
                            mAgentInfo.isUpdateCoefDone = true;
                            // The filter index reported back after the update is the one used by
                            // the following ANC-on command.
                            mAgentInfo.ancFilterIndex = packet.getPayload()[1];
                            gLogger.d(TAG, String.format("UpdateCoefState: (%s) isUpdateCoefDone=%s",
                                    packet.isRelay()?"partner":"agent",
                                    packet.isRelay()?mAgentInfo.isUpdateCoefDone:mAgentInfo.isUpdateCoefDone));
                        }
                    } else if (packet.getRaceId() == 0x0E06 && packet.getPayload()[0] == 0x0A) {
                        // ANC on done
                        recordTimeTag("AncOnDone");
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // ANC on is sent once, after every side has confirmed the update.
                    if ((!mIsTws && !mAgentInfo.isStartAncOn && mAgentInfo.isUpdateCoefDone) ||
                            (mIsTws && !mPartnerInfo.isStartAncOn && mPartnerInfo.isUpdateCoefDone && !mAgentInfo.isStartAncOn && mAgentInfo.isUpdateCoefDone)) {
                        recordTimeTag("UpdateCoefDone");
                        // Send command ANC on
                        recordTimeTag("AncOn");
                        mAgentInfo.isStartAncOn = true;
                        mPartnerInfo.isStartAncOn = true;
                        gLogger.d(TAG, String.format("UpdateCoefState: (both sync) start ANC on"));
                        mMgr.getHost().send(genAncOnCmd(false));
                    }
                } else {
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for UpdateCoefState _exitMsgID:" + _exitMsgID);
                    return true;
                }
            } else if (msg.what == MSG_TIMEOUT || msg.what == MSG_USER_STOP || msg.what == MSG_TERMINATE) {
                _exitMsgID = MSG_FINISH;
                transitionTo(mFinishState);
            }
            gLogger.d(TAG, "UpdateCoefState msg HANDLED");
            return true;
        }
    }

    /**
     * Sends the end command (action 0) to every side and waits until each side that had passed
     * check scenario confirms its flow is cleared. Then it picks the result code and reports it.
     * On a device terminate it reports at once, and on its own timeout it reports a forced
     * timeout.
     */
    class  FinishState extends BaseState {
        public FinishState() {
            _stateName = "FinishState";
        }

        @Override
        public void enter() {
            super.enter();
            // Entering again after the result was reported does nothing.
            if (mIsFlowFinished) {
                gLogger.d(TAG, String.format("FinishState mIsFlowFinished=%s") + mIsFlowFinished);
                return;
            }
            // The device has already ended the flow, so the result is reported right away, without
            // the end command and without arming a timer.
            if (mIsDeviceTerminate) {
                mIsFlowFinished = true;
                mStatusCode = CODE_TERMINATE_BY_DEVICE;
                notifyResult();
                gLogger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY DEVICE!!!!"));
                return;
            }
            // The timer covers the wait for the finish confirmations; if it fires, processMessage
            // reports CODE_TIMEOUT.
            startStateTimer(TIMEOUT_FINISH);
            recordTimeTag("EndFlow");
            gLogger.d(TAG, String.format("FinishState: (both) start finish UT flow"));
            mMgr.getHost().send(genStartEndUTCmd(false, (byte) 0));
            if (mIsTws) {
                mMgr.getHost().send(genStartEndUTCmd(true, (byte) 0));
            }
        }

        @Override
        public synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "FinishState message: " + msg.what);
            // After reporting, every message is consumed without effect, so the listener gets
            // exactly one result from this state.
            if (mIsFlowFinished) {
                gLogger.d(TAG, String.format("FinishState mIsFlowFinished=%s", mIsFlowFinished));
                return true;
            }
            if (_exitMsgID > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "FinishState _exitMsgID:" + _exitMsgID);
                return true;
            }
            if (msg.what == MSG_GET_RESPONSE) {
                RaceStructure packet = (RaceStructure) msg.obj;
                // A packet is accepted if any of the three conditions holds. Only frames with a
                // nonzero status that are neither notifications nor race id 0x0E13 are deferred.
                if (packet.getRespType() == 0x5D ||
                        packet.getRaceId() == 0x0E13 ||
                        packet.getStatus() == 0) {
                    // The same payload bytes 12 and 13 that signalled clear-flow done in
                    // CheckScenarioState now confirm that the flow was ended on that side.
                    if (packet.getRespType() == 0x5D &&
                            packet.getPayload().length >= 14
                            && packet.getPayload()[12] == 0x0F
                            && packet.getPayload()[13] == 0x00) {
                        if(packet.isRelay()){
                            mPartnerInfo.isFinishFlowDone = true;
                        }else{
                            mAgentInfo.isFinishFlowDone = true;
                        }
                        gLogger.d(TAG, String.format("FinishState: (%s) isFinishFlowDone=%s",
                                packet.isRelay()?"partner":"agent", packet.isRelay()?mPartnerInfo.isFinishFlowDone:mAgentInfo.isFinishFlowDone));
                    }
                } else{
                    deferMessage(msg);
                    gLogger.d(TAG, "Not Response for FinishState _exitMsgID:" + _exitMsgID);
                    return true;
                }
                // A side that never reached check scenario needs no confirmation, while one that
                // did must have reported finish done. For example, a flow aborted in
                // CheckScenarioState before any check-scenario report completes on the first
                // accepted packet.
                if ((!mAgentInfo.isCheckScenario || (mAgentInfo.isCheckScenario && mAgentInfo.isFinishFlowDone)) &&
                        (!mIsTws || (!mPartnerInfo.isCheckScenario || (mPartnerInfo.isCheckScenario && mPartnerInfo.isFinishFlowDone)))) {
                    // The first matching flag decides the code; if no flag is set, mStatusCode
                    // keeps its initial -1.
                    if (mIsChechScenarioFail) {
                        mStatusCode = CODE_CHECK_SCENARIO_ERROR;
                        gLogger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY CHECK SCENARIO FAIL!!!!") );
                    } else if (mIsTerminateByUser) {
                        mStatusCode = CODE_TERMINATE_BY_USER;
                        gLogger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY USER!!!!") );
                    } else if (mIsTimeout) {
                        mStatusCode = CODE_TIMEOUT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY TIMEOUT!!!!");
                    } else if (mIsRecordPzFail) {
                        mStatusCode = CODE_SILENCE_ENVIRONMENT_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY SILENCE ENVIRONMENT!!!!");
                    } else if (mIsCmdStatusFail) {
                        mStatusCode = CODE_COMMAND_RESPONSE_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!");
                    } else if (mIsWrongData) {
                        mStatusCode = CODE_DATA_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY WRONG DATA!!!!");
                    } else if (mIsUpdateCoef) {
                        mStatusCode = CODE_UPDATE_NEW_COEFFICIENT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (UPDATE COEF)!!!!");
                    } else if (mIsRestoreCoef && mIsChooseToDefaultFilter) {
                        mStatusCode = CODE_CHOOSE_TO_DEFAULT_FILTER;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (CHOOSE TO DEFAULT FILTER)!!!!");
                    } else if (mIsRestoreCoef && mIsMismatchedEarTips) {
                        mStatusCode = CODE_MISMATCHED_EAR_TIPS;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (RESTORE COEF BY MISMATCHED EAR TIPS)!!!!");
                    } else if (mIsRestoreCoef) {
                        mStatusCode = CODE_RESTORE_FACTORY_COEFFICIENT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (RESTORE COEF)!!!!");
                    }
                    // Set before notifyResult, so any message arriving after this is ignored by
                    // the guard at the top.
                    mIsFlowFinished = true;
                    notifyResult();
                }
            } else if (msg.what == MSG_TIMEOUT) {
                mIsFlowFinished = true;
                mStatusCode = CODE_TIMEOUT;
                gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED FORCIBLY BY NO RESPONSE!!!!");
                notifyResult();
            }
            gLogger.d(TAG, "FinishState msg HANDLED");
            return true;
        }
    }

    /**
     * Closes the phase named by mPreAction and opens one named stateName. For example, with the
     * machine built at 1,000 ms, tagging "CheckScenarioDone" at 1,800 appends "CheckScenario: 800"
     * and starts timing "CheckScenarioDone" from 1,800.
     */
    private void recordTimeTag(String stateName) {
        int diff = (int)System.currentTimeMillis() - mPreTime;
        mPreTime = (int) System.currentTimeMillis();
        mTimeReport += String.format("%s: %d\n", mPreAction, diff);
        mPreAction = stateName;
    }

    /**
     * Replaces any running timer with a fresh one-shot Timer for the calling state. The new task
     * becomes the current one, so a task from an earlier timer that still fires finds itself
     * replaced and does nothing. Synchronized on the machine, the same lock the task takes.
     */
    private synchronized void startStateTimer(int timeout_ms) {
        try {
            stopRspTimer();
            mTimerForStateTimeout = new Timer();
            mTimeoutTaskForStateTimeout = new StateTimeoutTask();
            mTimerForStateTimeout.schedule(mTimeoutTaskForStateTimeout, timeout_ms);
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /**
     * Cancelling the Timer drops a task that has not run yet; a task already running is covered by
     * the identity check in StateTimeoutTask.
     */
    private void stopRspTimer() {
        try {
            if (mTimerForStateTimeout != null) {
                mTimerForStateTimeout.cancel();
                mTimerForStateTimeout = null;
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /**
     * Entry point for every received frame; isRelay marks frames that came from the partner.
     * Frames are filtered here, device terminate notifications become MSG_TERMINATE, and every
     * other frame is posted as MSG_GET_RESPONSE carrying the parsed packet for the current state.
     */
    public synchronized void receiveData(boolean isRelay, byte[] data) {
        gLogger.d(TAG, String.format("(%s) receiveData: %s", isRelay?"partner":"agent", Converter.byte2HexStr(data)));
        RaceStructure packet = new RaceStructure(isRelay, data);
        // Without TWS there is no partner, so relayed frames are dropped.
        if (isRelay && !mIsTws) {
            return;
        }
        // Only the two response types the states check are forwarded; all others are dropped here.
        if (packet.getRespType() != 0x5B &&
                packet.getRespType() != 0x5D) {
            return;
        }
        if (packet.getRespType() == 0x5D && packet.getRaceId() == 0xE13) {
            gLogger.d(TAG, "getAncUserTriggerNotification: " + Converter.byte2HexStr(data));
            byte[] payload = packet.getPayload();
            // Reading payload[14] needs at least 15 bytes. Reason 6, which getTerminateReason
            // labels STOP, is skipped, and that frame is not forwarded to the states either.
            if (payload.length >= 15 && payload[12] == 0x0A) {
                // Device terminate notification, reason at payload[14]
                if (payload[14] == 0x06) {
                    gLogger.d(TAG, String.format("skip device terminate notification: %s", getTerminateReason(payload[14])));
                    return;
                }
                gLogger.d(TAG, String.format("device terminate notification: %s", getTerminateReason(payload[14])));
                // The flag is set before posting, so FinishState.enter sees it and reports
                // CODE_TERMINATE_BY_DEVICE without sending the end command.
                mIsDeviceTerminate = true;
                Message msg = new Message();
                msg.what = MSG_TERMINATE;
                sendMessage(msg);
                return;
            }
        }
        Message msg = new Message();
        msg.what = MSG_GET_RESPONSE;
        msg.obj = packet;
        sendMessage(msg);
    }

    /**
     * The flag is set before the message is posted, so FinishState reports CODE_TERMINATE_BY_USER
     * unless a check-scenario failure was recorded first.
     */
    public void terminateManually() {
        gLogger.d(TAG, "Terminate manually");
        mIsTerminateByUser = true;
        Message msg = new Message();
        msg.what = MSG_USER_STOP;
        sendMessage(msg);
    }

    /**
     * Runs on the Timer's thread and takes the machine lock. It acts only if it is still the task
     * armed by the latest startStateTimer; it then records the timeout and posts MSG_TIMEOUT for
     * the current state to handle.
     */
    class StateTimeoutTask extends TimerTask {
        public void run() {
            synchronized (LorvevelAncUserTriggerStateMachine.this) {
                if (mTimeoutTaskForStateTimeout != this) {
                    return;
                }
                gLogger.d(TAG, String.format("%s: ERROR_TIMEOUT", getCurrentState().getName()));
                try {
                    mTimerForStateTimeout = null;
                    mIsTimeout = true;
                    Message msg = new Message();
                    msg.what = MSG_TIMEOUT;
                    sendMessage(msg);
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        }
    }

    /**
     * Wakes any thread waiting on this machine's monitor when the machine halts.
     */
    @Override
    protected void onHalting() {
        gLogger.d(TAG, "halting");
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Fills the action, data type and sequence number into the fixed record-request frame. Each
     * value is cut to one byte, so a sequence number above 255 wraps. The frame's bytes 4 and 5
     * produce the race id 0x0E16 that the recording states match.
     */
    private byte[] genRecordRequestCmd(boolean is_relay, int action, int data_type, int seq_num) {
        byte[] cmd = new byte[]{
                (byte) 0x05,
                (byte) 0x5A,
                (byte) 0x08,
                (byte) 0x00,
                (byte) 0x16,
                (byte) 0x0E,
                (byte) 0x02,
                (byte) 0x03,
                (byte) 0x00,
                (byte) 0x00,    // action, byte index = 9
                (byte) 0x00,    // data type, byte index = 10
                (byte) 0x00     // seq_num, byte index = 11
        };
        cmd[9] = (byte) action;
        cmd[10] = (byte) data_type;
        cmd[11] = (byte) seq_num;
        if (is_relay) {
            return genRelayCmd(cmd);
        } else {
            return cmd;
        }
    }

    /**
     * Fixed frame with race id 0x0E06. The replies to it are recognized by payload[0] equal to
     * 0x0B, the same value as the ANC-off byte here.
     */
    private byte[] genAncOffCmd(boolean is_relay) {
        byte[] cmd = new byte[]{
                (byte) 0x05,
                (byte) 0x5A,
                (byte) 0x05,
                (byte) 0x00,
                (byte) 0x06,
                (byte) 0x0E,
                (byte) 0x00,
                (byte) 0x0B,    // ANC off
                (byte) 0x01,
        };
        if (is_relay) {
            return genRelayCmd(cmd);
        } else {
            return cmd;
        }
    }

    /**
     * Writes the side's ancFilterIndex into byte 8, so it must be called after the restore or
     * update reply has set that index.
     */
    private byte[] genAncOnCmd(boolean is_relay) {
        byte[] cmd = new byte[]{
                (byte) 0x05,
                (byte) 0x5A,
                (byte) 0x07,
                (byte) 0x00,
                (byte) 0x06,
                (byte) 0x0E,
                (byte) 0x00,
                (byte) 0x0A,  // ANC on
                (byte) 0x03,  // filter index, byte index = 8
                (byte) 0x00,
                (byte) 0x01
        };
        if (is_relay) {
            cmd[8] = (byte)mPartnerInfo.ancFilterIndex;
            return genRelayCmd(cmd);
        } else {
            cmd[8] = (byte)mAgentInfo.ancFilterIndex;
            return cmd;
        }
    }

    /**
     * Race id 0x0E13 frame with the action at byte 7: CheckScenarioState sends 1 to start the
     * flow, and FinishState sends 0 to end it.
     */
    private byte[] genStartEndUTCmd(boolean is_relay, byte startOrEnd) {
        byte[] cmd = new byte[]{
                (byte) 0x05,
                (byte) 0x5A,
                (byte) 0x04,
                (byte) 0x00,
                (byte) 0x13,
                (byte) 0x0E,
                (byte) 0x02,
                (byte) 0x00,   // Action (byte index = 7)
        };
        cmd[7] = startOrEnd;
        if (is_relay) {
            return genRelayCmd(cmd);
        } else {
            return cmd;
        }
    }

    /**
     * Fixed 16-byte frame with race id 0x0E14, sent unchanged to every side; the replies carry the
     * filter index in payload[1].
     */
    private byte[] genRestoreCoefCmd(boolean is_relay) {
        byte[] cmd = new byte[]{
                (byte) 0x05,
                (byte) 0x5A,
                (byte) 0x0C,
                (byte) 0x00,
                (byte) 0x14,
                (byte) 0x0E,
                (byte) 0x00,
                (byte) 0x02,
                (byte) 0x13,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x12,
                (byte) 0x00,
                (byte) 0x00
        };
        if (is_relay) {
            return genRelayCmd(cmd);
        } else {
            return cmd;
        }
    }

    /**
     * Builds a 208-byte frame with race id 0x0E14, and byte 2 holds 208 − 4 = 204. The fixed bytes
     * and uuThrd fill positions 0 to 19, and the 188 coefficient bytes end exactly at 208, so
     * resultCoef must hold at least 188 bytes.
     */
    private byte[] genUpdateCoefCmd(boolean is_relay) {
        int byteSize = 208;
        byte [] cmd = new byte[byteSize];

        cmd[0] = 0x05;
        cmd[1] = 0x5A;
        cmd[2] = (byte) (byteSize - 4);
        cmd[3] = 0x00;
        cmd[4] = 0x14;
        cmd[5] = 0x0E;
        cmd[6] = 0x00;
        cmd[7] = 0x02;
        cmd[8] = 0x11;
        cmd[9] = 0x02;
        cmd[10] = 0x00;
        cmd[11] = 0x00;
        cmd[12] = 0x00;
        cmd[13] = 0x12;
        cmd[14] = (byte)0xC0;
        cmd[15] = 0x00;
        // uuThrd at byte 16 (4 bytes), coefficients at byte 20 (188 bytes)
        if (is_relay) {
            // Converter.intToByteArray must return at least 4 bytes, because exactly 4 are copied
            // to bytes 16 to 19.
            System.arraycopy(Converter.intToByteArray(mPartnerInfo.uuThrd), 0, cmd, 16, 4);
            System.arraycopy(mPartnerInfo.resultCoef, 0, cmd, 20, 188);
            return genRelayCmd(cmd);
        } else {
            System.arraycopy(Converter.intToByteArray(mAgentInfo.uuThrd), 0, cmd, 16, 4);
            System.arraycopy(mAgentInfo.resultCoef, 0, cmd, 20, 188);
            return cmd;
        }
    }

    // Wraps a command in a relay command addressed to the peer
    private byte[] genRelayCmd(byte[] cmd) {
        // Prefixes an 8-byte relay header to cmd. Bytes 2 and 3 carry cmd.length + 4, low byte
        // first, and bytes 6 and 7 carry the peer address from mDst, which must be set, as it is
        // in TWS mode. For example, a 12-byte record request becomes a 20-byte frame with 16
        // (0x10, 0x00) in bytes 2 and 3.
        int byteSize = cmd.length + 8;
        byte[] rtn = new byte[byteSize];
        rtn[0] = 0x05;
        rtn[1] = 0x5A;
        rtn[2] = (byte) ((cmd.length + 4) & 0xFF);
        rtn[3] = (byte) (((cmd.length + 4) >> 8) & 0xFF);
        rtn[4] = 0x01;
        rtn[5] = 0x0D;
        rtn[6] = mDst[0];
        rtn[7] = mDst[1];
        System.arraycopy(cmd, 0, rtn, 8, cmd.length);
        return rtn;
    }

    /**
     * Turns the reason byte from payload[14] of a terminate notification into a log label; any
     * code not listed, including 4, gives UNKNOWN.
     */
    private String getTerminateReason(byte err_code) {
        String rtn;
        switch (err_code) {
            case 0:
                rtn = "Partner Terminate";
                break;
            case 1:
                rtn = "A2DP";
                break;
            case 2:
                rtn = "ESCO";
                break;
            case 3:
                rtn = "RHO";
                break;
            case 5:
                rtn = "OTHER";
                break;
            case 6:
                rtn = "STOP";
                break;
            default:
                rtn = "UNKNOWN";
        }
        return rtn;
    }

    /**
     * Walks the downloaded Pz buffer as type-length-value records: one type byte, a two-byte
     * length with the low byte first, then the value. For example, 03 10 00 followed by 16 bytes
     * appends 16 FIR bytes and advances 19 positions. It then writes the FIR input file and
     * derives the Pz and wearing statuses from it.
     */
    private boolean parsePzData(boolean isRelay) {
        byte[] data;
        int parsePos = 0;
        int pzFirDataParsePos = 0;
        // The FIR buffer has a fixed 3600 bytes and is handed over whole, zero-filled past the
        // bytes received; type-3 records totalling more than that throw.
        byte[] pzFirData = new byte[3600];
        if (isRelay) {
            data = mPartnerInfo.pzData;
        } else {
            data = mAgentInfo.pzData;
        }
        int dataLen = data.length;
        // An unknown type byte advances the position by one, so stray bytes between records are
        // skipped rather than treated as errors.
        while (parsePos < dataLen) {
            if (data[parsePos] == 0x01) {
                // A type-1 record's value bytes are decoded as a 32-bit integer into the side's
                // uuThrd.
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                byte[] temp = new byte[len];
                System.arraycopy(data, parsePos+3, temp, 0,  len);
                if (isRelay) {
                    mPartnerInfo.uuThrd = Converter.bytesToInt32(temp);
                } else {
                    mAgentInfo.uuThrd = Converter.bytesToInt32(temp);
                }
                gLogger.d(TAG, String.format("parsePzData: (%s) uuThrd=%d",
                        isRelay?"partner":"agent", isRelay?mPartnerInfo.uuThrd:mAgentInfo.uuThrd));
                parsePos += len + 3;
            } else if (data[parsePos] == 0x02) {
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                if (isRelay) {
                    // Types 2 and 4 read only the first two value bytes, as a short with the low
                    // byte first, but still skip the full declared length.
                    mPartnerInfo.calibrateGain = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                } else {
                    mAgentInfo.calibrateGain = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                }
                gLogger.d(TAG, String.format("parsePzData: (%s) calibrateGain=%f",
                        isRelay?"partner":"agent", isRelay?mPartnerInfo.calibrateGain:mAgentInfo.calibrateGain));
                parsePos += len + 3;
            } else if (data[parsePos] == 0x03) {
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                // Type-3 chunks are concatenated into the FIR buffer in the order they appear.
                System.arraycopy(data, parsePos+3, pzFirData, pzFirDataParsePos, len);
                pzFirDataParsePos += len;
                parsePos += len + 3;
            } else if (data[parsePos] == 0x04) {
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                if (isRelay) {
                    mPartnerInfo.pzFirStatus = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                } else {
                    mAgentInfo.pzFirStatus = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                }
                gLogger.d(TAG, String.format("parsePzData: (%s) pzFirStatus=%d",
                        isRelay?"partner":"agent", isRelay?mPartnerInfo.pzFirStatus:mAgentInfo.pzFirStatus));
                parsePos += len + 3;
            } else{
                gLogger.d(TAG, String.format("parsePzData: (%s) unknown data type=%d",
                        isRelay?"partner":"agent", data[parsePos]));
                parsePos++;
            }
        }
        // Without FIR data nothing is generated and the side's done flags stay false.
        if (pzFirDataParsePos == 0) {
            gLogger.d(TAG, String.format("parsePzData: not contain Pz FIR data"));
            return false;
        }
        if (isRelay) {
            boolean status = AncUserTriggerUtils.genPzFirInputFile(AgentPartnerEnum.PARTNER, pzFirData);
            mPartnerInfo.isGenPzFirFileDone = status;
            // The Pz status and the wearing status are derived only after the FIR input file was
            // written. A pzStatus of -1 marks the Pz file step as failed.
            if (status){
                mPartnerInfo.pzStatus = AncUserTriggerUtils.getPzStatus(AgentPartnerEnum.PARTNER, mPartnerInfo.pzFirStatus);
                mPartnerInfo.isGenPzFileDone = mPartnerInfo.pzStatus != -1;
                mPartnerInfo.wearingStatus = AncUserTriggerUtils.getWearingStatus(AgentPartnerEnum.PARTNER, mPartnerInfo.pzFirStatus);
            }
        } else {
            boolean status = AncUserTriggerUtils.genPzFirInputFile(AgentPartnerEnum.AGENT, pzFirData);
            mAgentInfo.isGenPzFirFileDone = status;
            if (status) {
                mAgentInfo.pzStatus = AncUserTriggerUtils.getPzStatus(AgentPartnerEnum.AGENT, mAgentInfo.pzFirStatus);
                mAgentInfo.isGenPzFileDone = mAgentInfo.pzStatus != -1;
                mAgentInfo.wearingStatus = AncUserTriggerUtils.getWearingStatus(AgentPartnerEnum.AGENT, mAgentInfo.pzFirStatus);
            }
        }
        gLogger.d(TAG, String.format("parsePzData: (%s) isGenPzFirFileDone=%s, pzStatus=%d, isGenPzFileDone=%s, wearingStatus=%d",
                isRelay?"partner":"agent",
                isRelay?mPartnerInfo.isGenPzFirFileDone:mAgentInfo.isGenPzFirFileDone,
                isRelay?mPartnerInfo.pzStatus:mAgentInfo.pzStatus,
                isRelay?mPartnerInfo.isGenPzFileDone:mAgentInfo.isGenPzFileDone,
                isRelay?mPartnerInfo.wearingStatus:mAgentInfo.wearingStatus));
        return true;
    }

    /**
     * Uses the same record walk as parsePzData over the Sz buffer: type-5 chunks are concatenated
     * into a fixed 3040-byte sample buffer, and type 6 gives szStatus.
     */
    private boolean parseSzData(boolean isRelay) {
        byte[] data;
        int parsePos = 0;
        int szDataParsePos = 0;
        byte[] szData = new byte[3040];
        if (isRelay) {
            data = mPartnerInfo.szData;
        } else {
            data = mAgentInfo.szData;
        }
        int dataLen = data.length;
        while (parsePos < dataLen) {
            if (data[parsePos] == 0x05) {
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                System.arraycopy(data, parsePos+3, szData, szDataParsePos, len);
                szDataParsePos += len;
                parsePos += len + 3;
            } else if (data[parsePos] == 0x06) {
                int len = Converter.bytesToU16(data[parsePos+2], data[parsePos+1]);
                if (isRelay) {
                    mPartnerInfo.szStatus = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                } else {
                    mAgentInfo.szStatus = Converter.bytesToShort(data[parsePos+4], data[parsePos+3]);
                }
                gLogger.d(TAG, String.format("parseSzData: (%s) szStatus=%d",
                        isRelay?"partner":"agent", isRelay?mPartnerInfo.szStatus:mAgentInfo.szStatus));
                parsePos += len + 3;
            } else{
                gLogger.d(TAG, String.format("parseSzData: (%s) unknown data type=%d",
                        isRelay?"partner":"agent", data[parsePos]));
                parsePos++;
            }
        }
        // Without type-5 data isGenSzFileDone stays false, so GetSzDataState never reaches its
        // decision and ends by timeout.
        if (szDataParsePos == 0) {
            gLogger.d(TAG, String.format("parseSzData: not contain Sz data"));
            return false;
        }
        // The sample buffer is always passed at its full 3040 bytes, zero-filled past what was
        // received.
        if (isRelay) {
            mPartnerInfo.isGenSzFileDone = AncUserTriggerUtils.genSzInputFile(AgentPartnerEnum.PARTNER, szData);
        } else {
            mAgentInfo.isGenSzFileDone = AncUserTriggerUtils.genSzInputFile(AgentPartnerEnum.AGENT, szData);
        }
        gLogger.d(TAG, String.format("parseSzData: (%s) isGenSzFileDone=%s", isRelay?"partner":"agent", isRelay?mPartnerInfo.isGenSzFileDone:mAgentInfo.isGenSzFileDone));
        return true;
    }

    /**
     * Builds the AncUserTriggerSettings handed to the listener. It holds the status code and the
     * input and output folders, plus the coefficients after a successful update and the agent's
     * filter index for codes 0 to 3. Every per-side status is mapped to left or right by
     * mIsAgentRight.
     */
    private void notifyResult() {

        recordTimeTag("EndFlowdone");
        // Sets the manager's response timeout to TIMEOUT_RACE_CMD_NOT_RSP as the flow ends.
        mMgr.setRespTimeout(LorvevelAncMgr.TIMEOUT_RACE_CMD_NOT_RSP);
        gLogger.d(TAG, mTimeReport);
        // Total time is measured from the constructor, using the same int-truncated clock as the
        // time report.
        int totalTime = (int) System.currentTimeMillis() - mInitTime;
        gLogger.d(TAG, String.format("Total time: %d", totalTime));
        AncUserTriggerSettings result = new AncUserTriggerSettings();
        result.setStatus(mStatusCode);
        result.setInputPath(AncUserTriggerUtils.INPUT_FOLDER);
        result.setOutputPath(AncUserTriggerUtils.OUTPUT_FOLDER);
        if (mStatusCode == CODE_UPDATE_NEW_COEFFICIENT) {
            // The agent is the right side when mIsAgentRight is true; without TWS only the agent's
            // side gets coefficients.
            if (mIsAgentRight) {
                result.setRightAncOffset(mAgentInfo.uuThrd);
                result.setRightAncData(mAgentInfo.resultCoef);
                if (mIsTws) {
                    result.setLeftAncOffset(mPartnerInfo.uuThrd);
                    result.setLeftAncData(mPartnerInfo.resultCoef);
                }
            } else {
                result.setLeftAncOffset(mAgentInfo.uuThrd);
                result.setLeftAncData(mAgentInfo.resultCoef);
                if (mIsTws) {
                    result.setRightAncOffset(mPartnerInfo.uuThrd);
                    result.setRightAncData(mPartnerInfo.resultCoef);
                }
            }
        }
        // Return ANC filter
        if (mStatusCode <= CODE_MISMATCHED_EAR_TIPS) {
            result.setFilter(mAgentInfo.ancFilterIndex);
        }
        // Update status.
        if (mIsAgentRight) {
            // Without TWS the partner values written here are the AncUserTriggerInfo defaults, -1
            // for every status.
            result.setRightWearingStatus(mAgentInfo.wearingStatus);
            result.setLeftWearingStatus(mPartnerInfo.wearingStatus);

            result.setRightPzFirStatus(mAgentInfo.pzFirStatus);
            result.setLeftPzFirStatus(mPartnerInfo.pzFirStatus);

            result.setRightPzStatus(mAgentInfo.pzStatus);
            result.setLeftPzStatus(mPartnerInfo.pzStatus);

            result.setRightSzStatus(mAgentInfo.szStatus);
            result.setLeftSzStatus(mPartnerInfo.szStatus);

            result.setRightMobileStatus(mAgentInfo.mobileStatus);
            result.setLeftMobileStatus(mPartnerInfo.mobileStatus);

            result.setRightFFGainStatus(mAgentInfo.ffGainStatus);
            result.setLeftFFGainStatus(mPartnerInfo.ffGainStatus);
        } else {
            result.setLeftWearingStatus(mAgentInfo.wearingStatus);
            result.setRightWearingStatus(mPartnerInfo.wearingStatus);

            result.setLeftPzFirStatus(mAgentInfo.pzFirStatus);
            result.setRightPzFirStatus(mPartnerInfo.pzFirStatus);

            result.setLeftPzStatus(mAgentInfo.pzStatus);
            result.setRightPzStatus(mPartnerInfo.pzStatus);

            result.setLeftSzStatus(mAgentInfo.szStatus);
            result.setRightSzStatus(mPartnerInfo.szStatus);
            result.setLeftMobileStatus(mAgentInfo.mobileStatus);
            result.setRightMobileStatus(mPartnerInfo.mobileStatus);

            result.setLeftFFGainStatus(mAgentInfo.ffGainStatus);
            result.setRightFFGainStatus(mPartnerInfo.ffGainStatus);
        }
        // Called once per flow, because both callers set mIsFlowFinished first.
        mListener.onResultUpdate(result);

    }

    /**
     * Records the start times for the timing report and takes the peer address only in TWS mode.
     * It registers all eight states without parents and starts in CheckScenarioState. start() is
     * the last call, so every field is set before any state runs.
     */
    public LorvevelAncUserTriggerStateMachine(String name, LorvevelAncMgr mgr ,boolean isTws, boolean isAgentRight, LorvevelAncUserTriggerStateListener listener) {
        super(name);
        mInitTime = (int) System.currentTimeMillis();
        mPreTime = (int)System.currentTimeMillis();
        mMgr = mgr;
        mIsTws = isTws;
        if(mIsTws){
            // Only TWS mode needs the peer address, because only TWS paths wrap commands with
            // genRelayCmd.
            mDst = mgr.getAwsPeerDst().toRaw();
        }
        mIsAgentRight = isAgentRight;
        mListener = listener;
        mAgentInfo = new AncUserTriggerInfo();
        mPartnerInfo = new AncUserTriggerInfo();
        addState(mCheckScenarioState, null);
        addState(mRecordPzState, null);
        addState(mRecordSzGetPzDataState, null);
        addState(mGetSzDataState, null);
        addState(mCalculateState, null);
        addState(mRestoreCoefState, null);
        addState(mUpdateCoefState, null);
        addState(mFinishState, null);
        // CheckScenarioState sends nothing on entry and waits for the device's own notifications
        // to drive the flow.
        setInitialState(mCheckScenarioState);
        start();
    }

}
