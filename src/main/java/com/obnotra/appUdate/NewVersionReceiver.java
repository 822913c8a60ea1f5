/*
 * Turns a HAS_NEW_VERSION broadcast that carries a serialized JClientVersiontbl under "version"
 * into a status-bar notification. Tapping the notification opens MainActivity with the same
 * version extra. Any other action, or a missing extra, is ignored.
 */
package com.obnotra.appUdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.yzh.fop.MainActivity;
import com.yzh.fop.R;

import java.util.Random;

public final class NewVersionReceiver extends BroadcastReceiver {  
  
    private static final Random random = new Random(System.currentTimeMillis());  
      
    private NotificationManager mNotificationManager;    
  
    @Override  
    public void onReceive(Context context, Intent intent) { 
    	JClientVersiontbl version=null;
    	if(intent.getSerializableExtra("version")!=null){
    		version=(JClientVersiontbl)intent.getSerializableExtra("version");
    	}
        // Both the action and a non-null version are required; otherwise the receiver does
        // nothing.
        if (UpdateUtile.ACTION_HAS_NEW_VERSION.equals(intent.getAction())&& version!=null) {  
        	String notificationTitle="发现新版本";
        	String notificationMessage="版本号:"+version.getVersion();
        	
            Intent targetIntent = new Intent(context, MainActivity.class);
            Bundle bundle =new Bundle();
			bundle.putSerializable("version", version);
			targetIntent.putExtras(bundle);
            
            // NO_HISTORY keeps the opened activity off the back stack. SINGLE_TOP with CLEAR_TOP
            // reuses an existing MainActivity instead of stacking a new one.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
            // Request code 0 with FLAG_UPDATE_CURRENT means a later broadcast replaces the extras
            // of the existing PendingIntent, so a tap opens the newest version.
            PendingIntent contentItent = PendingIntent.getActivity(context, 0, targetIntent,  
                            PendingIntent.FLAG_UPDATE_CURRENT); 
            // 设置为关联 PendingIntent 并设置各种属性  
            Notification.Builder notificationBuilder = new Notification.Builder(context) 
            .setAutoCancel(true)  
            .setContentTitle(notificationTitle)  
            .setContentText(notificationMessage) 
            .setContentIntent(contentItent)  
            .setSmallIcon(R.drawable.icon)  
            .setWhen(System.currentTimeMillis())  
            .setOngoing(true);  
            Notification notify = notificationBuilder.getNotification();  
  
            notify.defaults |= Notification.DEFAULT_LIGHTS;  
            // Plain assignment replaces the flags the builder set, including the ongoing flag from
            // setOngoing(true), so only auto-cancel and then show-lights remain.
            notify.flags = Notification.FLAG_AUTO_CANCEL;  
            // LED闪烁  
            notify.ledARGB = Color.GREEN;  
            // The LED is lit 300 ms and off 1000 ms in each cycle.
            notify.ledOnMS = 300;  
            notify.ledOffMS = 1000;  
            notify.flags |= Notification.FLAG_SHOW_LIGHTS;  
            // 发起
            mNotificationManager.notify(1, notify); 
        }  
    }  
  
}
