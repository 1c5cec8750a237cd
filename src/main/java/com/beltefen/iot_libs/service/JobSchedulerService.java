/*
 * Runs periodic maintenance whenever the job scheduler starts this service: it reconnects MQTT
 * when the preference enables it, asks OtaService to report while the upgrade status is nonzero,
 * and starts a version check every three days. The job stays open for 30 seconds, then the same
 * MQTT and upgrade checks decide whether it asks to be rescheduled.
 */
package com.beltefen.iot_libs.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.RequiresApi;

import log.LogUtil;
import mqtt.MQTTManager;
import prefs.PrefsUtil;
import upgrade.UpgradeManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 周期性任务：按配置重连MQTT，有升级状态时上报，并每三天触发一次版本检查
 */
@RequiresApi(api = 21)
public class JobSchedulerService extends JobService {
    /**
     * A single thread is enough here, since its only task is the delayed finish check.
     */
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug("JobSchedulerService", "onCreate() ");
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        LogUtil.debug("JobSchedulerService", "onStartJob() ");

        // mqtt is enabled but not connected.
        if (PrefsUtil.getBoolean("config_mqtt_connect", false) && !(MQTTManager.isConnected())) {
            MQTTManager.connect();
        }


        /**有升级状态时, 状态上报*/
        if (getUpgradeStatus() != 0) {
            OtaService.startAction("action_report");
        }

        /**30s后结束任务, 未完成时要求重新调度*/
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (PrefsUtil.getBoolean("config_mqtt_connect", false) && !(MQTTManager.isConnected())) {
                    jobFinished(jobParameters, true);
                    return;
                }

                if (getUpgradeStatus() == 0) {
                    jobFinished(jobParameters, false);
                } else {
                    jobFinished(jobParameters, true);
                }
            }
        }, 30, TimeUnit.SECONDS);

        /** 每三天检查一次版本 */
        long lastCheckUpdateTime = PrefsUtil.getLong("spf_static_check_version_cycle", -1L);
        long now = System.currentTimeMillis();
        long gap = now - lastCheckUpdateTime;
        // The threshold is 259,200,000 ms, which fits in an int. With the default of -1, the gap
        // always passes, so the first run checks.
        if (gap >= 1000 * 60 * 60 * 24 * 3) {
            // The time is saved before the check starts, so the next check waits three days
            // whatever happens to this one.
            PrefsUtil.putLong("spf_static_check_version_cycle", now);
            OtaService.startAction("action_static_check_version");
        }

        // Returning true keeps the job open until the delayed task calls jobFinished.
        return true;
    }

    public int getUpgradeStatus() {
        return UpgradeManager.getInstance(this).getStatus();
    }

    @Override
    public void onDestroy() {
        scheduledThreadPoolExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogUtil.debug("JobSchedulerService", "onStopJob() ");
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
