package com.dornetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.dornetro.ImagePicker.ImagePicker;
import com.dornetro.bluetoothprint.BlueToothManage;
import com.dornetro.bluetoothprint.BlueToothManageTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The start: does Unity's part and no more. It calls the plug-in as Unity's C# scripts would, under
 * Robolectric (Android here), and prints each message Unity gets (log tag Unity) and, as text, what
 * the printer receives. The system, the printer and the camera are played here. Not a test: it
 * asserts nothing, and surefire's default includes skip it. Inputs come from system properties:
 * title, qr, copies, answer (the printer's status byte), width and height (the photo's size).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity activity = UnityPlayer.currentActivity;

        System.out.println("== printer");
        BlueToothManage printer = BlueToothManage.getPrinterInstance("PrinterObject");
        printer.OpenBlue();
        showUnityMessages();
        printer.startSeachBlue();
        BluetoothDevice device = BlueToothManageTest.device(ADDRESS, BluetoothClass.Device.Major.IMAGING);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        showUnityMessages();

        printer.openPrint(ADDRESS);
        UnityMessages.await("ConnPrinterResult");
        showUnityMessages();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream received = shadowOf(socket).getOutputStreamSink();
        printReceived(received);

        printer.PrintTextAndQR(System.getProperty("title", "灯具标签 A-01"), System.getProperty("qr", "LAMP-0001"),
                Integer.getInteger("copies", 1));
        showUnityMessages();
        printReceived(received);

        ExecutorService printerCalls = Executors.newSingleThreadExecutor();
        Future<Integer> state = printerCalls.submit(printer::GetPrintState);
        while (received.available() < 3) {
            Thread.sleep(5);
        }
        printReceived(received);
        shadowOf(socket).getInputStreamFeeder().write(Integer.getInteger("answer", 0));
        System.out.println("GetPrintState() = " + state.get());
        printerCalls.shutdown();
        printer.CloseConn();

        System.out.println("== photo");
        ImagePicker.OpenImagePicker("PhotoObject", "OnImagePicked", "Camera");
        Intent started = shadowOf(activity).getNextStartedActivity();
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, started).setup().get();
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = picker.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(Integer.getInteger("width", 3000), Integer.getInteger("height", 2000),
                    Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        UnityMessages.await("\"mCode\":\"1\"");
        showUnityMessages();
    }

    private int shown;

    /** Prints the messages Unity got since the last call. */
    private void showUnityMessages() {
        List<String> messages = UnityMessages.all();
        for (String message : messages.subList(shown, messages.size())) {
            System.out.println("Unity got: " + message);
        }
        shown = messages.size();
    }

    /** Prints the bytes the printer got, as GBK text with control bytes other than line ends in hex. */
    private static void printReceived(InputStream received) throws Exception {
        byte[] bytes = new byte[received.available()];
        received.read(bytes);
        StringBuilder text = new StringBuilder();
        for (String part : new String(bytes, "GBK").split("")) {
            char c = part.charAt(0);
            text.append(c < 0x20 && c != '\r' && c != '\n' ? String.format("<%02X>", (int) c) : part);
        }
        System.out.print("printer received: " + text + (text.toString().endsWith("\n") ? "" : "\n"));
    }
}
