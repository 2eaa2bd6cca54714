/*
 * Base class for the app's screens. onCreate first calls the subclass's setContentView(), so the
 * layout exists before the toolbar is looked up. When isToolbarEnabled() allows it, R.id.toolbar
 * becomes the support action bar, and isParentReachable() decides whether the Up arrow shows.
 * onPostCreate then runs after the subclass's own onCreate and passes the resolved colorPrimary to
 * onToolbarSwatchReady. ParentChecker checks the names from getParentClassNamesArray() against the
 * activities this package declares.
 */
package com.lorrerel.jimi_hendrix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate inflates the subclass's layout through setContentView() and
 * makes its toolbar the action bar; onPostCreate hands the toolbar colour to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Implementations must inflate their layout here; onCreate calls this before it calls
     * findViewById for the toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /**
     * Names are relative to the package: ParentChecker prefixes each with the package name and a
     * dot.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected boolean getHandleCustomWindowColor()
    {
        // The default of false leaves the window colours to the theme.
        return false;
    }

    /**
     * toolbarColor is the theme's colorPrimary, or -1 when it does not resolve; controlColor -1
     * asks the subclass to take its colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor)
    {
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView();
        if (isToolbarEnabled())
        {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar simply gets no support action bar, and
            // getSupportActionBar later returns whatever the theme gives.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle bundle)
    {
        super.onPostCreate(bundle);
        // Runs after the subclass's onCreate has finished, so the colour reaches views that
        // already exist.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int resId)
    {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Returns true so the menu the subclass inflated is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean isDetail)
    {
        return true;
    }

    /**
     * Tells whether a screen has a parent to go up to: another activity of this app named in its
     * parent class list.
     */
    public static class ParentChecker
    {
        public boolean canReach(final Activity activity, final String style)
        {
            if (activity instanceof AndromoActivity)
            {
                // With package "com.x" and name "Main", the checked class is "com.x.Main".
                final String prefix = activity.getPackageName() + ".";
                for (final String name : ((AndromoActivity) activity).getParentClassNamesArray())
                {
                    final String className = prefix + name;
                    // The screen's own class is skipped, so an activity never counts as its own
                    // parent.
                    if (!className.equals(activity.getClass().getName()))
                    {
                        try
                        {
                            // getActivityInfo throws NameNotFoundException for a class the
                            // manifest does not declare as an activity, so reaching the return
                            // means the parent really exists.
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                            return true;
                        }
                        catch (PackageManager.NameNotFoundException ex)
                        {
                            // Not an activity of this app.
                        }
                    }
                }
            }
            // Also the result for an activity that is not an AndromoActivity, and for an empty
            // name list.
            return false;
        }
    }
}
