/*
 * Reacts to the boot broadcast by starting a service in the foreground and queueing a job, so that
 * work resumes without the user opening the app.
 */
package com.valnovio.voicefun.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.valnovio.voicefun.services.JobServiceStartOnBoot;
import com.valnovio.voicefun.services.ServiceStartOnBoot;

/**
 * Once the phone has booted, starts ServiceStartOnBoot and schedules JobServiceStartOnBoot to run
 * at once.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // From Android 8 on this starts a foreground service, which posts its notification at once.
        ContextCompat.startForegroundService(context, new Intent(context, ServiceStartOnBoot.class));
        // Requires API 21, since JobScheduler does not exist below it.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, so a new schedule with that id replaces a job still pending; a zero
        // override deadline makes the job due at once, with no other constraints.
        jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(context, JobServiceStartOnBoot.class))
                .setOverrideDeadline(0).build());
    }
}
