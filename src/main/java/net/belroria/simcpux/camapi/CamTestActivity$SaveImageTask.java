/*
 * Background task that decodes JPEG bytes into a bitmap and turns it 90 degrees. It writes the
 * result as a JPEG at quality 80 into a fixed folder under external storage, named by the current
 * time in milliseconds. It then asks the activity to have the media scanner index the file. Write
 * errors are only printed, and the task always returns null.
 */
package net.belroria.simcpux.camapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CamTestActivity$SaveImageTask extends AsyncTask<byte[], Void, Void> {
	final CamTestActivity activity;

	private CamTestActivity$SaveImageTask(CamTestActivity act) {
		this.activity = act;
	}

	@Override
	protected Void doInBackground(byte[]... jpeg) {
		Bitmap bitmap;
		try {

			// Only the first array passed to execute is read.
			bitmap = BitmapFactory.decodeByteArray(jpeg[0], 0,
					jpeg[0].length);
			bitmap = CamTestActivity.rotateBitmapBydegree(bitmap, 90);

			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/violink");
			dir.mkdirs();
			String fileName = String.format("%d.jpg",
					System.currentTimeMillis());
			File outFile = new File(dir, fileName);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(outFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				fos.flush();
				fos.close();
				Log.d(CamTestActivity.TAG, "onPictureTaken - wrote bytes: "
						+ jpeg.length + " to " + outFile.getAbsolutePath());

				activity.scanFile(outFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
		}

		return null;
	}

}
