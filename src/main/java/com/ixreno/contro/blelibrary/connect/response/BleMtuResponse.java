/*
 * Callback that reports a result code together with an Integer MTU value.
 */
package com.ixreno.contro.blelibrary.connect.response;

public interface BleMtuResponse extends BleTResponse<Integer> {
}
