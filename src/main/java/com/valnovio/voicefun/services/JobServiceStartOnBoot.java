/*
 * Re-registers the SIP account from a scheduled job. The delayed task runs on the thread that
 * called onStartJob, builds a fresh SipAccountManager, initialises pjsip and then registers the
 * account. onStartJob returns true, which tells the scheduler that work is still pending.
 * onStopJob returns true to ask for a reschedule.
 */
package com.valnovio.voicefun.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.util.Log;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.SipAccountManager;

/**
 * Job for a logged-in user with a non-empty user name. It reads the stored number and password,
 * and 10 s later registers the SIP account with them.
 */
public class JobServiceStartOnBoot extends JobService {
    public String mobileNumber="";
    public String password="";
    AppPrefs prefs;
    @Override
    public boolean onStartJob(JobParameters jobParams) {

        prefs = AppPrefs.getInstance(this);
        if(prefs.isLoggedIn()){
            // A null or empty user name skips registration, but the job still returns true.
            if(prefs.getUserName()!=null && prefs.getUserName().length()>0){

                mobileNumber = prefs.getUserMobileNumber();
                password = prefs.getPassword();
                // The Handler binds to the calling thread's looper. The 10000 ms delay is counted
                // from onStartJob, and it uses the number and password already copied into the
                // fields.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("inside job postdelayed","inside postdelayed");
                        SipAccountManager accountManager = new SipAccountManager(mobileNumber, password, getApplicationContext());
                        accountManager.initPjsip();
                        accountManager.registerAccount();
                     }
                }, 10000);
            }
        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log.i(VoiceFunApplication.logTag, this.getPackageName() + "." + this.getClass().getName() + " Stopped");
        return true;
    }
}
