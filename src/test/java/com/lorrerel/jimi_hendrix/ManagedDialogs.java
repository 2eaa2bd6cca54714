/*
 * Makes Robolectric run Activity's real showDialog and removeDialog instead of ShadowActivity's
 * versions. The reflector interface calls the framework method directly. Both showDialog forms and
 * removeDialog go through it.
 */
package com.lorrerel.jimi_hendrix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity prepares a managed dialog only when it creates it, and its
 * removeDialog forgets the dialog without dismissing it; Android prepares it on every showDialog
 * and dismisses it on removeDialog. This lets Android's own code do both. It is registered for
 * every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Real
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    /**
     * The one-argument form is shadowed as well and passes a null bundle to the two-argument form,
     * so it cannot fall back to ShadowActivity's path.
     */
    @Implementation
    protected void showDialog(int id)
    {
        showDialog(id, null);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
