package com.dradaro.electroswingrevolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.task.GetSongIntentService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import radio.AndroidHost;

/** Gives each test a fresh process: the app keeps its state in static fields. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected final AndroidHost host = new AndroidHost();

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MusicService.status = "stopped";
        MusicService.notificationManager = null;
        MusicService.statusBeforeMovingToCast = null;
        MainActivity.activeRemoteMediaPlayer = null;
        MainActivity.apiClient = null;
        GetSongIntentService.getSongs().clear();
        for (Field stale : new Field[]{MusicService.class.getDeclaredField("lastStatusContext"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            stale.setAccessible(true);
            stale.set(null, null);
        }
    }

    /** The action of the next service intent the app started, or null. */
    protected String nextCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    /** Runs the app's services and main looper in real time until the condition holds (10 s at most). */
    protected boolean runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            host.deliverStartedServices();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        return condition.call();
    }

    /** Lets a second of the main looper's time pass, so animations and posted work finish. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Draws the window for a second of the main looper's time, so the drawer's slide finishes. */
    protected static void settle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            screen.draw(new Canvas(bitmap));
        }
    }

    /** The notification's custom view, inflated as the status bar would show it. */
    protected View notificationView(Notification notification) {
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
