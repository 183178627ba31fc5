/*
 * Tests the photo viewer screen Gallery40599_Content under Robolectric. The screen opens at the
 * position given by the "index_position" extra and pages through photos in a pager. A menu item
 * shows or hides captions on every page, and photos are shared through a content provider that
 * serves assets or set as the wallpaper. Each test builds a fresh activity with open, then reaches
 * page views through the adapter's fragmentReferences using page and title. GalleryTest supplies
 * the shared helpers and the photo directory, and the wallpaper test swaps in
 * WallpaperStreamShadow so the bytes given to WallpaperManager can be compared with the asset.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Keeps the stream set as wallpaper: Robolectric's own WallpaperManager shadow cannot load
     * on SDK 35 (it names a class of SDK 36).
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStreamShadow {
        /**
         * Static so the test can read what the shadow received. It holds the last stream fully
         * read into memory and stays null until setStream has run.
         */
        static byte[] wallpaper;

        /**
         * Robolectric routes WallpaperManager.setStream here: the whole stream is read into
         * wallpaper and 1 is returned as the wallpaper id.
         */
        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup) throws IOException {
            wallpaper = GalleryTest.read(data);
            return 1;
        }
    }

    /**
     * Builds the viewer and takes it through setup (create, start, resume, visible). The extra is
     * the screen's starting pager item, as the check on getCurrentItem in the first test shows.
     */
    private static Gallery40599_Content open(int index) {
        Intent intent = new Intent().putExtra("index_position", index);
        return Robolectric.buildActivity(Gallery40599_Content.class, intent).setup().get();
    }

    /**
     * Reaches the fragment the pager adapter keeps for that position and returns its view, so the
     * page must already have been created by the pager; the captions test relies on page 1
     * existing while page 0 is shown.
     */
    private static View page(Gallery40599_Content viewer, int position) {
        return viewer.pagerAdapter.fragmentReferences.get(position).get().getView();
    }

    /**
     * Reads the title text of that page's R.id.photo_title view.
     */
    private static String title(Gallery40599_Content viewer, int position) {
        return ((TextView) page(viewer, position).findViewById(R.id.photo_title)).getText().toString();
    }

    @Test
    public void opensAtTheChosenPhotoAndSwipesToTheNext() throws Exception {
        Gallery40599_Content viewer = open(1);
        String[] titles = viewer.getResources().getStringArray(R.array.Gallery40599_photo_titles);
        // The extra selects both the pager item and the title, which is taken from the same index
        // of the titles array.
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals(titles[1], title(viewer, 1));
        ImageView photo = page(viewer, 1).findViewById(R.id.photo);
        GalleryTest.waitForImage(photo);
        assertNotNull(photo.getDrawable());
        // The photo keeps its 4:3 shape, as wide as the page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(viewer.pager.getWidth(), photo.getWidth());
        // The height follows the width with integer division, e.g. a 480-pixel width gives 480 * 3
        // / 4 = 360.
        assertEquals(photo.getWidth() * 3 / 4, photo.getHeight());

        viewer.pager.beginFakeDrag();
        // A negative offset drags left by 70% of the page width, past the pager's paging
        // threshold, so the pager settles on the next item, 2.
        viewer.pager.fakeDragBy(-viewer.pager.getWidth() * 0.7f);
        viewer.pager.endFakeDrag();

        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals(titles[2], title(viewer, 2));
    }

    @Test
    public void captionsItemShowsAndHidesTheCaptionOfEveryPage() {
        Gallery40599_Content viewer = open(0);
        // Captions start GONE on each page. The next panel is read from page 1, which the pager
        // already holds beside page 0, to show that one click affects every page.
        View panel = page(viewer, 0).findViewById(R.id.caption_panel);
        View nextPanel = page(viewer, 1).findViewById(R.id.caption_panel);
        assertEquals(View.GONE, panel.getVisibility());
        // The caption text is filled from the captions array at the page's index even while the
        // panel is hidden.
        assertEquals(viewer.getResources().getStringArray(R.array.Gallery40599_photo_captions)[0],
                ((TextView) panel.findViewById(R.id.photo_caption)).getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, nextPanel.getVisibility());

        // A second click on the same item hides the captions again, checked here on the
        // neighbouring page.
        shadowOf(viewer).clickMenuItem(R.id.captions);
        assertEquals(View.GONE, nextPanel.getVisibility());
    }

    @Test
    public void shareFromMenuAndContextMenuSendsThePhotoTheProviderServes() throws Exception {
        Gallery40599_Content viewer = open(2);
        Menu menu = shadowOf(viewer).getOptionsMenu();
        // When opened at index 2 the options menu lacks the captions item but offers the wallpaper
        // item.
        assertNull(menu.findItem(R.id.captions));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));

        shadowOf(viewer).clickMenuItem(R.id.share);
        // The started intent wraps the actual send intent in EXTRA_INTENT. That inner intent
        // carries the MIME type and the content Uri in EXTRA_STREAM.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", share.getType());
        // The Uri path begins with "/", which substring(1) drops before comparing with PHOTO_DIR
        // plus the name; photo3.jpg matches index 2.
        assertEquals(GalleryTest.PHOTO_DIR + "photo3.jpg", stream.getPath().substring(1));

        byte[] photo = GalleryTest.asset(viewer, "photo3.jpg");
        // Reading through the ContentResolver proves the provider returns exactly the asset's
        // bytes.
        assertArrayEquals(photo, GalleryTest.read(viewer.getContentResolver().openInputStream(stream)));
        // With a null projection the provider's cursor has OpenableColumns DISPLAY_NAME and SIZE,
        // and the size must equal the asset's byte count.
        Cursor cursor = viewer.getContentResolver().query(stream, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo3.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));

        // The long-press context menu on the photo must produce a share with the same Uri as the
        // options menu.
        GalleryTest.pickContextItem(viewer, page(viewer, 2).findViewById(R.id.photo), R.string.photo_context_menu_share);
        Intent again = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, again.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void providerRefusesAnAssetThatIsNotThere() {
        Gallery40599_Content viewer = open(0);
        // Builds a Uri under the provider's authority for a file name that is not among the
        // assets.
        Uri missing = Uri.parse("content://com.mivorio.dev385961.app363563.provider.FileAssetProvider/" + GalleryTest.PHOTO_DIR + "none.jpg");
        try {
            viewer.getContentResolver().openInputStream(missing);
            // Reached only if opening succeeds, which turns that into a test failure.
            throw new AssertionError("opened a missing asset");
        } catch (FileNotFoundException expected) {
            // The exception message is the unable_to_open_file string formatted with the Uri.
            assertEquals(viewer.getString(R.string.unable_to_open_file, missing), expected.getMessage());
        }
        Cursor cursor = viewer.getContentResolver().query(missing, null, null, null, null);
        // For a missing asset the query still returns a cursor, but it has no SIZE column, so
        // getColumnIndex gives -1.
        assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
    }

    @Test
    @Config(shadows = WallpaperStreamShadow.class)
    public void wallpaperIsSetDirectlyWhenNoAppTakesThePhoto() throws Exception {
        Gallery40599_Content viewer = open(1);
        // Granting storage up front avoids the permission request seen in the next test.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(GalleryTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which drives the screen to set the wallpaper itself.
        shadowOf(viewer.getApplication()).checkActivities(true);

        GalleryTest.pickContextItem(viewer, page(viewer, 1).findViewById(R.id.photo), R.string.photo_context_menu_wallpaper);
        // Index 1 is photo2.jpg, and the bytes the shadow captured must equal that asset.
        assertArrayEquals(GalleryTest.asset(viewer, "photo2.jpg"), WallpaperStreamShadow.wallpaper);

        // The system announces the change; only then does the screen report success.
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Idling delivers the broadcast to the screen before the latest toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperMenuItemAsksForStorageFirst() {
        Gallery40599_Content viewer = open(0);
        // Without the grant, the item requests exactly WRITE_EXTERNAL_STORAGE and no toast has
        // been shown yet.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void aPhotoWhoseRatioParentIsNoAncestorKeepsTheSizeItIsGiven() {
        Gallery40599_Content viewer = open(0);
        // ratioParent names caption_panel, which is not an ancestor of this view because it is
        // added straight to the content. The view therefore measures to the exact 400 spec rather
        // than to a width derived from widthRatio 0.5.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParent, "@id/caption_panel")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView photo = new AspectRatioImageView(viewer, attrs);
        viewer.addContentView(photo, new ViewGroup.LayoutParams(400, 300));
        photo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(400, photo.getMeasuredWidth());
    }
}
