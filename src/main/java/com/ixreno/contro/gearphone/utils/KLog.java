package com.ixreno.contro.gearphone.utils;

/**
 * The app's name for the library's log helper.
 */
public class KLog extends com.ixreno.contro.blelibrary.tool.LogUtil {
}
