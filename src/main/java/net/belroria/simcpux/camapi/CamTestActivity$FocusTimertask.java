/*
 * Timer task that posts an autofocus message to the activity's scan handler when one exists, then
 * cancels the activity's current focus task.
 */
package net.belroria.simcpux.camapi;

import android.util.Log;

import java.util.TimerTask;

class CamTestActivity$FocusTimertask extends TimerTask {
	final CamTestActivity activity;

	CamTestActivity$FocusTimertask(CamTestActivity act){
		activity = act;
	}
	@Override
	public void run() {
		Log.e(CamTestActivity.TAG,"timer out for autofocus:flag");
		if(activity.handler != null){
			 activity.handler.sendEmptyMessageDelayed(R.id.autofocus, 0L);	
		}
		activity.focusTask.cancel();
	}

}
