package com.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnotix.applock.LockActivity;

public class LaunchAppDial extends  BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent2 = new Intent(context,LockActivity.class);
		intent2.putExtra("pkg",context.getPackageName());
		// NEW_TASK is needed from a receiver, and CLEAR_TASK drops whatever that task already
		// held.
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent2);
	}
}
