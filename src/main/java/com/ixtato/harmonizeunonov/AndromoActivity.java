package com.ixtato.harmonizeunonov;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and title, adds an options-menu entry for
 * each other screen of getActivityClasses(), hands the theme's colours to applyColors once the
 * screen is built, and loads the ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Menu group of the entries that open the other screens. */
    private static final int SCREENS_GROUP = 1000;

    /** Decides whether a screen shows ads of a given kind; "none" shows none. */
    public static class AdChecker {

        public boolean shouldShowAds(Context context, String adType) {
            return adType != null && !"none".equals(adType);
        }
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean areAdsEnabled();

    protected abstract void setContentLayout();

    /** Applies the theme's primary colour and the controls' colour (-1: the toolbar theme's). */
    protected abstract void applyColors(int color, int dsColor);

    /** Drops the ads shown before; a screen then loads its own. */
    public void reloadAds() {
        AdManager.reset();
    }

    protected void setTitleResource(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (areAdsEnabled()) {
            reloadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Adds an entry for each other screen, titled with its label. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].equals(getClass().getName())) {
                CharSequence label = classes[i];
                try {
                    label = getPackageManager().getActivityInfo(new ComponentName(this, classes[i]), 0)
                            .loadLabel(getPackageManager());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                menu.add(SCREENS_GROUP, Menu.FIRST + i, Menu.NONE, label);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == SCREENS_GROUP) {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId() - Menu.FIRST]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
