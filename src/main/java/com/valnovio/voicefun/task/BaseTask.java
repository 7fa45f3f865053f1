/*
 * Wraps an AsyncTask and its params. start() falls back from context to activity, runs the task
 * only when AppUtils.isNetworkAvailable accepts that context, and returns whether it launched.
 */
package com.valnovio.voicefun.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.valnovio.voicefun.utils.AppUtils;

public class BaseTask <P, T> {
    Context context;
    Activity activity;
    String tag = "";
    public AsyncTask<P, Void, T> task;
    P[] params = null;

    public boolean start(){
        try {
            if(context == null)
                context = activity;

            if(AppUtils.isNetworkAvailable(context)){
                // AsyncTask refuses a second execute with IllegalStateException, which the catch
                // turns into false.
                task.execute(params);
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
