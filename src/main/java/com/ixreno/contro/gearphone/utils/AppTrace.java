package com.ixreno.contro.gearphone.utils;

/**
 * The app's name for the library's AppTrace (context and current activity, set up in LiteApp).
 */
public class AppTrace extends com.ixreno.contro.blelibrary.tool.AppTrace {
}
