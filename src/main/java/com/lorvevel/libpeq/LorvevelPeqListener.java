/*
 * Declares the PEQ manager's callbacks: an action's completion or error, loaded UI and UI ext
 * data, a named stage's response timeout, and a loaded backup subset.
 */
package com.lorvevel.libpeq;

import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;

/**
 * Callbacks of LorvevelPeqMgr, fanned out by LorvevelPeqListenerMgr.
 */
public interface LorvevelPeqListener {
    void OnActionCompleted(LorvevelPeqMgr.Action action);

    void OnActionError(LorvevelPeqMgr.Action action);

    void OnLoadPeqUiData(PeqUiDataStru stru);

    void OnLoadPeqUiExtData(PeqUiExtDataStru stru);

    void OnResponseTimeout(String stageName);

    void OnLoadBackupPeqSubContent();
}
