/*
 * Waits five seconds, then calls the manager's disconnect to restart authentication; an
 * interrupted sleep or any exception ends it silently.
 */
package com.zalmerel.dialer;

final class DelayedDisconnect implements Runnable {
    final CallManager manager;

    DelayedDisconnect(CallManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5000);
            this.manager.disconnect();
        } catch (Exception e) {}
    }

}
