/* Stand-in for the SPP library's BluetoothState (app.akexorcist.bluetotohspp.library), which no registry serves:
 * only the constants the app and BluetoothSPP use. */
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    /** Service states reported by BluetoothSPP.getServiceState(). */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /** Intent extra under which a picked device is handed back. */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
