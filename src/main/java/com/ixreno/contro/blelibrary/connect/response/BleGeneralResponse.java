package com.ixreno.contro.blelibrary.connect.response;

import android.os.Bundle;

/**
 * Customize any Bluetooth operation to obtain the operation result.
 */
public interface BleGeneralResponse extends BleTResponse<Bundle> {
}
