/*
 * Tests the photo gallery activity under Robolectric: the grid of thumbnails, tapping into the
 * viewer, and the long-press share and wallpaper actions. Thumbnails decode off the main thread,
 * so waitForImage polls with real sleeps while idling the main looper. Context menus are built and
 * picked by pickContextItem, as a long press would do. The wallpaper test registers
 * LegacyMediaStore under the media store authority before the permission result, so the activity's
 * insert reaches it and returns the row id the attach intent is expected to carry. Photo bytes are
 * compared against the assets read through read() and asset().
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the photos, with a trailing slash so file names can be appended; the share
     * test expects the same path inside the provider's content URI.
     */
    static final String PHOTO_DIR = "Gallery40599/gallery_363563_385961_40599/";

    /** Waits for the background decode of an image and runs its result on the main thread. */
    static void waitForImage(ImageView view) throws InterruptedException {
        // Tries up to 500 times, 10 ms apart, so it gives up after about five seconds without
        // failing; callers assert on the drawable afterwards.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            // Runs the callbacks the image loader posted to the main looper, which is where the
            // drawable is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses a view as the framework does: builds its context menu and picks the item with the given title. */
    static void pickContextItem(Activity activity, View view, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        // Takes the first item whose title equals the string resource and stops there; if none
        // matches, the test fails with the missing title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(titleId))) {
                // Selecting with the context-menu feature makes Activity route the item to
                // onContextItemSelected, as a real long-press menu would.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        throw new AssertionError("no context item " + activity.getString(titleId));
    }

    /**
     * The device's media store as an app that targets API 28 sees it: it takes the file path of a
     * new image (Robolectric's own media store refuses file paths, as for newer apps).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The values of the last insert, read by the test to find the path of the copied file.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every insert is answered with row id 7 appended to the given URI; the wallpaper test
         * expects that URI in the attach intent.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads the whole stream in 4 KB chunks until read returns -1, then closes it and returns the
     * bytes.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Returns the bytes of a photo asset, which are compared against what the activity shares or
     * copies.
     */
    static byte[] asset(Activity activity, String name) throws IOException {
        return read(activity.getAssets().open(PHOTO_DIR + name));
    }

    private static RecyclerView.ViewHolder holder(Gallery40599 gallery, int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // A holder exists only for a position the recycler has laid out; the assertion fails the
        // test when there is none.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }

    @Test
    public void gridShowsAThumbnailPerPhotoAndTapOpensTheViewerAtIt() throws Exception {
        Gallery40599 gallery = Robolectric.buildActivity(Gallery40599.class).setup().get();
        String[] photos = gallery.getResources().getStringArray(R.array.Gallery40599_photo_index_files);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The grid shows exactly one item per file in the photo index array.
        assertEquals(photos.length, recycler.getAdapter().getItemCount());

        for (int i = 0; i < photos.length; i++) {
            ImageView thumbnail = holder(gallery, i).itemView.findViewById(R.id.thumbnail);
            waitForImage(thumbnail);
            assertNotNull("thumbnail " + i, thumbnail.getDrawable());
        }

        // Tapping position 2 opens the viewer with an index_position extra of 2.
        holder(gallery, 2).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery40599_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        // ManifestParser collects the GlideModule classes named in the manifest meta-data; exactly
        // one, the app's GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void longPressShareSendsTheContentUriOfThePhoto() throws Exception {
        Gallery40599 gallery = Robolectric.buildActivity(Gallery40599.class).setup().get();

        // Grid position 1 maps to the file photo2.jpg, one ahead of the position.
        pickContextItem(gallery, holder(gallery, 1).itemView, R.string.photo_context_menu_share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.mivorio.dev385961.app363563.provider.FileAssetProvider/" + PHOTO_DIR + "photo2.jpg",
                stream.toString());
        // Opening the shared URI through the content resolver must give the same bytes as the
        // asset.
        assertArrayEquals(asset(gallery, "photo2.jpg"), read(gallery.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void longPressWallpaperAsksForStorageThenCopiesThePhotoAndStartsTheChooser() throws Exception {
        ActivityController<Gallery40599> controller = Robolectric.buildActivity(Gallery40599.class).setup();
        Gallery40599 gallery = controller.get();

        // Grid position 3 maps to photo4.jpg.
        pickContextItem(gallery, holder(gallery, 3).itemView, R.string.photo_context_menu_wallpaper);

        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so it is popped here before the chooser is read later.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());

        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before the result callback so the activity's insert after the grant reaches
        // this store.
        LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // The inserted row's DATA column holds the path of the copy, which must lie under the
        // public Pictures directory and match the asset byte for byte.
        File copy = new File(mediaStore.inserted.getAsString(MediaStore.Images.Media.DATA));
        assertTrue(copy.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        assertArrayEquals(asset(gallery, "photo4.jpg"), read(new java.io.FileInputStream(copy)));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach intent points at the media store row, with id 7 taken from the fake insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), attach.getData());

        // The grid's recycler lets its adapter go when the screen goes.
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Destroying the activity clears the recycler's adapter.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
