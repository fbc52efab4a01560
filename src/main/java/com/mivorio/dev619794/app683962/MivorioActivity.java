package com.mivorio.dev619794.app683962;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content view and the action bar, with Up navigation
 * when a parent screen is reachable, and hands the toolbar colour to the screen once it is
 * created.
 */
public abstract class MivorioActivity extends FragmentActivity {

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's colour is known; -1 as the title colour means the toolbar theme's own. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** No screen of this app adds shared items to its options menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        /**
         * True when another screen that the app declares is named as a parent. The style names
         * the app's navigation look, and parents are reached the same way in each.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())
                        && new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
