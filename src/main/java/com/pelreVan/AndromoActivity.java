/*
 * Subclasses supply the layout, the toolbar flags and an ordered list of parent class names, and
 * this class wires them into the activity lifecycle. onCreate sets the layout, then either hides
 * the action bar or shows its Up arrow according to isParentReachable. onPostCreate reports no
 * toolbar colours. When Up is tapped, the first parent name that Class.forName can load is started
 * with CLEAR_TOP and this screen finishes; NavigationHelper runs the same lookup from outside.
 */
package com.pelreVan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: inflates the screen's layout through {@link #setContentView()}, shows
 * its title in the action bar, and navigates up to the first parent class named by
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent class names is a class of this app.
         */
        public boolean canReachParent(Activity activity, String style) {
            // Activities not derived from AndromoActivity give false before any class lookup; for
            // the rest the answer depends on whether a parent name loads, not on
            // isParentReachable.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Only decides whether the Up arrow is shown; onOptionsItemSelected does its own parent lookup
     * and does not consult this flag.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Inflates the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created with the toolbar's colours: the dark primary colour and the
     * highlight, each -1 when there is none, so the screen takes its colours from the theme.
     */
    protected void onToolbarSwatchReady(int primaryDark, int highlight) {
    }

    /**
     * Called when an ad may be loaded again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so the action bar configured below is the one in place
        // after the layout is set.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // Null when the theme provides no action bar; then neither the Up arrow nor hiding is
        // applied.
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
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent;
        // The parent is looked up only for the home item; with names [x.A, x.B] where only x.B
        // loads, Up starts x.B.
        if (item.getItemId() == android.R.id.home && (parent = findParentClass()) != null) {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        // An empty array, or no name that loads, gives null, which onOptionsItemSelected treats as
        // no parent.
        for (String className : getParentClassNamesArray()) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        return null;
    }
}
