/*
 * Streams one HTTP response to a file per intent on the IntentService worker thread and reports
 * the transfer through local broadcasts. The status code and content type are checked before any
 * file is opened, so a rejected response leaves no file; once writing has begun, a failure deletes
 * the partial file. Every event except DOWNLOADED carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME copied from the start intent, which lets receivers match events to
 * downloads.
 */
package com.id.gururandhawa.madeinindia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED (with every extra it was started with) or ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.FROM_URI");
        // TO_PATH is required: new File(null) throws NullPointerException, which sits outside the
        // IOException handler.
        File file = new File(intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.TO_PATH"));
        boolean writing = false;
        HttpURLConnection connection = null;
        try
        {
            // openConnection does not yet connect, and getResponseCode below does. A malformed URL
            // throws MalformedURLException, an IOException, so it ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.id.gururandhawa.madeinindia.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.id.gururandhawa.madeinindia.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lower-cased, e.g. "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so the list entries must be bare lower-case types to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);

            // getContentLength gives -1 when the length is unknown or above int range, and max
            // turns that into 0, which means an unknown length.
            long total = Math.max(connection.getContentLength(), 0);
            // DOWNLOADING goes out only once the status and type checks have passed.
            send(event("DOWNLOADING", intent));

            // From here on a failure deletes the file. If getInputStream fails before the file
            // exists, delete simply returns false.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // a PROGRESS on the first read, then about every twentieth of the file
                long step = total > 0 ? Math.max(total / 20, 1) : 256 * 1024;
                long bytes = 0, nextProgress = 0;
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextProgress)
                    {
                        Intent progress = event("PROGRESS", intent);
                        progress.putExtra("com.id.gururandhawa.madeinindia.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.id.gururandhawa.madeinindia.extra.TOTAL_BYTES", total);
                        send(progress);
                        // The next report is measured from the bytes at this report, not from
                        // fixed multiples of step, so with 16 KiB reads each report lands at or
                        // just past a step.
                        nextProgress = bytes + step;
                    }
                }
            }

            Intent downloaded = new Intent("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.DOWNLOADED");
            // putExtras copies every extra of the start intent, including the autoplay ones, so
            // DOWNLOADED carries them all but no progress figures.
            downloaded.putExtras(intent);
            send(downloaded);
        } catch (IOException e)
        {
            if (writing)
                file.delete();
            Intent error = event("ERROR", intent);
            // getMessage can be null, and then the exception's toString still gives a message.
            error.putExtra("com.id.gururandhawa.madeinindia.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent event(String name, Intent started)
    {
        Intent i = new Intent("com.id.gururandhawa.madeinindia.FileDownloader.broadcast." + name);
        // Only these three string extras are copied; one missing from the start intent is put as
        // null.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            i.putExtra("com.id.gururandhawa.madeinindia.extra." + extra,
                    started.getStringExtra("com.id.gururandhawa.madeinindia.extra." + extra));
        return i;
    }

    private void send(Intent i)
    {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
