package app.akexorcist.bluetotohspp.library.utils;

/**
 * This package's name for the blelibrary's AppTrace (the application context, set up in LiteApp).
 */
public class AppTrace extends com.ixreno.contro.blelibrary.tool.AppTrace {
}
