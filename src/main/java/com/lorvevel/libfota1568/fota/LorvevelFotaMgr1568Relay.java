/*
 * Extends the 1568 FOTA manager so that a second image, given as a path or as bytes, is programmed
 * to the partner by relay instead of through a role switch. queryDualFotaInfo queues the battery,
 * version and state query stages and starts polling. notifyDualAction drops a repeated StartFota
 * and settles a pending commit from both sides' states. Otherwise it schedules the action on the
 * main looper. A RoleSwitch action runs doRelayFOTA on a new thread, which queues the relay write,
 * integrity and state stages. notifyAppListenerProgress turns per-stage command counts into an
 * overall percentage and forwards it only while StartFota or TwsCommit is acting.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrityRelay;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsWriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorageRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;

import java.io.File;

public class LorvevelFotaMgr1568Relay extends LorvevelFotaMgr1568
{

	/**
	 * Partner image bytes, passed with mBinayFile to startDualFotaExt when mFilePath is null.
	 */
	protected byte[] mBinayFile_relay = null;
	/**
	 * Partner image path, passed with mFilePath to startDualFotaExt whenever mFilePath is
	 * non-null.
	 */
	protected String mFilePath_relay = "";

	public LorvevelFotaMgr1568Relay(Context ctx)
	{
		super(ctx);
	}

	public LorvevelFotaMgr1568Relay(LorvevelLinker lorvevelLinker, LinkParam linkParam)
	{
		super(lorvevelLinker, linkParam);
		TAG = LorvevelFotaMgr1568Relay.class.getSimpleName();
	}
	public void setFilePath(String filePath, String filePath_relay)
	{
		mFilePath = filePath;
		mFilePath_relay = filePath_relay;
		// Both fields are assigned before the checks, so they stay set even when an exception is
		// thrown. A null path skips its existence check.
		if (mFilePath != null && !new File(mFilePath).exists())
			throw new IllegalArgumentException("file(filePath) not found");
		if (mFilePath_relay != null && !new File(mFilePath_relay).exists())
			throw new IllegalArgumentException("file(relayFilePath) not found");
	}

	public void setBinaryFile(byte[] binayFile, byte[] binayFile_relay)
	{
		// Neither array is checked, so a null partner image is stored as given.
		mBinayFile = binayFile;
		mBinayFile_relay = binayFile_relay;
	}

	@Override
	public void queryDualFotaInfo()
	{
		// Clears the cancel flag and replaces the stage queue before queuing the three query
		// stages. FOTA is marked as not started, so these packets go out as plain queries.
		mIsDeviceCancelled = false;
		gLogger.d(TAG, "queryDualFotaInfo");
		renewStageQueue();
		RacePacket.setIsFotaStarted(false);
		mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0x00));
		mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00));
		mStagesQueue.offer(new FotaStage_00_TwsQueryState(this));
		startPollStagetQueue();
	}

	@Override
	protected void notifyDualAction(final DualActionEnum actionEnum)
	{
		gLogger.d(TAG, "notifyDualAction()");
		gLogger.d(TAG, "actionEnum = " + actionEnum);
		gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
		gLogger.d(TAG, "mIsDoingCommit= " + mIsDoingCommit);

		// A second StartFota while one is already acting returns at once, so the transfer is not
		// scheduled twice.
		if (DualActionEnum.StartFota == mActingDualAction && DualActionEnum.StartFota == actionEnum)
		{
			return;
		}

		// Settles a commit in progress: clears busy state and only the primary path and bytes,
		// then reports the result instead of scheduling a new action.
		if (mIsDoingCommit && DualActionEnum.TwsCommit == mActingDualAction)
		{
			mIsBusy = false;
			mIsDoingCommit = false;
			mFilePath = null;
			mBinayFile = null;
			mActingDualAction = DualActionEnum.UNKNOWN;
			gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);

			// both sides must report the reboot state for a successful commit
			if (mAgentFotaState == 0x0101 && mPartnerFotaState == 0x0101)
			{
				notifyAppListenerDeviceRebooted();
			} else
			{
				notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
			}
			return;
		}

		// The action is recorded before the flash-permission check, so it is kept even when this
		// call returns without scheduling anything.
		mActingDualAction = actionEnum;
		if (!mIsFlashOperationAllowed)
		{
			gLogger.d(TAG, "mIsFlashOperationAllowed = " + mIsFlashOperationAllowed);
			return;
		}

		// Runs on the linker context's main looper after 1000 ms; the posted code checks
		// actionEnum, not mActingDualAction, so later changes to the field do not redirect it.
		Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (DualActionEnum.StartFota == actionEnum)
				{
					// A file path takes precedence over in-memory bytes; with neither set, the
					// action is logged and dropped.
					if (mFilePath != null)
						startDualFotaExt(mFilePath, mFilePath_relay, mFotaDualSettings, DEFAULT_EXT_FLASH_READ_SIZE);
					else if (mBinayFile != null)
						startDualFotaExt(mBinayFile, mBinayFile_relay, mFotaDualSettings, DEFAULT_EXT_FLASH_READ_SIZE);
					else
					{
						gLogger.d(TAG, "Both mFilePath and mBinayFile are null!");
						return;
					}
				}

				if (DualActionEnum.TwsCommit == actionEnum)
				{
					// For a commit the partner is shown at 100 percent first, then every listener
					// gets onTransferCompleted, and only then does the ping timer start.
					for (LorvevelFotaListener listener : mAiroharaceOtaListeners)
					{
						if (listener != null)
						{
							listener.onProgressChanged(100, AgentPartnerEnum.PARTNER);
						}
					}

					for (LorvevelFotaListener listener : mAiroharaceOtaListeners)
					{
						if (listener != null)
							listener.onTransferCompleted();
					}
					startPingTimerTask();
				}

				if (DualActionEnum.RoleSwitch == actionEnum)
				{
					doRoleSwitch();
				}
			}
		}, 1000);
	}

	@Override
	public void doRoleSwitch()
	{
		gLogger.d(TAG, "doRoleSwitch(): don't need RHO, continue to relay fota");
		// No role handover is done here. The response and long-packet timers are stopped, and the
		// relay sequence runs on its own thread so this call returns immediately.
		stopRspRelatedTimer();
		stopLongPacketTimer();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doRelayFOTA();
			}
		}).start();

		return;
	}

	private void doRelayFOTA()
	{
		gLogger.d(TAG, "doRelayFOTA Ver:3.0.4.2021102210");
		gLogger.d(TAG, "relayFilePath:" + mFilePath_relay);
		renewStageQueue();
		// StartFota is set here so that progress from the relay stages passes the filter in
		// notifyAppListenerProgress; progress is attributed to the partner.
		mActingDualAction = DualActionEnum.StartFota;
		mProgressRoleIndex = AgentPartnerEnum.PARTNER;

		FotaStage sendWriteState = new FotaStage_WriteState(this, 0x0310);
		FotaStage programAgentPartnerFlash = new FotaStage_22_TwsProgramDiffFotaStorageRelay(this);
		FotaStage checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0x00);

		FotaStage sendWriteState_integritySuccess = new FotaStage_WriteState(this, 0x0311);
		FotaStage checkIntegrityPartner = new FotaStage_04_CheckIntegrityRelay(this);
		FotaStage twsWriteState_integrityCheckSuccess = new FotaStageTwsWriteState(this, 0x0311);

		FotaStage twsQueryState = new FotaStage_00_TwsQueryState(this);

		// Registers the partner integrity check and the TWS 0x0311 state write with checkIntegrity
		// under WritePartnerStateCheckIntegrity_stages.
		checkIntegrity
				.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,
						checkIntegrityPartner);
		checkIntegrity
				.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,
						twsWriteState_integrityCheckSuccess);

		// The TWS 0x0311 state write is also registered with the partner integrity check under the
		// same skip type.
		checkIntegrityPartner
				.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,
						twsWriteState_integrityCheckSuccess);

		// Queued order: state write 0x0310, relay programming, integrity check, state write 0x0311,
		// partner integrity check, TWS state write 0x0311, then state query.
		mStagesQueue.offer(sendWriteState);
		mStagesQueue.offer(programAgentPartnerFlash);
		mStagesQueue.offer(checkIntegrity);
		mStagesQueue.offer(sendWriteState_integritySuccess);
		mStagesQueue.offer(checkIntegrityPartner);
		mStagesQueue.offer(twsWriteState_integrityCheckSuccess);

		mStagesQueue.offer(twsQueryState);

		startPollStagetQueue();
	}

	@Override
	protected StartPortion getStartPortion(ILorvevelFotaStage currentClass)
	{
		// The relay programming stage gets its own portion (0, 99) rather than the base class
		// mapping; every other stage falls through to super.
		if (currentClass instanceof FotaStage_22_TwsProgramDiffFotaStorageRelay)
		{
			return new StartPortion(0, 99);
		}

		return super.getStartPortion(currentClass);
	}

	@Override
	protected void notifyAppListenerProgress(AgentPartnerEnum roleIndex, ILorvevelFotaStage currentStage, int progress, int totalCount)
	{
		StartPortion startPortion = getStartPortion(currentStage);
		// A negative start marks a stage whose progress is not reported to listeners.
		if (startPortion.Start < 0)
			return;

		int convertedProgress;
		if (currentStage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage)
		{
			// The offset adds commands already done before this stage's count was taken. With 100
			// erase commands overall and totalCount 60, progress 10 counts as 50 of 100.
			int offset = FotaStage.gRealEraseCmdCount - totalCount;
			convertedProgress = (int) (startPortion.Start + ((float) (progress + offset) / (float) FotaStage.gRealEraseCmdCount) * (float) startPortion.TotalProgress);
		} else if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorage)
		{
			int offset = FotaStage.gTotalWriteCmdCount - totalCount;
			convertedProgress = (int) (startPortion.Start + ((float) (progress + offset) / (float) FotaStage.gTotalWriteCmdCount) * (float) startPortion.TotalProgress);
		} else if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorageRelay)
		{
			// Example for the relay stage with Start 0 and TotalProgress 99: a total of 200
			// commands, totalCount 150 and progress 30 give offset 50 and 80/200 × 99 = 39.6. The
			// int cast truncates this to 39.
			int offset = FotaStage.gTotalRelayWriteCmdCount - totalCount;
			convertedProgress = (int) (startPortion.Start + ((float) (progress + offset) / (float) FotaStage.gTotalRelayWriteCmdCount) * (float) startPortion.TotalProgress);
		} else
		{
			// The plain ratio uses float division, so a totalCount of zero does not throw. The
			// result still passes through the int cast.
			convertedProgress = (int) (startPortion.Start + ((float) progress / (float) totalCount) * (float) startPortion.TotalProgress);
		}

		gLogger.d(TAG, "over-all progress: " + convertedProgress + ", " + currentStage.getClass().getSimpleName());

		// Progress is computed and logged for every stage, but listeners get it only during
		// StartFota or TwsCommit.
		if (mActingDualAction == DualActionEnum.StartFota || mActingDualAction == DualActionEnum.TwsCommit)
		{
			for (LorvevelFotaListener listener : mAiroharaceOtaListeners)
				if (listener != null)
					listener.onProgressChanged(convertedProgress, roleIndex);
		}
	}
}
