package app.akexorcist.bluetotohspp.library.utils;

/**
 * The application context for this package. It is the one the blelibrary's AppTrace holds, which
 * LiteApp sets up at start.
 */
public class AppTrace {
    public static android.content.Context getContext() {
        return com.ixreno.contro.blelibrary.tool.AppTrace.getContext();
    }
}
