/*
 * Camera screen that opens the first back-facing camera in onResume and releases it in onPause.
 * The static camera type picks the mode. With type 0, a tap on the preview takes a photo once
 * autofocus succeeds; a background task rotates it and the result panel shows it. With any other
 * type and an open camera, scanning is handed to CamActivityHandler, started by a focus timer.
 * Bitmaps reach native code and come back from it row by row, and the return value of the native
 * call decides whether the screen finishes.
 */
package net.belroria.simcpux.camapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.ResultMetadataType;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;
import java.util.Timer;

public class CamTestActivity extends Activity {	Preview preview;
Camera camera = null;
Activity activity;
Context context;
private MultiFormatReader decoder;
private Timer timer;
private ViewfinderView viewfinder;
static final String TAG = "CamTestActivity";
/**
 * Scan handler, created in onResume only for a nonzero camera type with an open camera; onPause
 * quits it and sets it to null.
 */
CamActivityHandler handler;
/**
 * Torch toggle, 0 for off and 1 for on; being static, it is shared by every instance in the
 * process.
 */
static int flashState;
/**
 * Set from outside through setcamtype. 0 selects photo mode and any other value selects scan mode;
 * onResume and onPause each read it again.
 */
static int cameraType;
/**
 * Last captured and rotated photo. The snap task writes it on a background thread, and the save
 * task and click handlers read it. It is null until the first capture.
 */
Bitmap bitmap;
RelativeLayout resultLayout;
ImageView imageView;
/**
 * Set in onCreate; the background tasks reach uiHandler through it.
 */
public static CamTestActivity instance = null;
static final Set<ResultMetadataType> metadataTypes =
        EnumSet.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE,
            ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);
CamTestActivity$FocusTimertask focusTask;
/**
 * The click handlers finish the activity when this returns nonzero and keep shooting when it
 * returns 0.
 */
public static native int acamapicallback(int action);
public static native int acamapidatachange(String packinfo);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "on create");
		instance = this;
    	context = this;
    	activity = this;
		// The reader is built lazily in onResume for type 0 and dropped again in onPause.
		decoder = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camtest);
        preview = new Preview(this,findViewById(R.id.surface_view));
        // Set the layout
        preview.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        ((FrameLayout) findViewById(R.id.layoutfocus)).addView(preview);
        preview.setKeepScreenOn(true);
        preview.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
            	try{
		            // The callback takes a picture only when focus succeeded and the type is 0, so
		            // in scan mode a tap only focuses. With no camera this throws, and the catch
		            // absorbs it.
		            camera.autoFocus(new CamTestActivity$AutoFocusCallbackimpl(CamTestActivity.this));
            	}catch(Exception e){
            		// A failing autoFocus call is treated as a stuck focus and cancelled;
            		// there is nothing to cancel when the camera could not be opened.
            		if(camera != null) camera.cancelAutoFocus();
            	}
            }
        });

        resultLayout = findViewById(R.id.resultlayout);
        resultLayout.setVisibility(View.GONE);
        imageView = findViewById(R.id.rstimage);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG,"snap image clicked");
                // Pushes the photo to native code and runs native action 1. It then reads the
                // native pixels back into a new bitmap and shows it. finish only schedules the
                // close, so the readback still runs when ret is nonzero.
                pushBitmapToNative(bitmap);
            	int ret = acamapicallback(1);
            	if(ret != 0){
            		Log.d(TAG,"will finish ");
            		finish();
            	}else{
            		Log.d(TAG,"will continue shot pitucure ");
            	}
            	Bitmap b = pullBitmapFromNative(bitmap);
            	Log.d(TAG,"get result bitmap:"+b.getWidth());
            	imageView.setImageBitmap(b);
            }
        });
        ImageButton savebtn = findViewById(R.id.savebutton);
        savebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The save runs on a worker thread; the task posts the saved path back to
            	// uiHandler for a toast.
            	new CamTestActivity$saveImageTask(CamTestActivity.this).execute();
            }});
        ImageButton closebtn = findViewById(R.id.closebutton);
        closebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG,"will close this camscan");
            	 finish();
            }
        });
        ImageButton resultback = findViewById(R.id.result_cancel);
        resultback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Hides the result panel; the bitmap stays in memory for a later save or send.
            	resultLayout.setVisibility(View.GONE);
            }
        });
        ImageButton sendbtn = findViewById(R.id.camautobutton);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Same push as the image tap, but with action 2 and no readback.
            	pushBitmapToNative(bitmap);
            	int ret = acamapicallback(2);
            	if(ret != 0){
            		Log.d(TAG,"will finish ");
            		finish();
            	}else{
            		Log.d(TAG,"will continue shot pitucure ");
            	}
            }
        });
        ImageButton flashbtn = findViewById(R.id.flashbutton);
        flashbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG,"will flash light");
            	// With no open camera, the tap is ignored and flashState is left as it was.
            	if(camera == null) return;
                Camera.Parameters para = camera.getParameters();
                // Example: from 0, a tap stores 1 and sets TORCH; the next tap sets OFF and stores
                // 0.
                if(flashState == 0){
                	flashState = 1;
                	para.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }else {
                	para.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                	flashState = 0;
                }
                camera.setParameters(para);
                }
        });
    }
    /**
     * Empty shutter and raw callbacks. takePicture receives them together with jpegCallback, and
     * only the JPEG one does any work.
     */
    ShutterCallback shutterCallback = new ShutterCallback() { 
    public void onShutter() {
      };
    };
    PictureCallback pictureCallback = new PictureCallback() {	
		public void onPictureTaken(byte[] data, Camera camera) {
			
		}};

		PictureCallback jpegCallback = new PictureCallback() {	
			public void onPictureTaken(byte[] data, Camera camera) {
                // Decoding runs off the UI thread. The preview is restarted at once because taking
                // a picture leaves it stopped.
                new CamTestActivity$snapImageTask(CamTestActivity.this).execute(data);
                restartPreview();
				Log.d(TAG,"onPictureTaken - jpeg");
			}};
    		/**
    		 * Bound to the thread that constructs the activity, so the background tasks post here
    		 * to touch views.
    		 */
    		Handler uiHandler =new Handler(){
                public void handleMessage(android.os.Message message) {
                	String path;
                    switch(message.what){
                    case 0x1199:///设置显示最后一个拍摄的照片
                    	imageView.setImageBitmap(bitmap);
                    	resultLayout.setVisibility(View.VISIBLE);
                    	
                		break;

                    case 0x2299:// show the path of the saved image
                        path = (String) message.obj;
                    	Toast.makeText(context, path, Toast.LENGTH_LONG).show();
                    	break;
                    default:
                    break;
                    }
                    super.handleMessage(message);
                }  
            };

    // Asks the media scanner to index the saved image
    final void scanFile(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        sendBroadcast(intent);
    }

    final void restartPreview() {
        // Needs an open camera; called after takePicture to resume the live preview.
        camera.startPreview();
        preview.setCamera(camera);
    }

    public static native int nativeInitBitmap(int width, int height);
    
    public static native void nativeSetBitmapRow(int row, int []pixels);

   /**
    * Sizes the native buffer first, then copies one row at a time through a single array of width
    * ints that every row reuses. Example: a 480x640 bitmap makes 640 calls of 480 ints each.
    */
   static void pushBitmapToNative(Bitmap bm){
    		int width = bm.getWidth();
    		int height = bm.getHeight();
    		nativeInitBitmap(width, height);
    		int []pix = new int[width];
    		
    		for(int y=0;y<height;y++) {
	    		bm.getPixels(pix, 0, width, 0, y, width, 1);
	    		nativeSetBitmapRow(y,pix);
    		}
    	}
   public static native void nativeGetBitmapRow(int row, int []pixels);

/**
 * Only the size and config of bm are used, not its pixels. Each native row fills the reused array,
 * which is then copied into row y of the new bitmap.
 */
static Bitmap pullBitmapFromNative(Bitmap bm){
	int width = bm.getWidth();
	int height = bm.getHeight();
	Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
	int []pix = new int[width];
	for(int y=0;y<height;y++) {
		nativeGetBitmapRow(y,pix);
		bitmap.setPixels(pix, 0, width, 0, y, width, 1);
	}
	return bitmap;
}
   public static void setcamtype(int type){
	 Log.d(TAG,"camtype set to="+type);
	 cameraType = type;
   }
    /**
     * Returns a new bitmap with filtering on. For 90 degrees, width and height swap, so 640x480
     * comes back as 480x640.
     */
    public static Bitmap rotateBitmapBydegree(Bitmap bm,int degree){
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
	
			    /**
			     * Checks camera ids in order and returns the first back-facing one. It returns -1
			     * when none is back-facing, for example on a device with only a front camera.
			     */
			    private int findCameraIndex() {
			        int cameraCount = Camera.getNumberOfCameras();
			        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
			            Camera.getCameraInfo(camIdx, cameraInfo);
			            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			                Log.d(TAG,"Camera found of idx:"+camIdx);
			                return camIdx;
						}
					}
			        
					return -1;
				}
			    
			    @Override
			    protected void onResume(){			    	
					super.onResume();
			    	Log.d(TAG,"on resume");
			    	// With no cameras at all, nothing below runs, including the viewfinder lookup.
			    	if (Camera.getNumberOfCameras() > 0) {
			    		int cid;
			    		try{			    		
			    			cid = findCameraIndex();
			    			if(cid < 0){
			    				Log.e(TAG,"can not get camera idx");
			    				return;
			    			}
			    			// Releases a camera still held from an earlier resume before opening
			    			// again.
			    			if(camera != null){
			    				camera.release();
			    				camera = null;
			    			}
			    			camera = Camera.open(cid);
			    			preview.setCamera(camera);
			                camera.startPreview();	                	                
			            }catch(RuntimeException e){
			            	Toast.makeText(context,  getString (R.string.can_not_act_camera), Toast.LENGTH_LONG).show();					
			            }
			            // Runs even if opening the camera failed, so camera may be null here; scanning
			            // then starts no handler or timer.
			            viewfinder = findViewById(R.id.viewfinder_view);
			    		// Photo mode only prepares the reader and hides the viewfinder overlay; it
			    		// starts no handler and no timer.
			    		if(cameraType == 0){
			    			if(decoder == null){
			    				decoder = new MultiFormatReader();
				    	    	decoder.setHints(null);
			    			}

	                		Toast.makeText(context,  getString (R.string.camera_hard_info), Toast.LENGTH_LONG).show();
	                		viewfinder.setVisibility(View.GONE);
			    		}else if(camera != null){
			    			viewfinder.drawViewfinder();
			    			// Handler, timer and focus task are created together, and only when
			    			// onPause has cleared the handler.
			    			if(handler == null){
			    	            handler = new CamActivityHandler(this, preview,camera);		    	    		
			    	            timer = new Timer();
			    	            focusTask = new CamTestActivity$FocusTimertask(this);
			    			}
			    			// First run after 3 s. The task cancels the focus task on that run,
			    			// and the handler's autofocus manager does the later focusing.
			    			timer.schedule(focusTask, 3000, 3000);
			    		}
					}
			    }		
			    @Override
				protected void onPause() {
			    	Log.d(TAG,"on pause");
			    	if(cameraType == 0){
			    	
			    		decoder =null;
			    	}else{
			    		// quit stops autofocus and the decode thread before the camera is released
			    		// below.
			    		if (handler != null) {
			    			handler.quit();
			    			handler = null;
			    		}
			    		if (timer != null) {
			    			timer.cancel();
			    			timer = null;
			    		}
			    	}
					// Preview is stopped and detached from the view before release, since a
					// released camera must not be used again.
					if (camera != null) {
						camera.stopPreview();
						preview.setCamera(null);
						camera.release();
						camera = null;
					}
					super.onPause();
				}
			    
				/**
				 * Null in photo mode and while paused.
				 */
				public Handler getHandler() {
					return handler;
				}
}
