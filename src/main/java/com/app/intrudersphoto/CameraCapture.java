package com.app.intrudersphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CameraCapture {
    Camera camera;
    private Context context;
    private WindowManager windowManager;
    private SurfaceView previewSurface;

    public CameraCapture(Context context) {
        this.context = context;
    }

    private void savePhoto(byte[] data, String fileName) {
        File saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + ".Applock");
        if (!saveDirectory.exists())
            saveDirectory.mkdirs();
        fileName = fileName + "_" + new Date().getTime() + ".png";
        File pictureFile = new File(saveDirectory.getAbsolutePath() + File.separator + fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            Bitmap bitPicFinal = processPicture(data);
            bitPicFinal.compress(Bitmap.CompressFormat.PNG, 100, fos);
            AppUtils.savePreference(context, PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringOne);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap processPicture(byte[] data) {

        Matrix matrix = new Matrix();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(AppUtils.getFrontCameraId(), info);
        Bitmap bitPic1 = BitmapFactory.decodeByteArray(data, 0, data.length);

        int width = bitPic1.getWidth();
        int height = bitPic1.getHeight();

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix matrixMirrorY = new Matrix();
            float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
            matrixMirrorY.setValues(mirrorY);
            matrix.postConcat(matrixMirrorY);

        }

        matrix.postRotate(90);
        ErrorLogger.logError("width", "width " + width);
        ErrorLogger.logError("height", "height " + height);

        Bitmap bitPicFinal = Bitmap.createBitmap(bitPic1, 0, 0, width, height, matrix, true);

        ErrorLogger.logError("bitPicFinal", "width " + bitPicFinal.getWidth());
        ErrorLogger.logError("bitPicFinal", "height " + bitPicFinal.getHeight());
        ErrorLogger.logError("PreferenceField.Width", "" + AppUtils.getIntPref(context, PreferenceKeys.widthKey, 720));
        ErrorLogger.logError("PreferenceField.Height", "" + AppUtils.getIntPref(context, PreferenceKeys.heightKey, 1280));

        bitPic1.recycle();
        return Bitmap.createScaledBitmap(bitPicFinal, AppUtils.getIntPref(context, PreferenceKeys.widthKey, 720), AppUtils.getIntPref(context, PreferenceKeys.heightKey, 1280), false);
    }


    public void startCapture(final String fileNamePrefix) {
        if (AppUtils.hasFrontCamera(context)) {
            previewSurface = new SurfaceView(context);
            SurfaceHolder surfaceHolder = previewSurface.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    ErrorLogger.logError("surfaceChanged", "surfaceChanged");
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    ErrorLogger.logError("surfaceCreated", "surfaceCreated");
                    try {

                        camera = Camera.open(AppUtils.getFrontCameraId());
                        try {

                            Camera.Parameters parameters = camera.getParameters();

                            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                            Camera.Size mSize = sizes.get(0);

                            for (int i = 1; i < sizes.size(); i++) {
                                mSize = (sizes.get(i).width * sizes.get(i).height > mSize.width * mSize.height) ? sizes.get(i) : mSize;
                            }
                            for (Integer f : parameters.getSupportedPreviewFormats()) {

                                if (f == ImageFormat.YV12) {  // YV12, used when the camera supports it
                                    parameters.setPreviewFormat(f);
                                }
                            }

                            parameters.setPreviewSize(mSize.width, mSize.height);
                            parameters.setPictureSize(mSize.width, mSize.height);

                            camera.setParameters(parameters);
                            camera.setDisplayOrientation(90);
                            camera.setPreviewDisplay(holder);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        camera.startPreview();
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //Take the photo after 1 second
                                camera.takePicture(null, null, new Camera.PictureCallback() {
                                    @Override
                                    public void onPictureTaken(byte[] data, Camera camera) {
                                        try {
                                            ErrorLogger.logError("Default_Wrong_Attempt", "onPictureTaken " + fileNamePrefix);
                                            new PhotoSaveTask(data, fileNamePrefix).execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }, 1000);
                    } catch (Exception e) {
                        if (camera != null) {
                            camera.stopPreview();
                            camera.release();
                        }
                        AppUtils.showToast(context, "Please grant permission for camera in application list");
                        windowManager.removeView(previewSurface);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    ErrorLogger.logError("surfaceDestroyed", "surfaceDestroyed");
                }

            });
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, 0);
            windowManager.addView(previewSurface, layoutParams);

        }
    }

    private class PhotoSaveTask extends AsyncTask<String, Void, String> {
        byte[] photoData;
        private String fileNamePrefix;

        public PhotoSaveTask(byte[] photoData, String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            this.photoData = photoData;
        }

        @Override
        protected String doInBackground(String... strings) {
            savePhoto(photoData, fileNamePrefix);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            camera.stopPreview();
            camera.release();
            windowManager.removeView(previewSurface);
        }
    }
}
