package com.lorvevel.libmmi1562.stage;

/** The stage as this chip's MMI manager runs it; the same contract as libmmi's. */
public interface ILorvevelMmiStage extends com.lorvevel.libmmi.stage.ILorvevelMmiStage {
}
