/*
 * Bounds a handshake in time. start begins the handshake on the given Handshaker and schedules a
 * one-shot java.util.Timer task; stop ends the handshake and cancels that timer. If stop is not
 * called within timeoutMs (15000 by default), the listener's onTimeout runs on the Timer's
 * background thread. setTimeout affects only later calls to start.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Time management for handshaking
 */
public class HandshakeTimer {

   private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;

   private Handshaker handshaker;

   private TimeoutListener listener;

   private Timer timer;

   private int timeoutMs = DEFAULT_TIMEOUT_MS;

   public HandshakeTimer(Handshaker handshaker) {
      this.handshaker = handshaker;
   }

   public void setListener(TimeoutListener listener) {
      this.listener = listener;
   }

   public void setTimeout(int timeout) {
      timeoutMs = timeout;
   }

   public void start() {
      handshaker.beginHandshake();
      timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            onTimeout();
         }
      }, timeoutMs);
   }

   public void stop() {
      handshaker.endHandshake();
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }

   private void onTimeout() {
      if (listener != null) {
         listener.onTimeout();
      }
   }

}
