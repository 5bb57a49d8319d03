/*
 * Background task that saves the activity's current bitmap field as a JPEG at quality 80 to a file
 * under external storage named by the current time in milliseconds. It then asks the media scanner
 * to index the file and posts the file's path to the activity's UI handler, which shows it in a
 * toast.
 */
package net.belroria.simcpux.camapi;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CamTestActivity$saveImageTask extends AsyncTask<Void, Void, Void>{
	final CamTestActivity activity;

	CamTestActivity$saveImageTask(CamTestActivity act) {
		this.activity = act;
	}


	@Override
	protected Void doInBackground(Void... params) {
		// The result of mkdirs is ignored, so a folder that cannot be created shows up as a
		// FileNotFoundException when the stream is opened below.
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/violink");
		dir.mkdirs();
		String fileName = String.format("%d.jpg",
				System.currentTimeMillis());
		File outFile = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			 BufferedOutputStream bos = new BufferedOutputStream(fos); 
			 	activity.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos); 
			Log.d(CamTestActivity.TAG, "onPictureTaken - wrote bytes: " + outFile.length()
					+ " to " + outFile.getAbsolutePath());

			bos.flush();
			fos.close();
			activity.scanFile(outFile);
	        android.os.Message msg = new android.os.Message();// 创建Message对象
	        // This code must match the uiHandler case that reads msg.obj as the path string.
	        msg.what = 0x2299;
	        msg.obj = outFile.getAbsolutePath();
	        CamTestActivity.instance.uiHandler.sendMessage(msg);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return null;
    }

}
