/*
 * Runs requests to a connected device one at a time through a queue of stage objects. Most public
 * command methods add one or more stages and then call the poll method, which starts the head
 * stage only when no stage is current. Each incoming host packet is first checked for unsolicited
 * reports (share mode, device status, link status) and then matched against the current stage. A
 * matched reply stops the response timer and is handled, and the manager then retries, stops and
 * clears the queue, or starts the next stage; the timer task makes the same choice when no reply
 * arrives. The queue and the current stage are shared by caller threads, the host data callback
 * and the timer thread, and are guarded by locking on the queue, while the timer fields use a
 * separate lock.
 */
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelCustomizedApiListener;
import com.lorvevel.libmmi1562.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi1562.stage.MmiStage;
import com.lorvevel.libmmi1562.stage.MmiStageAncOff;
import com.lorvevel.libmmi1562.stage.MmiStageAncOn;
import com.lorvevel.libmmi1562.stage.MmiStageCommon;
import com.lorvevel.libmmi1562.stage.MmiStageFindMe;
import com.lorvevel.libmmi1562.stage.MmiStageGetA2dpInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetAncStatus;
import com.lorvevel.libmmi1562.stage.MmiStageGetAntennaInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetAntennaInfoRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetAudioChannel;
import com.lorvevel.libmmi1562.stage.MmiStageGetAvaDst;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicDefaultDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicDefaultDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicUserDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicUserDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetDeviceType;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwInfoRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwVersion;
import com.lorvevel.libmmi1562.stage.MmiStageGetGameMode;
import com.lorvevel.libmmi1562.stage.MmiStageGetKeyActionFromRam;
import com.lorvevel.libmmi1562.stage.MmiStageGetKeyActionFromRamRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_A2dpParam;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_A2dpSinkLatency;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_LmpFeaturesPage0;
import com.lorvevel.libmmi1562.stage.MmiStageGetPassThruGain;
import com.lorvevel.libmmi1562.stage.MmiStageGetShareMode;
import com.lorvevel.libmmi1562.stage.MmiStageGetVaIndex;
import com.lorvevel.libmmi1562.stage.MmiStageGetVaIndexRelay;
import com.lorvevel.libmmi1562.stage.MmiStageLeakageDetection;
import com.lorvevel.libmmi1562.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi1562.stage.MmiStageReloadNv;
import com.lorvevel.libmmi1562.stage.MmiStageReloadNvRelay;
import com.lorvevel.libmmi1562.stage.MmiStageReset;
import com.lorvevel.libmmi1562.stage.MmiStageResetRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetAncPassThruGain;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetGameMode;
import com.lorvevel.libmmi1562.stage.MmiStageSetKeyActionToRam;
import com.lorvevel.libmmi1562.stage.MmiStageSetKeyActionToRamRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetShareMode;
import com.lorvevel.libmmi1562.stage.MmiStageSetVaIndex;
import com.lorvevel.libmmi1562.stage.MmiStageSetVaIndexRelay;
import com.lorvevel.libmmi1562.stage.MmiStageTwsGetBattery;
import com.lorvevel.libmmi1562.stage.MmiStageTwsGetBatteryRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_IR_GetOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_IR_SetOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_ReclaimNvkey;
import com.lorvevel.libmmi1562.stage.MmiStage_ReclaimNvkeyRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNVRelay;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelMmiMgr implements LorvevelMgrInterface {
	/**
	 * Both listeners are registered on this host in the constructor, and its scheduler is unlocked
	 * under the name "LorvevelMMI" each time a flow ends, stops or times out.
	 */
	public AbstractHost mAbstractHost;
	private static final String TAG = "LorvevelMmiMgr";
	/**
	 * Set from link status reports or by setAwsPeerDst; null means no partner, and every set
	 * notifies listeners.
	 */
	private Dst mAwsPeerDst;

	protected LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = LorvevelMmiListenerMgr.getInstance();
	public LorvevelLogger gLogger = LorvevelLogger.getInstance();

	// Timer
	private Timer mTimerForRspTimeout;
	private TimerTask mTimeoutTaskForRspTimeout;
	/**
	 * Default reply timeout in ms. mRspTimeout is reset to it after any timeout and when a flow
	 * stops on failure, so a value from setRespTimeout lasts only until then.
	 */
	public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;
	private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;

	/**
	 * When true, any stage that fails after its retries stops and clears the whole queue, even if
	 * the stage itself is not set to stop.
	 */
	private boolean mIsMgrStopWhenFail = false;

	/**
	 * Set by startCustomizedMmiStages and never cleared here, so every later timeout is routed to
	 * it and the queue then does not advance on timeout.
	 */
	LorvevelCustomizedApiListener mLorvevelCustomizedApiListener = null;

	/**
	 * Pending stages in FIFO order; the same object is the lock for both the queue and
	 * mCurrentStage.
	 */
	protected Queue<ILorvevelMmiStage> mStagesQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Guards only the timer and task fields, so stopRspTimer can be called with or without the
	 * queue lock held.
	 */
	Object mFlowLock = new Object();

	public String mTargetAddr;
	public LinkParam mLinkParam;

	/**
	 * Stage whose reply is awaited; null means idle, and only then does polling start the next
	 * stage.
	 */
	private ILorvevelMmiStage mCurrentStage;

	public LinkParam getLinkParam() {
		return mLinkParam;
	}

	public AbstractHost getHost() {
		return mAbstractHost;
	}

	private HostDataListener mHostDataListener = new HostDataListener() {
		@Override
		public boolean onHostPacketReceived(byte[] packet) {
			gLogger.d(TAG, "onHostPacketReceived");

			// The id is read from bytes 4 and 5, so shorter packets cannot be parsed and are not
			// consumed.
			if (packet == null || packet.length < 6) {
				return false;
			}

			synchronized (mStagesQueue) {
				// check the returned is the wanted resp or not
				int raceId = Converter.bytesToU16(packet[5], packet[4]);
				int raceType = packet[1];

				// Unsolicited reports are checked before the current stage, so they are consumed
				// even while a stage waits for its reply.
				if(isDeviceShareModeNotify(raceId, packet, raceType))
				{
					return true;
				}

				if (checkNotifyFromDevice(raceId, packet, raceType))
				{
					return true;
				}

				// When idle, only a link status report is looked at, and the packet is still
				// reported as not consumed.
				if (mCurrentStage == null) {
					gLogger.d(TAG, "mCurrentStage == null");
					checkTwsLinkStatusChangeReport(raceId, packet, raceType);
					return false;
				}
				if (mCurrentStage.isWaitingResp() == false) {
					gLogger.d(TAG, "mIsWaitingResp == false");
					return false;
				}

				if (mCurrentStage != null) {
					if (mCurrentStage.isExpectedResp(raceId, raceType, packet) == false) {
						gLogger.d(TAG, "not the expected race ID or Type");
						return false;
					}

					// The timer is stopped before handling so a timeout cannot retry or advance a
					// stage that already has its answer.
					stopRspTimer();
					mCurrentStage.handleResp(raceId, packet, raceType);

					if (mCurrentStage.isRespStatusSuccess() == false) {
						// when stage resp is not success, do retry or stop or notify the application
						// and continue to the next stage

						if (mCurrentStage.doRetry()) {
							// On retry the same stage stays current and the queue is not advanced.
							return true;
						} else {
							// Stopping restores the default timeout, clears all pending stages,
							// tells both listener sets which stage failed and unlocks the
							// scheduler. A failed stage that is not set to stop falls through, and
							// the queue moves on with no success notice.
							if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                                gLogger.d(TAG, "stop when fail");
								setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
								String stageName = mCurrentStage.getSimpleName();
								mCurrentStage = null;
								renewStageQueue();
								gLorvevelMmiListenerMgr.onStopped(stageName);
								if (mLorvevelCustomizedApiListener != null) {
									mLorvevelCustomizedApiListener.onStopped(stageName);
								}
								mAbstractHost.unlockScheduler("LorvevelMMI");
								return true;
							}
						}
					} else {
						gLorvevelMmiListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
					}

					// The next stage starts inside the lock; an empty queue leaves the manager
					// idle and unlocks the scheduler.
					mCurrentStage = mStagesQueue.poll();
					if (mCurrentStage != null) {
						gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
						mCurrentStage.start();
					} else {
						gLogger.d(TAG, "mCurrentStage == null");
						mAbstractHost.unlockScheduler("LorvevelMMI");
					}
				}
				// Any matched reply counts as consumed, whatever its status.
				return true;
			}
		}

		@Override
		public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
		}
	};

	private HostStateListener mHostStateListener = new HostStateListener() {
		@Override
		public void onHostWaitingConnectable() {
		}

		@Override
		public void onHostError(int errorCode) {
		}

		@Override
		public void onHostInitialized() {
			try {
				// Any stages left from before are dropped, so the flow starts idle after
				// initialization.
				mAbstractHost.changeTransport(AbstractTransport.Type.H4);
				mStagesQueue.clear();
				mCurrentStage = null;
			} catch (Exception e) {
				gLogger.e(e);
			}
		}

		@Override
		public void onHostDisconnected() {
			gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
			try {
				// The timer is stopped before the queue is cleared so a timeout cannot act on a
				// stage that is being discarded; the host reopens only if its flag is set.
				stopRspTimer();
				synchronized (mStagesQueue) {
					mStagesQueue.clear();
					mCurrentStage = null;
				}
			} catch (Exception e) {
				gLogger.e(e);
			}

			if (mAbstractHost.getReopenFlag()) {
				mAbstractHost.reopen();
			}
		}

		@Override
		public void onHostConnected() {
			gLogger.d(TAG, "onHostConnected");
			mAbstractHost.changeTransport(AbstractTransport.Type.H4);
			mAbstractHost.init();
		}
	};

	/**
	 * Both listeners are registered under TAG, and destroy removes them by the same key.
	 */
	public LorvevelMmiMgr(String BDADDR, AbstractHost host, LinkParam param) {
		mTargetAddr = BDADDR;
		mAbstractHost = host;
		mAbstractHost.addHostStateListener(TAG, mHostStateListener);
		mAbstractHost.addHostDataListener(TAG, mHostDataListener);

		mLinkParam = param;
	}

	@Override
	public void destroy() {
		gLogger.e(TAG, "destroy()");
		stopRspTimer();

		if (mAbstractHost != null) {
			mAbstractHost.unlockScheduler("LorvevelMMI");
			mAbstractHost.removeHostStateListener(TAG);
			mAbstractHost.removeHostDataListener(TAG);
		}
		gLorvevelMmiListenerMgr.removeListener(TAG);
	}

	/**
	 * Listeners are kept in the shared instance returned by LorvevelMmiListenerMgr.getInstance(),
	 * not in this manager.
	 */
	public void addListener(String observerName, LorvevelMmiListener listener) {
		gLorvevelMmiListenerMgr.addListener(observerName, listener);
	}

	public void removeListener(String observerName) {
		gLorvevelMmiListenerMgr.removeListener(observerName);
	}

	public void setMgrStopWhenFail(boolean isStopWhenFail) {
		this.mIsMgrStopWhenFail = isStopWhenFail;
	}

	public void getGameModeState() {
		mStagesQueue.offer(new MmiStageGetGameMode(this));
		startPollStagetQueue();
	}
	public void setGameModeState(boolean isEnabled) {
		mStagesQueue.offer(new MmiStageSetGameMode(this, isEnabled));
		startPollStagetQueue();
	}

	public void reset(boolean to_agnent, boolean to_Partner) {
		// The partner stage is queued ahead of the agent stage, the reverse of the order used by
		// the other agent/partner methods here.
		if (to_Partner) {
			mStagesQueue.offer(new MmiStageResetRelay(this));
		}
		if (to_agnent) {
			mStagesQueue.offer(new MmiStageReset(this));
		}
		startPollStagetQueue();
	}

	public void checkPartnerExistence() {
		mStagesQueue.offer(new MmiStageGetAvaDst(this));
		startPollStagetQueue();
	}

	public void getAntennaInfo(boolean to_agent, boolean to_partner) {
		if (to_agent) {
			mStagesQueue.offer(new MmiStageGetAntennaInfo(this));
		}
		if (to_partner) {
			mStagesQueue.offer(new MmiStageGetAntennaInfoRelay(this));
		}
		startPollStagetQueue();
	}

	public void getA2dpInfo() {
		mStagesQueue.offer(new MmiStageGetA2dpInfo(this));
		startPollStageQueue();
	}

	public void getFieldTrialRelatedNV() {
		mStagesQueue.offer(new MmiStageGetNV_A2dpParam(this));
		mStagesQueue.offer(new MmiStageGetNV_LmpFeaturesPage0(this));
		mStagesQueue.offer(new MmiStageGetNV_A2dpSinkLatency(this));
		startPollStageQueue();
	}

	public void getAncStatus() {
		mStagesQueue.offer(new MmiStageGetAncStatus(this));
		startPollStagetQueue();
	}

	public void setAncPassThruGain(short gain) {
		mStagesQueue.offer(new MmiStageSetAncPassThruGain(this, gain));
		startPollStagetQueue();
	}

	public void turnAncOn(byte filter) {
		mStagesQueue.offer(new MmiStageAncOn(this, filter));
		startPollStagetQueue();
	}

	public void turnAncOn(byte filter, byte mode) {
		mStagesQueue.offer(new MmiStageAncOn(this, filter, mode));
		startPollStagetQueue();
	}

	public void turnAncOff() {
		mStagesQueue.offer(new MmiStageAncOff(this));
		startPollStagetQueue();
	}

	public void getPassThruGain() {
		mStagesQueue.offer(new MmiStageGetPassThruGain(this));
		startPollStagetQueue();
	}

	public void getDeviceType(){
		mStagesQueue.offer(new MmiStageGetDeviceType(this));
		startPollStagetQueue();
	}

	public void getFwVersion(AgentPartnerEnum role){
		mStagesQueue.offer(new MmiStageGetFwVersion(this, role));
		startPollStageQueue();
	}

	public void getFwInfo(AgentPartnerEnum role){
		// AGENT queues only the local stage and PARTNER only the relay stage; any other role value
		// queues both, local first.
		if (role != AgentPartnerEnum.PARTNER) {
			mStagesQueue.offer(new MmiStageGetFwInfo(this, role));
		}
		if (role != AgentPartnerEnum.AGENT) {
			mStagesQueue.offer(new MmiStageGetFwInfoRelay(this, role));
		}
		startPollStageQueue();
	}

	public void getClassicDeviceName(AgentPartnerEnum role){

		// Each side gets two stages, default name then user name; as in getFwInfo, a role other
		// than AGENT or PARTNER queues both sides.
		if (role != AgentPartnerEnum.PARTNER) {
			mStagesQueue.offer(new MmiStageGetClassicDefaultDeviceName(this));
			mStagesQueue.offer(new MmiStageGetClassicUserDeviceName(this));
		}
		if (role != AgentPartnerEnum.AGENT) {
			mStagesQueue.offer(new MmiStageGetClassicDefaultDeviceNameRelay(this));
			mStagesQueue.offer(new MmiStageGetClassicUserDeviceNameRelay(this));
		}
		startPollStageQueue();
	}

	public void setClassicDeviceName(String deviceName, boolean isTws){

		try {
			mStagesQueue.offer(new MmiStageSetClassicDeviceName(this, deviceName));
			if(isTws)
				mStagesQueue.offer(new MmiStageSetClassicDeviceNameRelay(this, deviceName));
			startPollStageQueue();
		}catch (Exception e){

			// If building or queueing a stage throws, onStopped is delivered on a new thread
			// rather than on the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					gLorvevelMmiListenerMgr.onStopped("MmiStageSetClassicDeviceName");
				}
			}).start();

		}
	}

	public void checkAgentChannel(){
		mStagesQueue.offer(new MmiStageGetAudioChannel(this));
		startPollStageQueue();
	}

	/**
	 * Only notifies listeners; nothing is queued or sent.
	 */
	public void setAgentIsRight(boolean isRight){
		gLorvevelMmiListenerMgr.notifyAgentIsRight(isRight);
	}
	public void findMe(byte blink, byte ring, byte target){
		mStagesQueue.offer(new MmiStageFindMe(this, blink, ring, target));
		startPollStageQueue();
	}

	public void getKeyMap(boolean to_agent, boolean to_partner) {
		if (to_agent) {
			mStagesQueue.offer(new MmiStageGetKeyActionFromRam(this));
		}
		if (to_partner) {
			mStagesQueue.offer(new MmiStageGetKeyActionFromRamRelay(this));
		}
		startPollStageQueue();
	}

	public void setKeyMap(boolean to_agent, boolean to_partner){
		if (to_agent) {
			mStagesQueue.offer(new MmiStageSetKeyActionToRam(this));
		}
		if (to_partner) {
			mStagesQueue.offer(new MmiStageSetKeyActionToRamRelay(this));
		}
		startPollStageQueue();
	}

	public void getVaIndex(boolean to_agent, boolean to_partner)
	{
		if(to_agent)
		{
			mStagesQueue.offer(new MmiStageGetVaIndex(this));
		}
		if(to_partner)
		{
			mStagesQueue.offer(new MmiStageGetVaIndexRelay(this));
		}
		startPollStageQueue();
	}

	public void setVaIndex(byte index, boolean is_partner_exist)
	{
		// Queued order is partner write, agent write, partner reload, agent reload, with both
		// reloads given the same fixed key value; partner stages are queued only when
		// is_partner_exist is true.
		if(is_partner_exist)
		{
			mStagesQueue.offer(new MmiStageSetVaIndexRelay(this, index));
		}
		mStagesQueue.offer(new MmiStageSetVaIndex(this, index));

		if(is_partner_exist)
		{
			mStagesQueue.offer(new MmiStageReloadNvRelay(this, (short) -3350));
		}
		mStagesQueue.offer(new MmiStageReloadNv(this, (short) -3350));

		startPollStageQueue();
	}


	public void getAncData()
	{
		mStagesQueue.offer(new MmiStageReadAncNv(this));
		startPollStageQueue();
	}

	public void saveAncData(byte[] ancData, boolean isPartnerExisting)
	{
		// ancData must not be null. Its length is narrowed to short, so a length above 32767 wraps
		// negative; with a partner, available destinations are fetched again before the relay
		// stages.
		mStagesQueue.offer(new MmiStage_ReclaimNvkey(this, (short)ancData.length));
		mStagesQueue.offer(new MmiStage_WriteNV(this, 57824, ancData, 3));
		if(isPartnerExisting == true){
			mStagesQueue.offer(new MmiStageGetAvaDst(this));
			mStagesQueue.offer(new MmiStage_ReclaimNvkeyRelay(this, (short) ancData.length));
			mStagesQueue.offer(new MmiStage_WriteNVRelay(this, 57824, ancData, 3));
		}
		startPollStageQueue();
	}

	public void doLeakageDetection(boolean enable)
	{
		mStagesQueue.offer(new MmiStageLeakageDetection(this, enable));
		startPollStageQueue();
	}

	public void getBattery(byte agentOrPartner){

		// Any value other than the agent id queues the partner relay stage.
		if(agentOrPartner == AgentPartnerEnum.AGENT.getId()){
			mStagesQueue.offer(new MmiStageTwsGetBattery(this));
		}else{
			mStagesQueue.offer(new MmiStageTwsGetBatteryRelay(this));
		}
		startPollStageQueue();
	}

	public void getAutoPlayPauseStatus(){
		mStagesQueue.offer(new MmiStage_IR_GetOnOff(this));
		startPollStageQueue();
	}

	public void setAutoPlayPauseStatus(boolean onOff){
		mStagesQueue.offer(new MmiStage_IR_SetOnOff(this, onOff));
		startPollStageQueue();
	}

	public void setShareMode(boolean isFollower){
		mStagesQueue.offer(new MmiStageSetShareMode(this, isFollower));
		startPollStageQueue();
	}

	public void getShareModeState(){
		mStagesQueue.offer(new MmiStageGetShareMode(this));
		startPollStageQueue();
	}

	public void sendCommand(byte[] data){
		// Bypasses the queue and the timer; a reply still goes through onHostPacketReceived and is
		// used only if the current stage expects it.
		mAbstractHost.send(data);
	}

	public void sendCustomCommand(byte[] data, byte respType)
	{
		mStagesQueue.offer(new MmiStageCommon(this, data, respType));
		startPollStageQueue();
	}

	// ------------------------------------------------------ public utils --------------------------------------------------------------
	public void renewStageQueue() {
		// Clears only pending stages and leaves the current one, so callers that stop the flow
		// also set mCurrentStage to null themselves.
		if (mStagesQueue != null) {
			synchronized (mStagesQueue) {
				mStagesQueue.clear();
			}
		}
	}

	public synchronized void startPollStagetQueue(){
		synchronized (mStagesQueue) {
			// If a stage is running, the new stages wait until a reply or a timeout advances the
			// queue.
			if (mCurrentStage == null) {
				mCurrentStage = mStagesQueue.poll();
				if (mCurrentStage != null) {
					mCurrentStage.start();
				}
			}
		}
	}

	public Dst getAwsPeerDst() {
		return mAwsPeerDst;
	}

	public void setAwsPeerDst(Dst awsPeerDst) {
		this.mAwsPeerDst = awsPeerDst;
		// Listeners are notified on every call, even when partner presence is unchanged.
		if (mAwsPeerDst != null) {
			gLorvevelMmiListenerMgr.notifyPartnerExisting(true);
		} else {
			gLorvevelMmiListenerMgr.notifyPartnerExisting(false);
		}
	}

	public synchronized void startPollStageQueue() {
		gLogger.d(TAG, "startPollStageQueue");
		synchronized (mStagesQueue) {
			if(mCurrentStage == null) {
				mCurrentStage = mStagesQueue.poll();
				if (mCurrentStage != null) {
					mCurrentStage.start();
				}
			}
			else{
				gLogger.d(TAG, "mCurrentStage != null");
			}
		}
	}

	// ------------------------------------------------------ private utils --------------------------------------------------------------
	private boolean isDeviceShareModeNotify(int raceId, byte[] packet, int raceType) {
		// Matches type 93 with id 5121. Any such packet of at least 7 bytes is consumed, but the
		// role is reported only when the packet has 9 bytes or more and status byte 7 is zero, so
		// an 8-byte packet is swallowed without any notice.
		if(raceType != 93){
			return false;
		}

		if(raceId != 5121){
			return false;
		}

		if(packet.length < 7){
			return false;
		}

		gLogger.d(TAG, "isDeviceShareModeNotify");
		// status at offset 7, share mode state at offset 8
		if((packet.length >= 9) && (packet[7] == 0))
		{
			byte role = packet[8];
			gLorvevelMmiListenerMgr.notifyShareModeState(role);
		}

		return true;
	}

	private boolean checkNotifyFromDevice(int raceId, byte[] packet, int raceType) {
		// Only exact 10-byte packets of type 92 or 93 with id 2305 qualify, and a non-zero status
		// at byte 8 lets the packet fall through to stage matching.
		if(packet.length != 10) {
			return false;
		}

		if((packet[1] != 92) && (packet[1] != 93)) {
			return false;
		}

		if(raceId != 2305) {
			return false;
		}

		int status = packet[8];
		if(status != 0) {
			return false;
		}

		gLogger.d(TAG, "Get notify for status update from device.");
		gLogger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
		// Little-endian: byte 6 = 0x34 and byte 7 = 0x12 give 0x1234 = 4660. The status code is
		// the signed byte 9, so 0xFF is logged as -1.
		int module_id = ((packet[7] & 0xFF) << 8)+ (packet[6] & 0xFF);
		int status_code = (int)packet[9];
		gLogger.d(TAG, "notifyUpdateDeviceStatus: module id = " + module_id + ", status code = " + status_code);
		gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(module_id, packet[9]);

		return true;
	}

	private void checkTwsLinkStatusChangeReport(int raceId, byte[] packet, int raceType) {
		if (raceId != 3328) {
			return;//not handled packet
		}

		List<Dst> dstList = new ArrayList<>();
		// Entries are (type, id) byte pairs from offset 6, and the bound drops a trailing odd
		// byte: an 11-byte packet yields pairs at 6 and 8, and byte 10 is ignored.
		for (int i = 6; i < packet.length - 1; i += 2) {
			Dst dst = new Dst();
			dst.Type = packet[i];
			dst.Id = packet[i + 1];
			dstList.add(dst);
		}

		// type 5 is the AWS peer (partner)
		Dst awsPeerDst = null;
		// The first type-5 entry wins.
		for (Dst dst : dstList) {
			if (dst.Type == 5) {
				awsPeerDst = dst;
				break;
			}
		}

		if (awsPeerDst == null) {
			gLogger.d(TAG, "partner not existing");
		}

		// Called for every matching report, so a report without a partner clears mAwsPeerDst and
		// notifies false.
		setAwsPeerDst(awsPeerDst);
	}

	public void setRespTimeout(int timeout) {
		// Affects only the next startRspTimer; a timer already running keeps its delay.
		mRspTimeout = timeout;
	}

	public void stopRspTimer() {
		synchronized (mFlowLock) {
			// Fields are set to null after cancelling, so a second call does nothing; Timer.cancel
			// also ends that timer's thread.
			if (mTimerForRspTimeout != null) {
				mTimerForRspTimeout.cancel();
				mTimerForRspTimeout = null;
			}
			if (mTimeoutTaskForRspTimeout != null) {
				mTimeoutTaskForRspTimeout.cancel();
				mTimeoutTaskForRspTimeout = null;
			}
		}
	}

	public void startRspTimer() {
		gLogger.d(TAG, "startRspTimer()");

		synchronized (mFlowLock) {
			// Cancels any earlier timer so only one timeout is pending. A new Timer is made each
			// time because a cancelled Timer cannot schedule again, and mFlowLock is reentrant, so
			// the nested stop works.
			stopRspTimer();

			mTimerForRspTimeout = new Timer();
			mTimeoutTaskForRspTimeout = new RspTimeoutTask();
			mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, mRspTimeout);

			gLogger.d(TAG, "Rsp Timer started with timeout(ms): " + mRspTimeout);
		}
	}

	class RspTimeoutTask extends TimerTask {
		@Override
		public void run() {
			gLogger.d(TAG, "RspTimeoutTask()");
			// Runs on the timer's thread. The timeout reset, the onResponseTimeout callback, the
			// scheduler unlock and the timer stop all happen before the retry decision, so
			// listeners hear of the timeout even when the stage retries.
			setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP); // reset mRspTimeout value

			synchronized (mStagesQueue) {
				gLorvevelMmiListenerMgr.onResponseTimeout(); // CALLBACK -----------
				mAbstractHost.unlockScheduler("LorvevelMMI");
				stopRspTimer();

				if (mCurrentStage != null) {
					String stageName = mCurrentStage.getSimpleName();
					gLogger.d(TAG, stageName + ": RspTimeoutTask");

					// Same retry/stop/advance choice as on a failed reply. When a customized
					// listener is set, the stage is dropped and the queue is left as it is, so the
					// remaining stages wait for the next poll call.
					if (mCurrentStage.doRetry()) {
						gLogger.d(TAG, "doRetry() return true");
						return;
					} else {
						if (mCurrentStage.isStopWhenFail() || mIsMgrStopWhenFail) {
							gLogger.d(TAG, "doRetry() return false, stop");
							renewStageQueue();
							mCurrentStage = null;
							gLorvevelMmiListenerMgr.onStopped(stageName);  // CALLBACK -----------
							if (mLorvevelCustomizedApiListener != null) {
								mLorvevelCustomizedApiListener.onStopped(stageName);  // CALLBACK -----------
							}
							return;
						} else {
							if (mLorvevelCustomizedApiListener != null) {
								gLogger.d(TAG, "mLorvevelCustomizedApiListener.onRspTimeout");
								mCurrentStage = null;
								mLorvevelCustomizedApiListener.onRspTimeout(stageName);// CALLBACK -----------
								return;
							}
							// With an empty queue the manager just stays idle, since the scheduler
							// was already unlocked above.
							mCurrentStage = mStagesQueue.poll();
							if (mCurrentStage != null) {
								mCurrentStage.start();
							}
						}
					}
				} // end of if (mCurrentStage != null)
			}
		}
	}

	public void startCustomizedMmiStages(LinkedList<MmiStage> stageList, LorvevelCustomizedApiListener listener)
	{
		// An empty list returns before the listener is replaced. Otherwise the stages are appended
		// after any already queued, the listener is replaced for the whole manager, and polling
		// runs with the queue lock still held, which is allowed because Java locks are reentrant.
		if(stageList.isEmpty()){
			gLogger.d(TAG, "stageList.isEmpty()");
			return;
		}

		synchronized (mStagesQueue) {
			mLorvevelCustomizedApiListener = listener;
			for (MmiStage stage : stageList) {
				mStagesQueue.offer(stage);
			}
			startPollStageQueue();
		}
	}
}
