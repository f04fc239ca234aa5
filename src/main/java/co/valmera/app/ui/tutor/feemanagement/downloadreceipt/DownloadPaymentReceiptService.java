/*
 * Fetches one file from the URL in the start intent's bundle and writes it into the app's external
 * Downloads directory on a background thread, then stops the service for that start.
 * onStartCommand reads the URL, starts the copy thread and returns at once.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a payment receipt (param_bundle's param_download_url) into the app's Downloads folder,
 * then stops.
 */
public class DownloadPaymentReceiptService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra("param_bundle");
        String url = bundle == null ? null : bundle.getString("param_download_url");
        // A start with no intent, bundle or URL stops here without starting a thread.
        if (url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            String name = Uri.parse(url).getLastPathSegment();
            // The file is named after the URL's last path segment, so a path ending in inv-7.pdf
            // is saved as inv-7.pdf. A URL with no path segment is saved as receipt.pdf instead.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name == null ? "receipt.pdf" : name);
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs whether the copy succeeded or failed. It stops only this start's id, so a
            // later start that is still running keeps the service alive.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
