/*
 * Runnable that, while it holds a send command, calls reCancel(false) on it and re-posts itself on
 * the given Handler after 8000 ms, repeating until it is removed from that Handler.
 */
package com.ixreno.contro.blelibrary.common;

import android.os.Handler;

public class SendDataRunnable implements Runnable {
    private SendCommand sendCommand;
    private ReceiveCommand receiveCommand;
    private Handler handler;
    public SendDataRunnable(SendCommand sendCommand,ReceiveCommand receiveCommand,Handler handler) {
        this.sendCommand = sendCommand;
        this.receiveCommand = receiveCommand;
        this.handler = handler;
    }
    @Override
    public void run() {
      // With a null command, run does nothing and does not reschedule itself, so the loop never
      // starts.
      if(sendCommand!=null){
          //判断超时 8 秒
          sendCommand.reCancel(false);
          // 8*1000 = 8000 ms; re-posting this same instance makes the check periodic, so handler
          // must be non-null whenever sendCommand is.
          handler.postDelayed(this,8*1000);
      }

    }
}
