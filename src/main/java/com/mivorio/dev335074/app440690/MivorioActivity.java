package com.mivorio.dev335074.app440690;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate calls setContentView(), sets the layout's toolbar as the
 * action bar and offers Up to the first parent class when isParentReachable(). After creation it
 * hands the toolbar theme's colours to onToolbarSwatchReady, and after each start it posts
 * onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks the screens share through a static field.
     */
    public static class ActivityDefaults {

        /** The parent is reachable when the screen names one. The style is not consulted. */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** color is -1 without a toolbar colour, titleTextColor is -1 without a toolbar theme. */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary, -1),
                theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().post(delayedAdLoad);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Adds nothing of its own; show says whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /** Up starts the first parent screen, over this one, and finishes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
