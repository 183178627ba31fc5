/*
 * Shows a swipeable photo gallery whose asset paths, titles and captions come from parallel
 * string-array resources, with PhotoPagerAdapter building one PhotoViewerFragment per entry. The
 * activity registers itself as the pager's page-change listener and keeps the caption visibility
 * of every reachable page in step with the shared captionsVisible flag, which survives recreation
 * under the "CaptionState" key. Sharing wraps the current asset's content URI in a chooser.
 * Setting a picture first checks write-storage permission, then copies the asset into the public
 * Pictures folder, registers it with MediaStore and offers an attach-data chooser, falling back to
 * writing the wallpaper directly. The wallpaperPending flag links a direct wallpaper write to the
 * receiver that reports success.
 */
package com.mivorio.dev385961.app363563;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery40599_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();
    /**
     * Set to 2 before each request so that it matches the case 2 handled in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    private boolean shouldRestorePosition = true;
    /**
     * Gates the wallpaper context item, the set_as_wallpaper options item and all of setPhotoAs;
     * it is false whenever UrlIntents.isWallpaperDisabled() returns true at construction.
     */
    private boolean wallpaperEnabled = !UrlIntents.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Becomes true just before a direct WallpaperManager write. It is cleared when that write
     * fails or when the receiver handles the next wallpaper-change broadcast.
     */
    private boolean wallpaperPending = false;
    /**
     * Read by getItem when each new fragment is created. onCreate and onRestoreInstanceState
     * overwrite it from saved state.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Created in onCreate and handed to every fragment built by getItem, so all pages share one
     * ImageLoader.
     */
    private ImageLoader imageLoader = null;

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts, for example
     * UnpinnedNoImage becomes PinnedNoImage. Any other style from the superclass is returned
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int classDefault = super.getDetailOverridesResId();

        if (classDefault == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (classDefault == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return classDefault;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery40599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Refreshes the page at position and the page after it without animation. When position is the
     * last page, the refresh of position + 1 is dropped by the bounds check in refreshPageState.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshPageState(position, captionsVisible, false);
        refreshPageState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // pager.pageListener is cleared before the page at position is refreshed.
        pager.pageListener = null;
        refreshPageState(position, captionsVisible, false);
    }

    /**
     * Positions outside 0..getCount()-1, such as -1, are ignored. The fragment is fetched through
     * the adapter's instantiateItem override, so it is also recorded in fragmentReferences.
     */
    private void refreshPageState(int position, boolean captionsVisible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

            if (pageFragment != null) {
                pageFragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Copies the asset into toFile in 8192-byte chunks. Both streams are closed in the finally
     * block, and an IOException from either the copy or the close is printed and rethrown to the
     * caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File toFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(toFile));

            int read;
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written. A 20000-byte asset is therefore written as 8192, 8192 and 3616 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns null when sharing is off or the index has no photo path. Otherwise it returns a
     * chooser around an ACTION_SEND intent of type image/jpeg that carries the content URI of the
     * asset.
     */
    private Intent createShareIntent(int selectedIndex) {
        if (shareEnabled) {
            Intent intent = null;
            Uri sharedFileUri;

            if (shareEnabled) {
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String photoPath = getPhotoPath(selectedIndex);

                if (photoPath != "") {
                    // The URI is the FileAssetProvider authority followed by the relative asset
                    // path from getPhotoPath, so the receiving app reads the file through that
                    // provider.
                    String contentUriString = "content://com.mivorio.dev385961.app363563.provider.FileAssetProvider/" + photoPath;
                    sharedFileUri = Uri.parse(contentUriString);
                    intent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
                }
                else {
                    intent = null;
                }
            }

            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Re-reads the photo_files array on every call. An out-of-range index returns "", which
     * callers treat as "no photo". For example, an entry "x.jpg" becomes
     * "Gallery40599/gallery_363563_385961_40599/x.jpg".
     */
    private String getPhotoPath(int selectedIndex) {
        String[] photoPaths = getResources().getStringArray(R.array.Gallery40599_photo_files);
        String photoPath = "";

        if (selectedIndex >= 0 && selectedIndex < photoPaths.length) {
            if (photoPaths[selectedIndex] != "") {
                photoPath = "Gallery40599/gallery_363563_385961_40599/" + photoPaths[selectedIndex];
            }
        }

        return photoPath;
    }

    private Uri saveToPictures(int selectedIndex, boolean isWallpaper) {
        String photoPath = getPhotoPath(selectedIndex);
        Uri resultUri = null;

        if (photoPath != "") {
            Uri selectedPhotoUri = Uri.parse(photoPath);
            String selectedPhotoName = "";
            String selectedPhotoExt = "";

            if (selectedPhotoUri != null) {
                selectedPhotoName = selectedPhotoUri.getLastPathSegment();
                // Keeps everything from the last dot onward, including the dot; for example,
                // "sunset.jpg" gives ".jpg".
                selectedPhotoExt = selectedPhotoName.substring(selectedPhotoName.lastIndexOf("."));

                // For wallpapers the base name is always "wallpaper" and only the original
                // extension is kept. Repeated saves therefore become wallpaper.jpg, wallpaper1.jpg
                // and so on through uniqueFileUri.
                if (isWallpaper) {
                    if (selectedPhotoName == null || "".equals(selectedPhotoName)) {
                        selectedPhotoName = "wallpaper";
                        selectedPhotoExt = ".jpg";
                    }
                    else {
                        selectedPhotoExt = selectedPhotoName.substring(selectedPhotoName.lastIndexOf("."));
                        selectedPhotoName = "wallpaper";
                    }
                }
                else {
                    if (selectedPhotoName == null || "".equals(selectedPhotoName)) {
                        selectedPhotoName = "image";
                        selectedPhotoExt = ".jpg";
                    }
                }

                File picturesDir;

                // FROYO and later use the platform's public Pictures directory. Older versions
                // build the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Maa Durga Bhajan");
                }
                else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Maa Durga Bhajan");
                }

                // Creates the subfolder and any missing parents on the first save.
                if (! picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String picturesDirPath = picturesDir.getAbsolutePath();
                String fullFileUriPath = null;

                if (picturesDirPath != null) {
                    fullFileUriPath = uniqueFileUri(picturesDirPath, selectedPhotoName, selectedPhotoExt);
                }

                if (fullFileUriPath != null) {
                    resultUri = Uri.parse(fullFileUriPath);
                }

                File saveFile = null;

                if (resultUri != null) {
                    saveFile = new File(resultUri.getPath());
                }

                if (saveFile != null) {
                    AssetFileDescriptor afd = null;

                    try {
                        afd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(afd, saveFile);

                        // Asks the media scanner to index the new file. setPhotoAs still inserts a
                        // MediaStore row itself if its query does not find the file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return resultUri;
    }

    private static String uniqueFileUri(String directoryPath, String fileName, String fileExt) {
        String tempName = fileName + fileExt;
        File targetFile = new File(directoryPath, tempName);

        for(int i = 1; targetFile.exists(); i++) {
            tempName = fileName + i + fileExt;
            targetFile = new File(directoryPath, tempName);
        }

        return "file://" + directoryPath + File.separator + tempName;
    }

    /**
     * When the permission is already granted, this runs setPhotoAs on the current page at once.
     * Otherwise it either shows a rationale dialog whose positive button requests the permission,
     * or requests it directly; in both cases the outcome arrives in onRequestPermissionsResult
     * under code 2.
     */
    private void checkStoragePermissionAndSave() {
        permissionRequestCode = 2;
        int writeStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeStoragePermissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);

                // Only the positive button does anything: it requests the permission. The negative
                // button leaves the photo unsaved.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery40599_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder
                        .setMessage(dialogMessage)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create()
                        .show();
            }
            else {
                // The literal 2 matches permissionRequestCode and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else {
            setPhotoAs(pager.getCurrentItem());
        }
    }

    /**
     * For code 2, only a grant of the first requested permission continues to setPhotoAs. A
     * denial, or an empty result from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pager.getCurrentItem());
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Does nothing when wallpaperEnabled is false. On GINGERBREAD and later, or when
     * WallpaperHelper.isSupported(), it saves a copy, resolves a MediaStore URI and offers an
     * attach-data chooser. In every other case it writes the asset straight to WallpaperManager.
     */
    private void setPhotoAs(int selectedIndex) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isSupported()) {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(selectedIndex);

                    if (photoPath != "") {
                        // wallpaperEnabled is true at this point, so the copy is always saved
                        // under the "wallpaper" base name.
                        Uri savedPhotoUri = saveToPictures(selectedIndex, wallpaperEnabled);
                        File savedPhotoFile = new File(savedPhotoUri.getPath());
                        String savedPhotoPath = savedPhotoFile.getAbsolutePath();

                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { savedPhotoPath }, null);
                        Uri resultUri = null;

                        // A row that is found becomes EXTERNAL_CONTENT_URI with its _ID appended;
                        // for example, id 42 gives .../images/media/42. If there is no row but the
                        // file exists, a new row holding only DATA is inserted instead.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            resultUri =  Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else {
                            if (savedPhotoFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, savedPhotoPath);
                                resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (resultUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(resultUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets whichever app the user picks read and write the content URI
                            // without holding storage permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Track this selection action
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Photo", "Set picture as", photoPath);
                            Analytics.logEvent("Photo", "Set picture as", null);

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException ex) {
                                // If no activity can handle the attach-data chooser, the
                                // WallpaperHelper picker is tried next. Only when that picker is
                                // also unavailable is the asset written directly.
                                if (WallpaperHelper.isPickerAvailable()) {
                                    // Try to show picker wallpaper helper
                                    WallpaperHelper.openPicker(this);
                                }
                                else {
                                    try {
                                        // Neither Wallpaper intent nor Picker intent was available
                                        // so just set the wallpaper image directly using the WallpaperManager API

                                        if (photoPath != "") {
                                            try {
                                                // Raised before setStream so that the
                                                // wallpaper-change broadcast caused by this write is
                                                // recognised by WallpaperChangeReceiver. It is
                                                // lowered again if opening or writing the asset
                                                // fails.
                                                wallpaperPending = true;  // Lets us know a change may be coming
                                                InputStream input = getResources().getAssets().open(photoPath);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                try {
                                                    manager.setStream(input);
                                                } finally {
                                                    input.close();
                                                }

                                                // Track this wallpaper set action
                                                getActivityTitleForAnalytics();
                                                Analytics.logEvent("Photo", "Set as wallpaper", photoPath);
                                                Analytics.logEvent("Photo", "Set as wallpaper", null);
                                            }
                                            catch (IOException ioEx) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException npe) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Reached when neither the platform version nor WallpaperHelper supports the
                // chooser route, so the asset stream is written directly as the wallpaper.
                String photoPath = getPhotoPath(selectedIndex);

                if (photoPath != "") {
                    try {
                        wallpaperPending = true;  // Lets us know a change may be coming
                        InputStream input = getResources().getAssets().open(photoPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(input);
                        } finally {
                            input.close();
                        }

                        // Track this wallpaper set action
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.logEvent("Photo", "Set as wallpaper", null);
                    }
                    catch (IOException ex) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * captionsVisible is settled before the adapter exists, because getItem copies it into every
     * fragment it creates. The receiver registered here is released in onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery40599_activity_title);
        // A saved bundle without the key yields true, while a fresh start uses
        // captionsEnabledByDefault, which is false as initialised here.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
        imageLoader = ImageLoader.getInstance(this);

        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        // The 16dp gap is converted to pixels for the current screen density; for example, density
        // 2.0 gives a 32 px margin between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (shouldRestorePosition) {
            Bundle extras = getIntent().getExtras();
            // A missing extra, or -1, leaves the pager on its first page. Any other index jumps
            // straight to that page without a scroll animation.
            int selectedPosition = extras != null ? extras.getInt("index_position", -1) : -1;

            if (selectedPosition != -1) {
                pager.setCurrentItem(selectedPosition, false);
            }
        }

        LinearLayout adPlacementLayout = findViewById(R.id.contentAdLayout);
        // The same ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, adPlacementLayout, AdConfig.AdPosition.UP);
    }

    /**
     * The wallpaper and share items are told apart by their group ids, 1 and 3, which
     * onContextItemSelected switches on; their item ids are all Menu.NONE.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Toggling captions animates only the current page. Other fragments still reachable through
     * weak references are updated without animation, and pages created later read the new flag in
     * getItem.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                {
                    captionsVisible = !captionsVisible;

                    int currentPosition = pager.getCurrentItem();
                    refreshPageState(currentPosition, captionsVisible, true);

                            // Update the other pages that are still held
                            for (int position = 0; position < pagerAdapter.getCount(); position++)
                            {
                                Fragment fragment = null;
                                // An entry is null when the reference was cleared by destroyItem
                                // or instantiateItem, or when the fragment was garbage-collected;
                                // such pages are skipped.
                                WeakReference<Fragment> fragRef = pagerAdapter.fragmentReferences.get(position);
                                if (fragRef != null) {
                                    fragment = fragRef.get();
                                }
                                PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;

                                if (position != currentPosition && pageFragment != null)
                                    pageFragment.setCaptionsVisible(captionsVisible, false);
                            }

                    return true;
                }
            case R.id.set_as_wallpaper:
                {
                    checkStoragePermissionAndSave();
                    return true;
                }
            case R.id.share:
                {
                    startActivity(createShareIntent(pager.getCurrentItem()));
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context actions always apply to the page currently shown, not to the item the menu was
        // opened on.
        int selectedIndex = pager.getCurrentItem();

        if (selectedIndex != -1) {
            switch(item.getGroupId()) {
                case 1:
                    {
                        if (wallpaperEnabled) {
                            checkStoragePermissionAndSave();
                        }
                        return true;
                    }
                // Group 2 is consumed without any action.
                case 2:
                    {
                        return true;
                    }
                case 3:
                    {
                        if (shareEnabled) {
                            Intent intent = createShareIntent(selectedIndex);

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    }
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // With captionsEnabledByDefault false as initialised here, the captions toggle is
            // removed, so the captions case in onOptionsItemSelected is only reachable if that
            // default changes.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code with id R.id.share so that onOptionsItemSelected
            // routes it to createShareIntent. It is always shown as a toolbar action with the
            // share icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the success toast only when wallpaperPending is set, so wallpaper changes made through
     * the chooser or by other apps go unannounced. The flag is reset after the first matching
     * broadcast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * The three photo arrays must be parallel, because getItem indexes titles and captions by the
     * same position as photo_files, which alone sets the page count. Weak references per position
     * let the activity reach live fragments without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position)
        {
            Resources res = getResources();

            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery40599_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery40599_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery40599_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each fragment gets the full asset path, its title and caption, the current
                    // caption flag and the shared ImageLoader.
                    return PhotoViewerFragment.newInstance("Gallery40599/gallery_363563_385961_40599/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageLoader);
                }
            }

            return null;
        }

        /**
         * Clears the reference but keeps the map entry, so later lookups for that position yield a
         * null fragment until instantiateItem stores a new one.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragRef = fragmentReferences.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Any older reference for the same position is cleared and replaced, so the map holds
            // one entry per position.
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment itemFragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> fragRef = fragmentReferences.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }

                fragmentReferences.put(position, new WeakReference<Fragment>(itemFragment));
            }

            return object;
        }

        @Override
        public final int getCount()
        {
            // Re-reads the resource array on each call; an empty array gives zero pages.
            return getResources().getStringArray(R.array.Gallery40599_photo_files).length;
        }
    }

    /**
     * Reads the same key and default as onCreate before the superclass restores the view state.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stores the caption flag under the key read back in onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adPlacementLayout = findViewById(R.id.contentAdLayout);
        // Loads into the same contentAdLayout and position as onCreate.
        AdLoader.loadAd(this, adPlacementLayout, AdConfig.AdPosition.UP);
    }
}
