/*
 * Background task that decodes captured JPEG bytes, turns the bitmap 90 degrees and stores it in
 * the activity's bitmap field. It then posts a message whose code makes the UI handler show that
 * bitmap in the result panel.
 */
package net.belroria.simcpux.camapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

class CamTestActivity$snapImageTask extends AsyncTask<byte[], Void, Void> {
	final CamTestActivity activity;

	CamTestActivity$snapImageTask(CamTestActivity act) {
		this.activity = act;
	}

	@Override
	protected Void doInBackground(byte[]... jpeg) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg[0], 0,
				jpeg[0].length);
		activity.bitmap = CamTestActivity.rotateBitmapBydegree(bitmap, 90);
		android.os.Message msg = new android.os.Message();// 创建Message对象
        msg.what = 0x1199;
        CamTestActivity.instance.uiHandler.sendMessage(msg);
        return null;
	};
}
