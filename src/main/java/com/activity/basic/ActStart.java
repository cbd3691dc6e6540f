/*
 * Splash activity: after the ActBasic setup, onCreate starts a background thread that lets at
 * least SPLASH_DELAY_MS (1500 ms) pass, counting the time spent on a startup directory call, then
 * waits until the activity is resumed, and finally opens ActHome on the UI thread and finishes.
 * onPause clears and onPostResume sets the volatile resumed flag that the thread polls; onDestroy
 * cancels and interrupts the thread, so a splash closed while waiting does not open ActHome.
 */
package com.activity.basic;

import android.content.Intent;
import android.os.Bundle;

import com.activity.home.ActHome;

public class ActStart extends ActBasic {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so the value is in place during the base setup.
        pageTag = TAG;

        super.onCreate(savedInstanceState);

        startSplashThread();
    }

    @Override
    public void onPause() {
        resumed = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        stopSplashThread();
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        resumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        intent.getStringExtra("XXH");
    }

    /**
     * Starts true, so without an onPause the thread moves on right after the delay.
     */
    public volatile boolean resumed = true;
    public static final String TAG = "ActStart";

    public static final long SPLASH_DELAY_MS = 1500;

    public SplashThread splashThread = null;

    public class SplashThread extends Thread {
        public boolean cancelled = false;

        @Override
        public void run() {
            long useTime = measureStartupTime();
            // Example: a 300 ms startup call means a 1200 ms sleep; 1800 ms means no sleep at all.
            long delayMs = useTime > SPLASH_DELAY_MS ? 0 : SPLASH_DELAY_MS - useTime;
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    // An interrupt during the delay marks the thread cancelled, so the polling
                    // loop is skipped and no launch follows.
                    cancelled = true;
                }
            }

            // 等待页面真正可见
            final long pollInterval = 2;
            // Polls every 2 ms until onPostResume sets resumed again, or until the splash is stopped.
            while (!resumed && !cancelled) {
                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    cancelled = true;
                    break;
                }
            }

            if (cancelled) return;

            // 切到 UI 线程跳转 ActHome
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActStart.this, ActHome.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an ActHome already in the task and removes
                    // the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    private void startSplashThread() {
        if (splashThread == null) {
            splashThread = new SplashThread();
            splashThread.start();
        }
    }

    private void stopSplashThread() {
        if (splashThread != null) {
            splashThread.cancelled = true;
            splashThread.interrupt();
            // Clearing the field lets a later startSplashThread create a fresh thread.
            splashThread = null;
        }
    }

    /**
     * Returns the milliseconds spent on getExternalFilesDir("Privacy"), which also creates that
     * directory when missing; this time counts toward the splash delay.
     */
    private long measureStartupTime() {
        long start = System.currentTimeMillis();
        try {
            getExternalFilesDir("Privacy");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return System.currentTimeMillis() - start;
    }
}
