/*
 * Receives the alarm broadcast scheduled by GCMNotification and posts a notification built from
 * its title, text and id extras, with a bundled whistle sound. It then shows a custom toast
 * carrying the text. onReceive stores the context and extras in fields so that a runnable posted
 * to the main looper can build the toast after onReceive returns. makeImageToast is a standalone
 * helper that adds an icon beside the text of a standard toast, and delete clears every
 * notification the app has posted, using the current Unity activity.
 */
package com.ralvitec.FCMasiasoft.GCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitec.FCMasiasoft.R;
import com.ralvitec.FCMasiasoft.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

public final class LocalNotificationReceiver extends BroadcastReceiver {

	private final int NOTIFICATION_ID = 114;
	/**
	 * _ctx and _bundle are read later by the toast runnable, so each broadcast overwrites what the
	 * previous one left.
	 */
	Context _ctx;
	Bundle _bundle;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		_ctx = ctx;
		// getIdentifier returns 0 when app_icon2 is not found as a drawable in that package.
		int iconId 		= ctx.getResources().getIdentifier("app_icon2", "drawable", "com.ralvitec.FCMasiasoft");		
		Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), iconId);

		// An android.resource URI of the form package/raw/name plays the bundled
		// effect_whistle_twice sound instead of the system default.
		Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/effect_whistle_twice");
		
		Intent notifyIntent = new Intent(ctx, UnityPlayerNativeActivity.class);
		// A receiver's context is not an activity, so the tap intent asks for a new task.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_bundle = intent.getExtras();
		
		// The "id" extra is both the request code and the notification id, so alarms with
		// different ids get separate tap intents and separate notifications; a missing id reads as
		// 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, _bundle.getInt("id"), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(ctx.getResources().getIdentifier("app_icon2", "drawable", "com.ralvitec.FCMasiasoft"))
				.setLargeIcon(largeIcon)
				.setTicker(_bundle.getString("title"))
				.setContentTitle(_bundle.getString("title"))
				.setContentText(_bundle.getString("text"))
				.setAutoCancel(true);
				
		builder.setContentIntent(pendingIntent);
		// Only vibration comes from the defaults, which leaves the custom sound below in effect.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		
		builder.setSound(soundUri);
		
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(_bundle.getInt("id"), builder.build());
		
		
		// Posting to the main looper defers the toast until onReceive has returned and runs it on
		// the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

		public void run() {
		
			// Any failure while inflating or showing the toast is logged and swallowed; the
			// notification above has already been posted by then.
			try{
		
				 LayoutInflater inflater = LayoutInflater.from(_ctx);
				 Log.d("TAG","toast SUCCESS---------------1"+inflater);
		            View layout = inflater.inflate(R.layout.push, null);
		            Log.d("TAG","toast SUCCESS---------------2");
		
		            // push 레이아웃에서 정의한 layout의 ID
		            View toastView = layout.findViewById(R.id.customizedToast);
		            Log.d("TAG","toast SUCCESS---------------3");
		
		            // push 레이아웃에서 정의한 text의 ID
		            TextView text = (TextView) layout.findViewById(R.id.tVToast);
		            text.setText(_bundle.getString("text"));
		            
		            // 아래는 토스트의 기본적인 속성.
		            Toast toast = new Toast(_ctx);
		            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		            toast.setDuration(Toast.LENGTH_SHORT);
		            // The toast's content is the customizedToast view from the inflated layout.
		            toast.setView(toastView);
		            toast.show();
		            Log.d("TAG","toast SUCCESS---------------");
			}catch(Exception e){
				Log.d("TAG","toast FAIL---------------"+e);
			}	
	       
		}
		});	
		
	}
	
	
	 /**
	  * Builds a standard toast, and when its view is a LinearLayout holding exactly one TextView,
	  * inserts the resId image before the text and lays the row out horizontally; otherwise the
	  * plain toast is returned unchanged. The caller still has to call show().
	  */
	 public static Toast makeImageToast(Context context, int resId, CharSequence text, int duration) {
		// 가장 기본적으로 줄 수 있는 메시지를 만든다
		Toast toast = Toast.makeText(context, text, duration);
		View v = toast.getView();
		LinearLayout toastLayout = null;
		TextView toastTextView = null;
		if (v instanceof LinearLayout) {
			toastLayout = (LinearLayout) v;
			if (toastLayout.getChildCount() == 1) {
				View child = toastLayout.getChildAt(0);
				if (child instanceof TextView) {
					toastTextView = (TextView) child;
				}
			}
		}
		if (toastLayout != null && toastTextView != null) {
			ViewGroup.LayoutParams params = toastTextView.getLayoutParams();
			((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
			float scale = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds dp to pixels: at density 2.0 the icon is
			// 50*2+0.5 = 100.5, so 100 px square with a 60 px right margin; at 1.5 it is 75 px
			// with a 45 px margin.
			int size = (int) (50 * scale + 0.5f);
			int margin = (int) (30 * scale + 0.5f);
			LinearLayout.LayoutParams iconparams = new LinearLayout.LayoutParams(
					size, size);
			iconparams.setMargins(0, 0, margin, 0);
			iconparams.gravity = Gravity.CENTER_VERTICAL;
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(resId);
			imageView.setLayoutParams(iconparams);
			toastLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Index 0 puts the icon to the left of the text in the horizontal row.
			toastLayout.addView(imageView, 0);
		}
		return toast;
	}
	 
	 /**
	  * Needs UnityPlayer.currentActivity to be set; cancelAll removes the app's posted
	  * notifications, including those from GCMNotification, but not alarms that are still
	  * scheduled.
	  */
	 public void delete(){
		 final Activity activity = UnityPlayer.currentActivity;
		 NotificationManager mNotificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		 mNotificationManager.cancelAll();
		 
	 } 
	
}
