/*
 * Reacts to the end of an autofocus run. When focus succeeded and the static camera type is 0, it
 * takes a picture through the activity's three callbacks; otherwise it only logs.
 */
package net.belroria.simcpux.camapi;

import android.hardware.Camera;
import android.util.Log;

public class CamTestActivity$AutoFocusCallbackimpl implements Camera.AutoFocusCallback {
	final CamTestActivity activity;
	
	public CamTestActivity$AutoFocusCallbackimpl(CamTestActivity act) {
		this.activity = act;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(success){
    		Log.d(CamTestActivity.TAG,"autofocus done");
    		if(CamTestActivity.cameraType == 0){
         		camera.takePicture(activity.shutterCallback, activity.pictureCallback, activity.jpegCallback);    			
    		}	else{
    			Log.d(CamTestActivity.TAG,"will call back");
    		}

    	}
	}

	

}
