package com.mivorio.dev385961.app363563;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * This {@link ContentProvider} allows openAssetFile to be used to supply content from
 * app assets.  This does NOT support the older openFile method.
 */
public class FileAssetProvider extends ContentProvider {

    private AssetManager assets;

    private static String buildErrorMessage(Uri uri) {
        return MivorioApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Returns a single row describing the asset; the size column is only included
     * when the asset's length could be determined.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String assetPath = uri.getPath();
        assetPath = assetPath.substring(1);

        AssetFileDescriptor descriptor = null;
        long length = 0;

        if (assetPath != null) {
            try {
                descriptor = assets.openFd(assetPath);
                if (descriptor != null) {
                    length = descriptor.getLength();
                }
            } catch (IOException e) {
                // Do nothing.  File was null or not found.
            } finally {
                try {
                    if (descriptor != null) {
                        descriptor.close();
                    }
                } catch (IOException e2) {
                    // Do nothing
                }
            }
        }

        String[] columnsArray = length == 0 ? (new String[]{OpenableColumns.DISPLAY_NAME, "mime_type", "_data"}) : (new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type", "_data"});

        MatrixCursor matrixCursor = new MatrixCursor(columnsArray);
        matrixCursor.addRow(length == 0 ? (new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()}) : (new Object[]{uri.getLastPathSegment(), Long.valueOf(length), "image/jpeg", uri.getLastPathSegment()}));
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    /**
     * Opens the asset named by the URI path.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String assetPath = uri.getPath();
        assetPath = assetPath.substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

    }

    /**
     * Opens the asset named by the URI path; the mime type filter is ignored.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String assetPath = uri.getPath();
        assetPath = assetPath.substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }
}
