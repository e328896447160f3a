/*
 * Posts system notifications for push messages and schedules or cancels one local alarm, whose
 * broadcast LocalNotificationReceiver turns into a notification. ShowNotification resolves the app
 * icon and picks one of four builders by push_type. All four builders take an id from the clock, a
 * tap intent that opens cls, the default vibration and notification sound, and auto-cancel.
 * SetLocalNotification and CancelLocalNotification build matching broadcast PendingIntents, so a
 * cancel finds the alarm that the last set call registered. Both alarm methods need
 * UnityPlayer.currentActivity to be non-null.
 */
package com.ralvitec.FCMasiasoft.GCM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class GCMNotification {
	
	final static String TAG = "GKGCMNotification";
	
	/** 싱글톤 인스턴스*/
	private static GCMNotification sSharedGCM;
	
	private final int NOTIFICATION_ID = 114;
	
	/** 푸시 메세지에 추가할 이미지*/
	private final String PUSH_BANNER_IMAGE_URL = "http://img.example/rts/banner/96/38/33/1365157173084538312.jpg";
	
	
	/**
	 * 싱글톤 사용을 위한 메소드
	 */
	public static GCMNotification sharedGCM(){
		// Created on the first call; every later call returns that same instance.
		if(sSharedGCM != null) {
			return sSharedGCM;
		}
		else {
			sSharedGCM = new GCMNotification();
			return sSharedGCM;
		}
	}
	
	/**
	 * 푸시 노티 발송 메소드
	 */
	public void ShowNotification(Context context,Class<?> cls, String title, String message,int push_type) {
		// getIdentifier resolves the full name "package:drawable/app_icon" and returns 0 when no
		// such drawable exists; this id serves as the small icon, and also as the large icon
		// source for types 0 to 2.
		int iconId 		= context.getResources().getIdentifier(context.getPackageName() + ":drawable/app_icon", null, null);
		
		// push_type selects the layout: 0 plain, 1 custom RemoteViews, 2 expandable long text, 3
		// expandable picture; any other value, such as -1 or 7, falls back to the plain layout
		// used for 0.
		switch(push_type) {
        case 0:
        	notificationWithDefault(context, iconId, title, message, cls);
        	break;
        case 1:
           notificationWithColorFont(context, iconId, title, message, cls);
           break;
        case 2:
           notificationWithBigText(context, iconId, title, message, cls);
           break;
        case 3:
           Bitmap banner = null;
           // downloadBitmap hands back a Bitmap value, so for type 3 ShowNotification does not
           // return until the download call has returned.
           if(PUSH_BANNER_IMAGE_URL != null && !PUSH_BANNER_IMAGE_URL.equals("")) {
              // The downloaded bitmap becomes the expanded big picture.
              banner = GCMImageDownloader.downloadBitmap(PUSH_BANNER_IMAGE_URL);
           }
           notificationWithBigPicture(context, iconId, title, message, cls, banner);
           break;
        default:
           notificationWithDefault(context, iconId, title, message, cls);
           break;
		}
	}


//	Push 타입 0
    void notificationWithDefault(Context context, int iconId, String title, String message, Class<?> cls) {
       
       // Casting the millisecond clock to int keeps its low 32 bits, so calls made in different
       // milliseconds post under different ids and stack instead of replacing earlier
       // notifications.
       int notifyID = (int)System.currentTimeMillis();
       
       Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
       
       Intent notifyIntent = new Intent(context, cls);
       // CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing cls instance and close the
       // activities above it, instead of stacking a second copy.
       notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       
       // Request code 0 with FLAG_UPDATE_CURRENT means every notification here that targets the
       // same cls shares one PendingIntent, which is refreshed in place.
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
       NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
       .setSmallIcon(iconId)
       .setLargeIcon(largeIcon)
       .setTicker(title)
       .setContentTitle(title)
       .setContentText(message)
       .setAutoCancel(true);
       
       builder.setContentIntent(pendingIntent);
       // The defaults carry only vibration, so the explicit sound set next is not overridden by a
       // default-sound flag.
       builder.setDefaults(Notification.DEFAULT_VIBRATE);
       builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
       
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.notify(notifyID, builder.build());
    }

    /**
     * Type 1: the collapsed view comes from the gcmpush layout, and its app_push_title and
     * app_push_message text views receive title and message; the standard title and text are set
     * on the builder as well.
     */
    void notificationWithColorFont(Context context, int iconId, String title, String message, Class<?> cls) {
       
       int notifyID = (int)System.currentTimeMillis();
       
       Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
       RemoteViews contentView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier(context.getPackageName() + ":layout/gcmpush", null, null));
       
       Intent notifyIntent = new Intent(context, cls);
       notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
       NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
       .setAutoCancel(true)
       .setSmallIcon(iconId)
       .setLargeIcon(largeIcon)
       .setTicker(title)
       .setContentTitle(title)
       .setContentText(message)
       .setContentIntent(pendingIntent)
       .setContent(contentView);
       
       // These text actions are recorded on contentView before build() runs below, which is when
       // the builder packs that view into the notification.
       contentView.setTextViewText(context.getResources().getIdentifier(context.getPackageName() + ":id/app_push_title", null, null), title);
       contentView.setTextViewText(context.getResources().getIdentifier(context.getPackageName() + ":id/app_push_message", null, null), message);
       
       builder.setDefaults(Notification.DEFAULT_VIBRATE);
       builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
       
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.notify(notifyID, builder.build());
    }
    
    /**
     * Type 2: collapsed, it shows title and message; expanded, BigTextStyle shows the full message
     * under title, with the fixed summary text "T3".
     */
    void notificationWithBigText(Context context, int iconId, String title, String message, Class<?> cls) {
       
       int notifyID = (int)System.currentTimeMillis();
       
       Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
       
       Intent notifyIntent = new Intent(context, cls);
       notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
       NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
       .setSmallIcon(iconId)
       .setLargeIcon(largeIcon)
       .setTicker(title)
       .setContentTitle(title)
       .setContentText(message)
       .setAutoCancel(true);
       
       NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
       bigTextStyle.setSummaryText("T3");
       bigTextStyle.setBigContentTitle(title);
       bigTextStyle.bigText(message);
       builder.setStyle(bigTextStyle);
       
       builder.setContentIntent(pendingIntent);
       builder.setDefaults(Notification.DEFAULT_VIBRATE);
       builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
       
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.notify(notifyID, builder.build());
    }

    /**
     * Type 3: unlike the other builders it sets no large icon; expanded, the banner fills the
     * picture area under title.
     */
    void notificationWithBigPicture(Context context, int iconId, String title, String message, Class<?> cls, Bitmap banner) {
       
       int notifyID = (int)System.currentTimeMillis();
       
       
       Intent notifyIntent = new Intent(context, cls);
       notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       
       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
       NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
       .setSmallIcon(iconId)
       .setTicker(title)
       .setContentTitle(title)
       .setContentText(message)
       .setAutoCancel(true);
       
       NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
       bigPictureStyle.setBigContentTitle(title);
       bigPictureStyle.setSummaryText(message); //BigPicture 확장할 때만 보임
       bigPictureStyle.bigPicture(banner);
       builder.setStyle(bigPictureStyle);
       
       builder.setContentIntent(pendingIntent);
       builder.setDefaults(Notification.DEFAULT_VIBRATE);
       builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
       
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.notify(notifyID, builder.build());
    }
    
	
	/**
	 * Schedules one alarm secondFromNow seconds ahead on the elapsed-time clock, which keeps
	 * counting through sleep and ignores wall-clock changes; ELAPSED_REALTIME does not wake the
	 * device, so the broadcast arrives once the device is next awake.
	 */
	public void SetLocalNotification(int secondFromNow, String title, String text)
	{
		final Activity activity = UnityPlayer.currentActivity;
		final Context context = activity.getApplicationContext();
		
		long current = SystemClock.elapsedRealtime();
		// Multiplying by 1000L keeps the product in long: 3600 seconds adds 3,600,000 ms, while an
		// int product would overflow past about 2,147,483 seconds.
		long timeAfterSeconds = current + secondFromNow * 1000L;
		
		// Only title and text travel as extras; LocalNotificationReceiver also reads "id", which
		// is absent here and so reads as 0.
		Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("text", text);
	
		// Request code 0 and the same receiver component make every call resolve to one
		// PendingIntent; FLAG_UPDATE_CURRENT swaps in the new title and text, and set() replaces
		// the earlier alarm, so only the latest schedule remains.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeAfterSeconds, broadcast);		
	}
	
	
	public void CancelLocalNotification()
	{
		final Activity activity = UnityPlayer.currentActivity;
		final Context context = activity.getApplicationContext();
		
		// No extras are needed: PendingIntent matching ignores extras, so this intent with request
		// code 0 finds the one built by SetLocalNotification, and cancel() removes its alarm.
		Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
	
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(broadcast);
	}
	
}
