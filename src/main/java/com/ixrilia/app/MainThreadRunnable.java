package com.ixrilia.app;

final class MainThreadRunnable implements Runnable {

    private AppContextHolder.WaitFlag bf;

    MainThreadRunnable(AppContextHolder.WaitFlag b) {
        bf = b;
    }

    public final void run() {
        try {
            AppContextHolder.initFromActivityThread();
            AppContextHolder.WaitFlag b1 = bf;
            synchronized (b1) {
                try {
                    bf.ready = false;
                    bf.notify();
                } catch (Exception e) {
                }
            }
        } catch (Exception exp) {
        }
    }
}
