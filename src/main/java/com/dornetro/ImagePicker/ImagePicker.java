/*
 * Bridges a Unity caller to the Android gallery or camera and reports the chosen image path back
 * as JSON strings. OpenImagePicker stores the target object, callback and picker type in static
 * fields, then starts this activity, whose onCreate launches either a gallery pick or a camera
 * capture into the app's external files directory. onActivityResult resolves the path, finishes
 * the activity and, on a new thread, PickerResult sends mCode 2 with the original path and then
 * mCode 1 with either a downscaled copy or the original. Failures and cancellations send mCode -1
 * with an Error text through the same callback.
 */
package com.dornetro.ImagePicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePicker extends Activity {
    public static final int CAMERA_CODE = 0;
    public static final int ALBUM_CODE = 1;
    public static final String FILE_NAME = "CameraTemp.jpg";
    public static final String FILE_MIN_NAME = "CameraMinTemp.jpg";
    /**
     * Written on the UI thread in onActivityResult and read by the worker thread that it starts.
     */
    public static String AlbumPath;

    public enum Type {
        Camera, Album,
    }
    /**
     * onCreate reads this to choose the intent, so OpenImagePicker must set it before starting the
     * activity, or the last value (initially Camera) is reused.
     */
    public static Type PickerType = Type.Camera;

    /**
     * ObjectName and CallBackName address every UnitySendMessage call, including errors raised in
     * onCreate, and stay null until OpenImagePicker runs.
     */
    public static String ObjectName;

    public static String CallBackName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(PickerType == Type.Album){
            Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
            intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intentFromGallery, ALBUM_CODE);
        }else{
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes here; the worker thread in onActivityResult rebuilds the same
            // path, so both must keep using FILE_NAME in getExternalFilesDir(null).
            File file = new File(this.getExternalFilesDir(null), FILE_NAME);
            // From Android N, handing a file URI to another app throws FileUriExposedException, so
            // a content URI is issued through a FileProvider whose authority must be declared as
            // the package name plus ".fileprovider".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                } catch (Exception e) {
                    // After reporting mCode -1 the code still falls through and starts the
                    // capture, just without an EXTRA_OUTPUT extra.
                    String Result = "{\"mCode\":\"" + "-1" + "\",\"Error\":\"" + e.getMessage() + "\"}";
                    UnitySendMessage(Result);
                }
            }else {
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            startActivityForResult(intentFromCapture, CAMERA_CODE);
        }
    }

    public static void OpenImagePicker(String _ObjectName, String _CallBackName, String type) {
        ObjectName = _ObjectName;
        CallBackName = _CallBackName;
        // Type.valueOf is case-sensitive and throws IllegalArgumentException for anything but
        // "Camera" or "Album"; ObjectName and CallBackName are already set by then.
        PickerType = Type.valueOf(type);
        // The Unity activity is the launching context, so this picker sits on top of the Unity
        // activity in its task.
        Intent intent = new Intent(UnityPlayer.currentActivity, ImagePicker.class);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    //回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either the gallery or the camera ends here with mCode -1.
        if (resultCode == RESULT_CANCELED) {

            String Result = "{\"mCode\":\"" + "-1" + "\",\"Error\":\"" + "操作失败" + "\"}";
            UnitySendMessage(Result);

            finish();
        } else {
            //相册返回参数
            if (requestCode == ALBUM_CODE) {
                if (data == null) {

                    String Result = "{\"mCode\":\"" + "-1" + "\",\"Error\":\"" + "图片获取失败" + "\"}";
                    UnitySendMessage(Result);

                    finish();
                    return;
                }
                Uri uri = data.getData();
                // getImagePath returns null for schemes other than file, content or none, and when
                // the query gives no cursor, no row or no DATA column.
                AlbumPath = getImagePath(uri);
                // The activity is finished first and the decode, scale and send work runs on a
                // separate thread so it does not block the UI thread.
                finish();
                new Thread(new Runnable(){
                    public void run() {
                        PickerResult(AlbumPath);
                    }
                }).start();
            }

            if(requestCode == CAMERA_CODE)
            {
                finish();
                new Thread(new Runnable(){
                    public void run() {
                        String path = getExternalFilesDir(null).toString()+"/"+FILE_NAME;
                        PickerResult(path);
                    }
                }).start();
            }
        }
    }

    /**
     * Always sends two messages in order: mCode 2 with the picked path, then mCode 1 with the
     * final path, which is the FILE_MIN_NAME copy only when ZoomImage wrote one.
     */
    public static void PickerResult(String path) {
        String Result = "{\"mCode\":\"" + "2" + "\",\"Path\":\"" + path + "\"}";
        UnitySendMessage(Result);
        if(ZoomImage(path)){
            String minPath = UnityPlayer.currentActivity.getExternalFilesDir(null).toString()+"/"+FILE_MIN_NAME;
            UnitySendMessage("{\"mCode\":\"" + "1" + "\",\"Path\":\"" + minPath + "\"}");
        }
        else
        {
            UnitySendMessage("{\"mCode\":\"" + "1" + "\",\"Path\":\"" + path + "\"}");
        }
    }

    /**
     * Returns true only when a scaled JPEG was written to FILE_MIN_NAME; it returns false when the
     * file can't be decoded, when neither side exceeds 2048, or when the output file can't be
     * opened.
     */
    public static boolean ZoomImage(String path){
        //path为需要压缩文件的地址
        boolean result = true;
        Bitmap bm = BitmapFactory.decodeFile(path);
        if(bm == null)
        {
            return false;
        }
//获取原始图片的宽、高,并得到压缩的倍数
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        if(bmWidth <= 2048 && bmHeight <= 2048)
        {
            return false;
        }
        // Divides by the larger ratio so the longer side becomes 2048 and the aspect ratio holds:
        // 4096x3072 gives x=2.0, y=1.5, so x stays 2.0 and the result is 2048x1536.
        float x = bmWidth/2048f;
        float y = bmHeight/2048f;
        if (x<y){
            x=y;
        }
//根据压缩倍数得到一个全新的宽高
        double bmNewWidth = (double) bmWidth/x;
        double bmNewHeight = (double) bmHeight/x;
        Bitmap resizeBitmap = ImagePicker.zoomImage(bm, bmNewWidth, bmNewHeight);
//将压缩后的图片按照一定的质量和格式进行输出
        FileOutputStream fOut = null;
        String filepath  = UnityPlayer.currentActivity.getExternalFilesDir(null).toString();
        try {
            File destDir = new File(filepath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            fOut = new FileOutputStream(filepath + "/" + FILE_MIN_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Quality 100 JPEG; each call overwrites the previous FILE_MIN_NAME file.
        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Scales a bitmap to the given size by turning it into per-axis factors: 4096 wide to 2048
     * gives scaleWidth 0.5. The true flag in createBitmap enables filtering.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // 获取图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The matrix is applied to the whole source rectangle, so the new bitmap is the source
        // size times the two scale factors.
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
    }

    /**
     * Turns a gallery URI into a file path. A file scheme or no scheme uses the URI path, and a
     * content scheme reads the DATA column of the first row, if there is one.
     */
    private String getImagePath(Uri uri) {
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                path = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme))
            {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(uri, proj, null,
                        null, null);
                if (cursor != null) {
                    int nPhotoColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (nPhotoColumn >= 0 && cursor.moveToFirst())
                        path = cursor.getString(nPhotoColumn);
                    cursor.close();
                }
            }
            else
                path = null;
        }
        return path;
    }

    //保存图片至手机内存
    public void SaveBitmap(Bitmap bitmap) throws IOException {
        // Writes FILE_NAME to the root of external storage and overwrites any earlier file. Only a
        // failure to open the file is rethrown; flush and close errors are just printed.
        FileOutputStream fOut = null;
        String path = Environment.getExternalStorageDirectory()
                .toString();
        try {
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            fOut = new FileOutputStream(path + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    // 保存图片到图库
    public static boolean SaveImageGallery(String _path,String picName,String AlbumName) {
        // Writes the decoded image to DCIM/AlbumName/picName.jpg, creating the folder if needed.
        // It then inserts the bitmap through MediaStore, with the file path as the title, and
        // broadcasts a media scan for the file. It returns false only when the write step throws.
        Bitmap bmp = BitmapFactory.decodeFile(_path);
        FileOutputStream outStream = null;
        String path = Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_DCIM+File.separator+AlbumName+File.separator ;
        String fileName = null;

        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File file = null;
        try {
            file = new File(path, picName+".jpg");
            fileName = file.toString();
            outStream = new FileOutputStream(fileName);
            if (outStream != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (outStream != null) outStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), bmp, fileName, null);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        UnityPlayer.currentActivity.sendBroadcast(intent);

        return true;
    }

    /**
     * Called from both the UI thread and the worker threads; it uses whatever ObjectName and
     * CallBackName were set by the latest OpenImagePicker.
     */
    public static void UnitySendMessage(String Message) {
        UnityPlayer.UnitySendMessage(ObjectName, CallBackName, Message);
    }
}
