package com.dornetro.ImagePicker;

import static com.dornetro.UnityMessages.all;
import static com.dornetro.UnityMessages.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of its first use; each test has a new files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        ShadowLog.clear();
    }

    /** Opens the picker as Unity does and returns the activity Android starts for it. */
    private ImagePicker open(String type) {
        ImagePicker.OpenImagePicker("Photo", "OnPicked", type);
        Intent started = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(ImagePicker.class, started).setup().get();
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Plays the camera: writes a photo to the URI it is handed and returns RESULT_OK. */
    private String takePhoto(int width, int height) throws Exception {
        ImagePicker picker = open("Camera");
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        writeJpeg(picker.getContentResolver().openOutputStream(output), width, height);
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        await("\"mCode\":\"1\"");
        return new File(unity.getExternalFilesDir(null), ImagePicker.FILE_NAME).toString();
    }

    @Test
    public void cameraPhotoIsScaledToLongerSide2048() throws Exception {
        String photo = takePhoto(4096, 1024);
        String min = new File(unity.getExternalFilesDir(null), ImagePicker.FILE_MIN_NAME).toString();
        assertEquals("[Photo.OnPicked {\"mCode\":\"2\",\"Path\":\"" + photo + "\"}, "
                + "Photo.OnPicked {\"mCode\":\"1\",\"Path\":\"" + min + "\"}]", all().toString());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(min, size);
        assertEquals(2048, size.outWidth);
        assertEquals(512, size.outHeight);
    }

    @Test
    public void photoWithin2048IsNotScaled() throws Exception {
        String photo = takePhoto(1024, 2048);
        assertEquals("Photo.OnPicked {\"mCode\":\"1\",\"Path\":\"" + photo + "\"}", all().get(1));
    }

    /** Plays the gallery: it returns the given URI for the ACTION_PICK request. */
    private void pick(Uri picked) throws Exception {
        ImagePicker picker = open("Album");
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await("\"mCode\":\"1\"");
    }

    /** The media provider's part: answers the DATA column of one image. */
    public static class MediaProvider extends ContentProvider {
        static String data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (data != null) {
                cursor.addRow(new Object[] {data});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryContentUriGivesItsDataPath() throws Exception {
        File image = new File(unity.getExternalFilesDir(null), "gallery.jpg");
        writeJpeg(new FileOutputStream(image), 600, 400);
        MediaProvider.data = image.toString();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        pick(Uri.parse("content://media/external/images/media/7"));
        assertEquals("[Photo.OnPicked {\"mCode\":\"2\",\"Path\":\"" + image + "\"}, "
                + "Photo.OnPicked {\"mCode\":\"1\",\"Path\":\"" + image + "\"}]", all().toString());

        // The provider has no such image: no path.
        MediaProvider.data = null;
        ShadowLog.clear();
        pick(Uri.parse("content://media/external/images/media/8"));
        assertEquals("[Photo.OnPicked {\"mCode\":\"2\",\"Path\":\"null\"}, "
                + "Photo.OnPicked {\"mCode\":\"1\",\"Path\":\"null\"}]", all().toString());
    }

    @Test
    public void galleryFileUriGivesItsPath() throws Exception {
        pick(Uri.parse("file:///sdcard/DCIM/a.jpg"));
        assertEquals("Photo.OnPicked {\"mCode\":\"2\",\"Path\":\"/sdcard/DCIM/a.jpg\"}", all().get(0));
    }

    @Test
    public void backingOutOrNoDataIsAnError() throws Exception {
        ImagePicker camera = open("Camera");
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        ImagePicker album = open("Album");
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals("[Photo.OnPicked {\"mCode\":\"-1\",\"Error\":\"操作失败\"}, "
                + "Photo.OnPicked {\"mCode\":\"-1\",\"Error\":\"图片获取失败\"}]", all().toString());
        assertTrue(camera.isFinishing() && album.isFinishing());
    }

    @Test
    public void saveImageGalleryWritesDcimAlbumAndTellsMediaStore() throws Exception {
        File image = new File(unity.getExternalFilesDir(null), "label.jpg");
        writeJpeg(new FileOutputStream(image), 300, 200);
        assertTrue(ImagePicker.SaveImageGallery(image.toString(), "label", "Lamps"));
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Lamps/label.jpg");
        assertEquals(300, BitmapFactory.decodeFile(saved.toString()).getWidth());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(unity.getContentResolver()).getInsertStatements().get(0).getUri());
        Intent scan = shadowOf(unity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // A folder holds the name: the file cannot be written.
        assertTrue(new File(saved.getParentFile(), "taken.jpg").mkdir());
        assertFalse(ImagePicker.SaveImageGallery(image.toString(), "taken", "Lamps"));
    }

    @Test
    public void saveBitmapWritesCameraTempToExternalStorage() throws Exception {
        open("Camera").SaveBitmap(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
        File saved = new File(Environment.getExternalStorageDirectory(), ImagePicker.FILE_NAME);
        assertEquals(80, BitmapFactory.decodeFile(saved.toString()).getHeight());
    }
}
