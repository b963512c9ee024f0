/*
 * Counts radio clicks in the activity's private preferences and, on every fifth click, asks Google
 * Play to show its in-app review dialog. onRadioClicked reads, checks and stores the count.
 * launchInappReview first requests a ReviewInfo and launches the review flow only after that
 * request succeeds.
 */
package com.dradaro.electroswingrevolution.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class InAppRatingManager {
    private static final String PREF_CLICK_COUNT = "clicks";
    private static final int NEEDED_CLICKS = 5;

    public static void onRadioClicked(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // The count is incremented before the check, so the first click stores 1, and clicks 5, 10
        // and 15 each trigger a review request.
        int clicks = sharedPref.getInt(PREF_CLICK_COUNT, 0) + 1;
        if (clicks % NEEDED_CLICKS == 0) {
            launchInappReview(activity);
        }
        // The new count is written after the review is requested, asynchronously through apply();
        // it keeps growing and is never reset.
        sharedPref.edit().putInt(PREF_CLICK_COUNT, clicks).apply();
    }

    private static void launchInappReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener runs later; if the request fails, no review is shown, and Play may still
        // choose not to show the dialog.
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished; nothing to do regardless of the result.
                        }
                    });
                }
            }
        });
    }
}
