package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's content view, sets up the toolbar, navigates Up
 * to the parent screen, logs the screen view and loads the ads again after a delay.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Checks whether the Up navigation of a screen leads anywhere: the screen's first parent
     * class exists and is not the screen itself.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String theme) {
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The style laid over the theme of a detail screen, or 0. */
    protected int getDetailOverridesResId() {
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    /** Called with the toolbar's colour and its title's colour once the toolbar is set up. */
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
    }

    /** Called a moment after the screen is resumed, to load the ads again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int overrides = getDetailOverridesResId();
        if (overrides != 0) {
            getTheme().applyStyle(overrides, true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            actionBar.hide();
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is ready once the subclass has built its views in onCreate
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || !isToolbarEnabled()) {
            return;
        }
        TypedArray colors = actionBar.getThemedContext().obtainStyledAttributes(
                new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimary });
        int primaryColor = colors.getColor(0, -1);
        int titleTextColor = colors.getColor(1, -1);
        colors.recycle();
        onToolbarSwatchReady(primaryColor, titleTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Lets a screen add the base's menu after inflating its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
