/*
 * Logs each activity lifecycle callback with simple timing and a count of started activities, and
 * reports nothing else. The resume callback measures the gap since the previous resume of any
 * activity, the pause callback measures how long the current activity stayed resumed, and the
 * start and stop callbacks keep a running count. All three fields are shared across activities, so
 * the values describe the app as a whole rather than one screen.
 */
package qb.report.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Time of the most recent resume of any activity; the pause callback subtracts it from the
     * current time.
     */
    private long resumeTime;
    private long lastResumeTime;
    /**
     * Started minus stopped activities: A starts (1), B starts (2), A stops (1); zero means none
     * is started.
     */
    private int startedCount;


    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
        Log.i("AcmeDataActivityLifecycle", "onActivityStarted " + activity.getClass().getCanonicalName() + " >>" + startedCount);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Log.i("AcmeDataActivityLifecycle", "onActivityCreated " + activity.getClass().getCanonicalName());

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        long time = System.currentTimeMillis();
        this.resumeTime = time;
        // On the very first resume there is no earlier one, so the gap is forced to 0 instead of
        // the whole epoch time.
        if (this.lastResumeTime == 0) this.lastResumeTime = time;
        long duration = time - lastResumeTime;
        this.lastResumeTime = time;

        Log.i("AcmeDataActivityLifecycle", "onActivityResumed " + activity.getClass().getCanonicalName() + "d_t " + duration);

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        long duration = System.currentTimeMillis() - resumeTime;
        Log.i("AcmeDataActivityLifecycle", "onActivityPaused " + activity.getClass().getCanonicalName() + "d_t " + duration);

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedCount--;
        Log.i("AcmeDataActivityLifecycle", "onActivityStopped " + activity.getClass().getCanonicalName() + " >>" + startedCount);

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Log.i("AcmeDataActivityLifecycle", "onActivitySaveInstanceState " + activity.getClass().getCanonicalName());

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.i("AcmeDataActivityLifecycle", "onActivityDestroyed " + activity.getClass().getCanonicalName());

    }
}
