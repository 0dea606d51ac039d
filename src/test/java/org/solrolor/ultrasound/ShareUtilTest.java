/*
 * Checks ShareUtil's share, play and media-store helpers from a started MyActivity. Each test
 * writes small files into the activity's files dir. Share calls must start a chooser with the
 * given title that wraps the target intent, and every expected file URI is the app's FileProvider
 * URI. The media-store test installs a provider at MediaStore.AUTHORITY so that getFileUri can
 * insert rows and then find them.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solrolor.ultrasound.host.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Sharing and playing files, and their media-store URIs. */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private MyActivity activity;

    @Before
    public void startMain() {
        PassingDevice.resetApp();
        activity = Robolectric.setupActivity(MyActivity.class);
    }

    /**
     * The content does not matter; the file only has to exist under the given name.
     */
    private File file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    private Uri providerUri(File file) {
        return FileProvider.getUriForFile(activity, "com.garvavo.ultrasound.fileprovider", file);
    }

    /**
     * Takes the next started activity, asserts that it is a chooser with this title, and returns
     * the wrapped target intent. Throws NullPointerException if nothing was started.
     */
    private Intent chosen(String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareFilesTypesByExtensionAndSkipsNonFiles() throws Exception {
        File first = file("a.png");
        File second = file("b.png");
        // Paths are joined with |. The files dir itself is not a file, so only the two PNGs reach
        // EXTRA_STREAM, and together they give image/png.
        ShareUtil.shareFiles("Share", first + "|" + second + "|" + activity.getFilesDir(), activity);
        Intent send = chosen("Share");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Arrays.asList(providerUri(first), providerUri(second)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        ShareUtil.shareFiles("Share", first + "|" + file("v.mp4"), activity);
        assertEquals("application/*", chosen("Share").getType());
    }

    @Test
    public void shareFileAndPlayVideoUseProviderUris() throws Exception {
        File video = file("v.mp4");
        ShareUtil.shareFile("Send", video.getPath(), activity);
        Intent send = chosen("Send");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(providerUri(video), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        ShareUtil.playVideoFile(video.getPath(), activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(providerUri(video), view.getData());
        assertEquals("video/mp4", view.getType());
        // Only the read-grant bit is checked, so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void mediaStoreRowIsInsertedThenFound() throws Exception {
        // Registers the test provider under the MediaStore authority so that getFileUri's inserts
        // and queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Map<String, Uri> tables = Map.of("a.png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "v.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "s.wav", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "r.pdf", MediaStore.Files.getContentUri("external"));
        for (Map.Entry<String, Uri> table : tables.entrySet()) {
            File file = file(table.getKey());
            Uri inserted = ShareUtil.getFileUri(activity, file);
            // Each file is the first row in the table for its extension, so its id is 1. The
            // second call returns the same URI, found rather than inserted again.
            assertEquals(ContentUris.withAppendedId(table.getValue(), 1), inserted);
            assertEquals(inserted, ShareUtil.getFileUri(activity, file));
        }
        // A file that does not exist gets no row, and the call returns null.
        assertNull(ShareUtil.getFileUri(activity, new File(activity.getFilesDir(), "missing.png")));
    }
}
