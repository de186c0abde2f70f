/*
 * A WorkManager worker whose doWork does nothing and reports success at once, so any scheduled run
 * finishes immediately without touching location data.
 */
package com.telbeno.drvpartner.services;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LocationPublishWorkManager extends Worker {
    public LocationPublishWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return Result.success();
    }

}
