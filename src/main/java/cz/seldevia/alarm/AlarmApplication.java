/*
 * Process-wide setup runs once in onCreate. From API 29 it creates a high-importance alarm
 * notification channel, plants an AndroidLogTree in Logger and requests a ReviewInfo from the
 * in-app review API. That ReviewInfo arrives asynchronously. maybeRequestReview, called from
 * AlarmHome, combines it with the dismissal counters written by AlarmAlert to decide whether to
 * launch the review flow.
 */
package cz.seldevia.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.logging.AndroidLogTree;
import app.logging.Logger;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class AlarmApplication extends Application {

    @TargetApi(29)
    private void createAlarmChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // getSystemService can return null, and in that case no channel is created.
        if (notificationManager == null) {
            return;
        }

        NotificationChannel alarmChannel = new NotificationChannel("cz.seldevia.alarm.alarm_alert_channel",
                getString(R.string.notification_channel_alarm_alert), NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.enableVibration(true);
        alarmChannel.enableLights(true);
        // The channel itself plays no sound, while vibration and lights are enabled.
        alarmChannel.setSound(null, null);
        notificationManager.createNotificationChannel(alarmChannel);
    }

    private com.google.android.play.core.review.ReviewManager reviewManager;
    /**
     * Stays null until requestReviewFlow succeeds. maybeRequestReview does nothing while it is
     * null.
     */
    private ReviewInfo reviewInfo = null;
    private SharedPreferences prefs;

    private void requestReviewInfo() {
      reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);

      // Asynchronous. On failure the exception is logged and reviewInfo stays null, so no review
      // is requested for the rest of this process.
      Task<ReviewInfo> request = reviewManager.requestReviewFlow();
      request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
        @Override
        public void onComplete(Task<ReviewInfo> task) {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                Logger.debug("Init reviews success");
            } else {
                Logger.info("Init reviews failed");
                Logger.error(task.getException());
            }
        }
      });
    }

    /**
    * Asks the user for a review once at least "review_request_alert_dismiss_limit" alerts were
    * dismissed since the last shown review and the last alert was dismissed at least two hours ago.
    * After a successful review flow the limit doubles. From a limit of 640 on, the shown counter is
    * set to the maximum 32-bit signed integer, so further reviews are effectively not requested.
    */
    public void maybeRequestReview(final Activity currentActivity) {

        final long now = System.currentTimeMillis();
        final long dismissed = prefs.getLong("alerts_dismissed", 0);
        final long dismissedStep = prefs.getLong("review_request_alert_dismiss_limit", 5);
        long dismissedCount = prefs.getLong("alerts_dismissed_review_shown", 0);
        long lastDismissedAt = prefs.getLong("alert_last_dismissed_at", 0);

        // Not positive once enough alerts were dismissed since the last shown review
        long reviewShownCounter = (dismissedCount - dismissed + dismissedStep);
        // Example with the defaults: limit 5, shown 0 and 5 dismissed gives 0 - 5 + 5 = 0, so a
        // review is due. With 4 dismissed the counter is 1 and nothing happens.
        if (reviewInfo != null && reviewShownCounter <= 0) {
             // Wait at least 2 hours since last alert dismissed
            if (now - lastDismissedAt >= 2 * 60 * 60000) {
                // Failure and completion are only logged. The counters change only on success.
                Task<Void> reviewFlow = reviewManager.launchReviewFlow(currentActivity, reviewInfo);
                reviewFlow.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                      Logger.info("Review task failed");
                      Logger.error(e);
                    }
                });

                reviewFlow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.debug("Review task complete");
                    }
                });

                reviewFlow.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Logger.debug("Review task success");
                        // Example: limit 5 with 12 dismissed stores shown = 12 and limit 10, so
                        // the next request needs 22 dismissals. The limit goes 5, 10, 20, 40, 80,
                        // 160, 320, 640 and then takes the other branch.
                        if (dismissedStep < 640) {
                            prefs.edit()
                                    .putLong("alerts_dismissed_review_shown", dismissed)
                                    .putLong("review_request_alert_dismiss_limit", dismissedStep * 2)
                                    .apply();
                        } else {
                            // Set the shown counter to the max value of a 32-bit signed integer
                            // to stop further review requests.
                            prefs.edit()
                                    .putLong("alerts_dismissed_review_shown", Integer.MAX_VALUE)
                                    .putLong("review_request_alert_dismiss_limit", dismissedStep * 2)
                                    .apply();
                        }}
                });
            }
        }
    }

    @Override
    public void
    onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 29) {
            // The channel is created before anything can post an alarm notification.
            createAlarmChannel();
        }

        // prefs is assigned in onCreate, before any activity can call maybeRequestReview.
        prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        // After this, Logger calls from anywhere, including the review callbacks, reach an
        // AndroidLogTree with this tag.
        Logger.plant(new AndroidLogTree("BIGALARM"));
        requestReviewInfo();
    }

}
