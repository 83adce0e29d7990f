package brarevo.minecraft.mods.spongebob.bikinibottom;

import app.consent.AlarmScheduler;
import app.consent.DebugLog;

/**
 * Counts activity lifecycle events to tell whether the application is in the
 * foreground, cancelling the local notification alarm when an activity starts
 * and registering it when all started activities have stopped.
 */
class ActivityLifecycleTracker implements android.app.Application.ActivityLifecycleCallbacks {
    private static long startTime ;
    private static int pausedCount = 0;
    private static int resumedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;

    /**
     * Called when an activity is created.
     *  @param activity           The activity that is being created
     * @param savedInstanceState The activity's saved instance state
     */
    @Override
    public void onActivityCreated(final android.app.Activity activity,
                                  android.os.Bundle savedInstanceState) {
    }

    /**
     * Called when an activity is started. Increments the started activity count
     * and cancels the local notification alarm.
     *  @param activity The activity that is being started
     */
    @Override
    public void onActivityStarted(final android.app.Activity activity) {
        startedCount++;

        // is application visible
        DebugLog.debug( DebugLog.callerTag(), "application is started: " + (startedCount > stoppedCount) );

        AlarmScheduler.getInstance().cancelAlarm(MyApplication.getContext());
        startTime = System.currentTimeMillis()/1000;
    }

    /**
     * Called when an activity is paused. Increments the paused activity count.
     *  @param activity The activity that is being paused
     */
    @Override
    public void onActivityPaused(final android.app.Activity activity) {
        pausedCount++;

        // is application visible
        DebugLog.debug( DebugLog.callerTag(), "application is in paused: " + (resumedCount > pausedCount) );
    }

    /**
     * Called when an activity is resumed. Increments the resumed activity count.
     *  @param activity The activity that is being resumed
     */
    @Override
    public void onActivityResumed(final android.app.Activity activity) {
        resumedCount++;

        // is application visible
        DebugLog.debug( DebugLog.callerTag(), "application is in resumed: " + (resumedCount > pausedCount) );
    }

    /**
     * Called when an activity is stopped. Increments the stopped activity count
     * and registers the local notification alarm once no activity is started.
     *  @param activity The activity that is being stopped
     */
    @Override
    public void onActivityStopped(final android.app.Activity activity) {
        stoppedCount++;


        // is application visible
        DebugLog.debug( DebugLog.callerTag(), "application is stopped: " + (startedCount > stoppedCount) );

        if (startedCount <= stoppedCount) {
            DebugLog.logWarningText(DebugLog.callerTag(), "LocalNotification register ");
            long runningSeconds = (System.currentTimeMillis()/1000 - startTime);
            DebugLog.logWarningMsg(DebugLog.callerTag(), "DATE AAA :: Running "+ runningSeconds);
            AlarmScheduler.getInstance().registerAlarm(MyApplication.getContext(), (int) runningSeconds);
        }
    }

    /**
     * Called when an activity is destroyed.
     * @param activity The activity that is being destroyed
     */
    @Override
    public void onActivityDestroyed(final android.app.Activity activity) {
        DebugLog.debug( DebugLog.callerTag(), "application is visible destroyed" );

    }

    /**
     * Called when a SaveInstanceState is called.
     *  @param activity The activity for which there is the SaveInstanceState call
     * @param outState Instance state data
     */
    @Override
    public void onActivitySaveInstanceState(final android.app.Activity activity,
                                            android.os.Bundle outState) {
    }

}
