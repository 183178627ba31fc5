/*
 * Shows a grid of photos bundled as assets and lets the user open one in a detail screen, set it
 * as the wallpaper, or share it. GridAdapter reads file names from a string array resource and
 * loads thumbnails through ImageLoader. A tap calls openPhotoDetail; a long press builds a context
 * menu whose item id is the adapter position and whose group id picks the action. Setting a
 * wallpaper first obtains write-storage permission, then copies the asset into a public Pictures
 * album, registers it with MediaStore and offers a chooser, falling back to WallpaperManager.
 * setPhotoAs and WallpaperReceiver share the wallpaperPending flag so that only a change started
 * here shows the success toast.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery40599 extends MivorioActivity implements PhotoSelectListener {
    /**
     * -1 means the colour has not been resolved yet; onCreate fills it from AppColors only while
     * it still holds -1.
     */
    int themeColor = -1;

    /**
     * These flags are static so the static nested ThumbnailHolder can read them; canSetWallpaper
     * is computed once, when the class is first loaded.
     */
    private static boolean canShare = true;
    private static boolean canSetWallpaper = !UrlIntents.isWallpaperDisabled();

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    private int pendingIndex = -1;
    private boolean wallpaperPending = false; // To avoid flagging success for another app's wallpaper change.
    /**
     * The same receiver object registered in onCreate must be the one passed to unregisterReceiver
     * in onDestroy, which is why it is held in a final field.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    GridAdapter adapter;
    protected RecyclerView recycler;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * columnWidth and spanCount stay 0 until onCreate finds the recycler and measures the display.
     */
    private int columnWidth = 0;
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a plain vertical
     * list.
     */
    private int layoutMode = 1;

    /**
     * Keeps the chosen photo across the permission request, so onRequestPermissionsResult can set
     * the same photo once access is granted.
     */
    private int selectedPhotoIndex;

    /**
     * Assigned before the rationale dialog is shown so the dialog's OK button requests permission
     * with the code that onRequestPermissionsResult handles.
     */
    int permissionRequestCode;

    /**
     * The copy's name comes from the asset's last path segment. For example, a wallpaper copy of
     * ".../sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is already taken.
     * Returns null when the photo has no asset path.
     */
    private Uri copyAssetToPictures(int photoIndex, boolean asWallpaper) {
        // Copy an asset to the public Pictures directory, returning the Uri of the copy.

        String assetName = getPhotoPath(photoIndex);
        if (assetName != "") {
            Uri copyUri = null;
            File copyFile = null;
            Uri assetUri = Uri.parse(assetName);
            if (assetUri != null) {
                String assetFileName = assetUri.getLastPathSegment();
                // The extension includes the dot and is taken after the last one, so "a.b.jpg"
                // gives ".jpg".
                String fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                String baseName = assetFileName;

                // Wallpaper copies drop the asset's own name and keep only its extension, so
                // repeated wallpaper copies are numbered by uniqueFileUri.
                if (asWallpaper) {
                    if ((assetFileName == null) || assetFileName.equals("")) {
                        baseName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                        baseName = "wallpaper";
                    }
                } else if ((assetFileName == null) || assetFileName.equals("")) {
                    baseName = "image";
                    fileExtension = ".jpg";
                }

                // Determine the path to the Pictures directory
                File imagePath;
                // From FROYO onward the platform reports the public Pictures directory; on older
                // builds the same location is built by hand under the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    imagePath = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                        File.separator + "Maa Durga Bhajan");
                } else {
                    String sdPath = Environment.getExternalStorageDirectory() + File.separator +
                        "Pictures";
                    imagePath = new File(sdPath + File.separator + "Maa Durga Bhajan");
                }

                // Create the album if it doesn't exist
                if (!imagePath.exists()) {
                    // mkdirs also creates any missing parent folders of the album.
                    imagePath.mkdirs();
                }

                // Generate a suitably unique filename
                String albumPath = imagePath.getAbsolutePath();
                if (albumPath != null) {
                    albumPath = uniqueFileUri(albumPath, baseName, fileExtension);
                }
                if (albumPath != null) {
                    copyUri = Uri.parse(albumPath);
                    if (copyUri != null) {
                        copyFile = new File(copyUri.getPath());
                    }
                }

                // Copy the asset to the copy file, returning the copy filename
                if (copyFile != null) {
                    try {
                        // openFd fails with an IOException for an asset it cannot open as a
                        // descriptor, and that failure lands in the catch below.
                        copyStream(getResources().getAssets().openFd(assetName), copyFile);

                        // Update the Media Scanner about the new wallpaper copy
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return copyUri;
            }
        }
        return null;
    }

    /**
     * Probes names in order until one is free. For base "image" and ".jpg" it tries image.jpg,
     * image1.jpg, image2.jpg and so on, and returns the first that does not exist.
     */
    private static String uniqueFileUri(String path, String baseName, String fileExtension) {
        // Returns a unique file URI in the given path, building the filename from the given base and extension.
        int newNameIndex = 0;
        String newName = baseName + fileExtension;
        File newFile = new File(path, newName);
        while (newFile.exists()) {
            newName = baseName + (++newNameIndex) + fileExtension;
            newFile = new File(path, newName);
        }
        return "file://" + path + File.separator + newName;
    }

    /**
     * Streams the asset into the file through an 8192-byte buffer until read returns -1. A failure
     * is printed and rethrown, so the caller's catch still sees it.
     */
    private static void copyStream(AssetFileDescriptor assetFD, File toFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buf = new byte[8*1024];
            input = new BufferedInputStream(assetFD.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(toFile));
            int len;
            while((len=input.read(buf))!=-1){
                output.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if( input != null ) input.close();
                // Closing the buffered output flushes its last bytes, so the file is only complete
                // once this close has run.
                if( output != null ) output.close();
            } catch ( IOException e ) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid index to an asset path by prefixing the gallery's asset folder to the entry in
     * Gallery40599_photo_files, and returns "" for an empty entry. The grid shows names from
     * Gallery40599_photo_index_files, and the same index is used to read both arrays. The index
     * must lie within the array's bounds.
     */
    private String getPhotoPath(int photoIndex) {
        String[] photoPaths = getResources().getStringArray(R.array.Gallery40599_photo_files);
        if (photoPaths[photoIndex] != "") {
            return "Gallery40599/gallery_363563_385961_40599" + "/" + photoPaths[photoIndex];
        } else {
            return "";
        }
    }

    /**
     * On GINGERBREAD and later, or when WallpaperHelper reports support, the photo is copied to
     * Pictures, given a MediaStore Uri and offered to other apps through an attach-data chooser.
     * If no activity can take the chooser, the system picker is opened or the wallpaper is set
     * directly. Older devices skip the copy and set the wallpaper straight from the asset.
     */
    private void setPhotoAs(int photoIndex) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.isSupported()) {
            if (canSetWallpaper) {
                String assetName = getPhotoPath(photoIndex);
                if (assetName != "") {
                    // canSetWallpaper is true inside this branch, so the copy is always named as a
                    // wallpaper copy here.
                    Uri copyUri = copyAssetToPictures(photoIndex, canSetWallpaper);
                    File copyFile = new File(copyUri.getPath());
                    String copyPath = copyFile.getAbsolutePath();

                    // Get the copy file's _ID from the Media content provider, if possible.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { copyPath }, null);

                    Uri contentUri = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        // The row id becomes a content Uri; an id of 42, for example, gives the
                        // images media Uri with "/42" appended.
                        int copyId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(copyId));
                    } else {
                        // Not known to the Media provider yet, so add it.
                        if (copyFile.exists()) {
                            // Only the file path is stored; the new row's content Uri is what
                            // insert returns.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, copyPath);

                            contentUri = this.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // The cursor is closed whether the row was found or inserted.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (contentUri != null) {
                        // ACTION_ATTACH_DATA lets the user choose what the image is used for in
                        // another app, such as a wallpaper setter.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        // The grant flags let the receiving app open the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooser = Intent.createChooser(
                                intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set picture as", assetName);
                        Analytics.logEvent("Photo", "Set picture as", null);
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {
                            if (WallpaperHelper.isPickerAvailable()) {
                                WallpaperHelper.openPicker(this);
                            } else {
                                try {
                                    // Fall back to setting the wallpaper directly.
                                    if (assetName != "") {
                                        try {
                                            // The flag is raised before setStream, so the
                                            // broadcast fired by the change finds it set. It is
                                            // lowered again on failure so that a later, unrelated
                                            // change shows no success toast.
                                            wallpaperPending = true;

                                            InputStream photoIn = getResources().getAssets().open(assetName);
                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            try {
                                                // The asset stream is closed in the finally block
                                                // even when setStream throws.
                                                wpm.setStream(photoIn);
                                            } finally {
                                                photoIn.close();
                                            }

                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Photo", "Set as wallpaper", assetName);
                                            Analytics.logEvent("Photo", "Set as wallpaper", null);
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    // Nothing sensible to do here.
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Older devices: set the wallpaper directly
            if (canSetWallpaper) {
                String assetName = getPhotoPath(photoIndex);
                if (assetName != "") {
                    try {
                        // Same ordering as in the fallback above: the flag is raised before the
                        // change so WallpaperReceiver can confirm it.
                        wallpaperPending = true;

                        InputStream photoIn = getResources().getAssets().open(assetName);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try {
                            wpm.setStream(photoIn);
                        } finally {
                            photoIn.close();
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set as wallpaper", assetName);
                        Analytics.logEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks up the detail activity class by name and starts it with the grid position in
     * "index_position". CLEAR_TOP reuses an existing instance on the back stack. If the class
     * cannot be found, nothing happens.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void openPhotoDetail(int index) {
        try {
            @SuppressWarnings("rawtypes")
            Class intentClass = Class.forName("com.mivorio.dev385961.app363563.Gallery40599_Content");
            @SuppressWarnings("unchecked")
            Intent intent = new Intent(this, intentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            IntentLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
            // Fail quietly if the detail activity class is missing.
        }
    }

    /**
     * Returns the title used to label analytics for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery40599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker, using the key "material", whether a parent screen can be navigated
     * to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the adapter position set in onCreateContextMenu, and the group id
     * chooses the action: 1 sets the wallpaper, 3 shares, and 2 is consumed without doing
     * anything. An id of -1, the RecyclerView "no position" value, is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int photoIndex = item.getItemId();
        if (photoIndex != -1) {
            String assetName;
            switch (item.getGroupId()) {
                case 1:
                    // Set photo as wallpaper
                    if (canSetWallpaper) {
                        permissionRequestCode = 2;
                        selectedPhotoIndex = photoIndex;
                        // With permission already granted the photo is set at once. Otherwise
                        // either a rationale dialog or a direct request follows, and the answer
                        // arrives in onRequestPermissionsResult under code 2.
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // This is true after the user has denied the request before, so the
                            // reason is explained before asking again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String promptMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only OK goes on to request permission; Cancel closes the
                                        // dialog and the photo is not set.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery40599.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(promptMessage)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create().show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setPhotoAs(selectedPhotoIndex);
                        }
                    }
                    // The item is reported as handled even when nothing could be done, so super
                    // never sees group 1.
                    return true;

                case 2:
                    return true;

                case 3:
                    // Share photo
                    if (canShare) {
                        Intent chooser = null;
                        if (canShare) {
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("image/jpeg");

                            // Get the asset path for the content provider as a URI
                            assetName = getPhotoPath(photoIndex);
                            if (assetName != "") {
                                // The stream Uri is the app's FileAssetProvider authority followed
                                // by the asset path from getPhotoPath.
                                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev385961.app363563.provider.FileAssetProvider/" + assetName));

                                chooser = Intent.createChooser(share, getString(R.string.share_using));
                            }
                        }
                        if (chooser != null) {
                            startActivity(chooser);
                            return true;
                        }
                    }
                    // Also returns true when no chooser was built, for example when the photo's
                    // path is empty.
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        setToolbarTitle(R.string.Gallery40599_activity_title);

        recycler = findViewById(R.id.recycler);
        if (recycler != null) {
            // Columns target a third of the smaller of width and height, then the count is rounded
            // up so the screen divides evenly. On 1920x1080: idealWidth 640 and height/3 360 give
            // 360; 1920/360 = 5, but 5 < 5.33, so the span becomes 6 and columnWidth = 1920/6 =
            // 320. On 1080x1920 the values are 360, 3 columns and 360.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int idealWidth = display.getWidth() / 3;
            columnWidth = Math.min(idealWidth, display.getHeight() / 3);
            spanCount = (display.getWidth() / columnWidth);
            if (spanCount < ((double)display.getWidth() / columnWidth)) {
                spanCount = spanCount + 1;
            }
            columnWidth = display.getWidth() / spanCount;

            // Declares that adapter changes never alter the recycler's own size, so it can skip
            // re-measuring itself.
            recycler.setHasFixedSize(true);

            // layoutMode is 1 here, so the grid branch is the one taken.
            switch (layoutMode) {
                case 0:
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
            }
            recycler.setLayoutManager(layoutManager);
            // The adapter gets the final column width as its square thumbnail size and this
            // activity as its tap listener.
            adapter = new GridAdapter(this, columnWidth, this);
            if (layoutMode == 1) {
                recycler.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recycler.setAdapter(adapter);
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is used by both request paths in onContextItemSelected. An empty grantResults, as
        // when the request is interrupted, is treated as not granted.
        switch (requestCode) {
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setPhotoAs(selectedPhotoIndex);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds each grid position to a thumbnail of the matching entry in
     * Gallery40599_photo_index_files, and the item count is that array's length. It is static, so
     * it reaches the activity only through the listener it is given.
     */
    public static final class GridAdapter extends RecyclerView.Adapter {
        private PhotoSelectListener listener;
        private int thumbSize; // pixels

        private ImageLoader imageLoader = null;
        
        private final LayoutInflater inflater;

        Resources resources;
        String[] photoFiles;
        int photoArrayId = R.array.Gallery40599_photo_index_files;

        public GridAdapter(Context context, int thumbSize, PhotoSelectListener photoSelectListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            this.thumbSize = thumbSize;
            this.listener = photoSelectListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            // Every holder comes from onCreateViewHolder, so the cast holds.
            ThumbnailHolder holder = (ThumbnailHolder) vh;

            if (holder != null) {
                if (holder.thumbnail != null) {
                    String filename = "Gallery40599/gallery_363563_385961_40599/" + photoFiles[position];
                    ImageLoadTask task = new ImageLoadTask(holder.thumbnail, filename);
                    // The tag records which file this recycled view was last bound to, since a
                    // holder can be rebound to another position while a load is still in progress.
                    holder.thumbnail.setTag(filename);
                    // When loadDrawable returns null, the view is left to the task created above.
                    BitmapDrawable bitmap = imageLoader.loadDrawable(filename, task);

                    if (bitmap != null) {
                        // Set the image directly
                        holder.thumbnail.setImageDrawable(bitmap);

                        // Clear the tag so the thumbnail doesn't get set twice.
                        holder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches item views itself.
            View itemView = layoutInflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView, thumbSize, listener);
        }

        /**
         * Wires a grid cell to the listener for taps and builds its long-press menu. It reads the
         * activity's static canSetWallpaper and canShare flags.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            private PhotoSelectListener clickListener;

            public ThumbnailHolder(View itemView, int width, PhotoSelectListener selectListener) {
                super(itemView);

                clickListener = selectListener;

                itemView.setOnClickListener(this);

                // A long press offers a menu only if at least one of its actions is enabled.
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Size the thumbnail to the column width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be -1 while the adapter has pending updates; the
                    // value is passed on unchanged.
                    int index = this.getAdapterPosition();
                    clickListener.openPhotoDetail(index);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is stored as each item's id, and groups 1 and 3 are the ones
                // onContextItemSelected matches.
                int index = this.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * An inner class, so it can read and clear the activity's wallpaperPending flag. It shows the
     * success toast once per change started here and ignores wallpaper changes made by other apps.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
