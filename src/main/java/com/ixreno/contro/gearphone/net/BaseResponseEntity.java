package com.ixreno.contro.gearphone.net;

/**
 * Envelope of the update server's answers: the payload is under "data", null when there is nothing.
 */
public class BaseResponseEntity<T> {

    private T data;

    public T getData() {
        return data;
    }
}
