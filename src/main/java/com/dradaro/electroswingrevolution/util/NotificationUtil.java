/*
 * Builds the music notification for a playback state string, mapping that state to a status line
 * and to which of the play and pause buttons are shown. The status text comes from string
 * resources, or, while playing, from the title of the first song held by GetSongIntentService.
 * Each button fires a PendingIntent that starts MusicService with a pause, start or stop action.
 * Tapping the notification body opens MainActivity.
 */
package com.dradaro.electroswingrevolution.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dradaro.electroswingrevolution.MainActivity;
import com.dradaro.electroswingrevolution.MusicService;
import com.dradaro.electroswingrevolution.R;
import com.dradaro.electroswingrevolution.task.GetSongIntentService;

public class NotificationUtil {

	/**
	 * The same id is used both to register the channel and to build the notification, so the two
	 * always match.
	 */
	public static final String NOTIFICACION_CHANNEL = "Music";
	public static final int KEY_NOTIFICACION = 42;
	/**
	 * These are the playback states callers pass as message; stopped, or any value not handled
	 * below, leaves the status text null and shows the play button.
	 */
	public static final String MESSAGE_STOPPED = "stopped";
	public static final String MESSAGE_PREPARED = "prepared";
	public static final String MESSAGE_PLAYING = "playing";
	public static final String MESSAGE_PAUSED = "paused";
	public static final String MESSAGE_BUFFERING = "buffering";

	public static Notification createNotification(Context context, String message) {

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);


		String statusMusic = null;
		// Buffering and prepared both show the buffering text.
		if(message.equals(NotificationUtil.MESSAGE_BUFFERING) || message.equals(NotificationUtil.MESSAGE_PREPARED)) {
			statusMusic = context.getString(R.string.serice_buffering);
		} else if(message.equals(NotificationUtil.MESSAGE_PLAYING)) {
			// While playing, the first entry of the song list is taken as the current track; a
			// null or empty list falls back to the generic playing text.
			if(GetSongIntentService.getSongs() != null && GetSongIntentService.getSongs().size() > 0) {
				statusMusic = GetSongIntentService.getSongs().get(0).title;
			} else {
				statusMusic = context.getString(R.string.serice_playing);
			}
		} else if(message.equals(NotificationUtil.MESSAGE_PAUSED)) {
			statusMusic = context.getString(R.string.serice_paused);
		}
		Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large);

		// On Android 8 and later, this id must match a registered notification channel or the
		// notification is not shown, so the channel is registered here, before any post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(NOTIFICACION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICACION_CHANNEL);
		notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		notification.setSmallIcon(R.drawable.ic_action_music_1);// here is where we add our little icon
		notification.setLargeIcon(largeBitmap);

		notification.setContentIntent(intent);// needed if we want our other class to open and show the music player

		notification.setSound(null);//don't play sound on update

		notification.setOnlyAlertOnce(true);//don't play sound on update

		// A custom RemoteViews layout supplies the content, so the title, status and buttons all
		// come from R.layout.notification.
		RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.notification);
		notification.setContent(layout);

		layout.setTextViewText(R.id.notiTitle, context.getString(R.string.app_name));
		layout.setTextViewText(R.id.notiStatus, statusMusic);

		Intent buttonIntent = new Intent(context, MusicService.class);
		buttonIntent.setAction(MusicService.ACTION_PAUSE_MUSIC);
		// All three service PendingIntents use request code 0 but stay distinct because their
		// Intent actions differ; FLAG_UPDATE_CURRENT refreshes a matching one instead of creating
		// another.
		PendingIntent buttonPendingIntent = PendingIntent.getService(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		layout.setOnClickPendingIntent(R.id.pause, buttonPendingIntent);

		buttonIntent = new Intent(context, MusicService.class);
		buttonIntent.setAction(MusicService.ACTION_START_MUSIC);
		buttonPendingIntent = PendingIntent.getService(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		layout.setOnClickPendingIntent(R.id.play, buttonPendingIntent);

		buttonIntent = new Intent(context, MusicService.class);
		buttonIntent.setAction(MusicService.ACTION_STOP_MUSIC_AND_KILL_SERVICE);
		buttonPendingIntent = PendingIntent.getService(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		layout.setOnClickPendingIntent(R.id.stop, buttonPendingIntent);

		// Buffering hides both play and pause, leaving only stop; prepared and playing show pause;
		// paused and every other state show play.
		if(message.equals(NotificationUtil.MESSAGE_BUFFERING)) {
			layout.setViewVisibility(R.id.play, View.GONE);
			layout.setViewVisibility(R.id.pause, View.GONE);
		} else if(message.equals(NotificationUtil.MESSAGE_PREPARED) || message.equals(NotificationUtil.MESSAGE_PLAYING)) {
			layout.setViewVisibility(R.id.play, View.GONE);
			layout.setViewVisibility(R.id.pause, View.VISIBLE);
		} else if(message.equals(NotificationUtil.MESSAGE_PAUSED)) {
			layout.setViewVisibility(R.id.play, View.VISIBLE);
			layout.setViewVisibility(R.id.pause, View.GONE);
		}  else {
			layout.setViewVisibility(R.id.play, View.VISIBLE);
			layout.setViewVisibility(R.id.pause, View.GONE);
		}

		return notification.build();

	}
}
