/*
 * Callback through which an implementer receives a settings string.
 */
package com.ixreno.contro.ssp;

public interface InterFaceBT {
	void onSetting(String SetStr);
}
