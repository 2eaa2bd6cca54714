/*
 * Starts the app the way a launcher does, prints what its first screen shows and saves a picture
 * of it. The launch intent's component names the activity class, and AppHost starts it. find,
 * texts and indicator then read the toolbar, the visible playlist rows, the player texts, play and
 * pause visibility and the shuffle and repeat icons. NATIVE graphics mode makes drawing produce
 * real pixels. The qualifiers fix a 360 by 640 dp screen at xxhdpi, which is three pixels per dp,
 * so the display is 1080 by 1920 pixels.
 */
package com.lorrerel.jimi_hendrix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: launches the app as a launcher does, prints the screen, saves a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp
{
    private Activity activity;

    @Test
    public void start() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Class<?> cls = Class.forName(launch.getComponent().getClassName());
        activity = AppHost.install().launch(cls.asSubclass(Activity.class)).get();
        System.out.println("Launched " + cls.getName() + "\nToolbar title: " + ((Toolbar) find(R.id.toolbar)).getTitle());
        final RecyclerView recycler = find(R.id.recycler);
        System.out.println("Playlist: " + recycler.getAdapter().getItemCount() + " rows");
        // Only laid-out rows are children, so this can print fewer lines than the adapter's row
        // count above.
        for (int i = 0; i < recycler.getChildCount(); i++)
            System.out.println("  " + texts(recycler.getChildAt(i)));
        // The current time's colour serves as the active colour; an indicator tinted the same
        // colour prints as on.
        final int active = ((TextView) find(R.id.time_current)).getCurrentTextColor();
        System.out.println("Track: " + texts(find(R.id.track_title)) + "\nTime: " + texts(find(R.id.time_current))
                + " / " + texts(find(R.id.time_total)) + "\nPlay shown: " + find(R.id.play).isShown()
                + ", pause shown: " + find(R.id.pause).isShown() + "\nShuffle: " + indicator(R.id.indicator_shuffle, active)
                + "\nRepeat: " + indicator(R.id.indicator_repeat, active));

        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private <T extends View> T find(int id)
    {
        return activity.findViewById(id);
    }

    /** The visible texts in view. */
    private static String texts(View view)
    {
        // A hidden view, whether invisible or gone, gives an empty string and a text view gives
        // its text. A group gives its children's texts joined, and any other view gives an empty
        // string.
        if (view.getVisibility() != View.VISIBLE || view instanceof TextView)
            return view.getVisibility() != View.VISIBLE ? "" : ((TextView) view).getText().toString();
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            final String t = texts(((ViewGroup) view).getChildAt(i));
            // Empty texts add nothing, so no separator is doubled: children "A", "" and "3:00"
            // give "A | 3:00".
            s += s.isEmpty() || t.isEmpty() ? t : " | " + t;
        }
        return s;
    }

    /** Icon and tint, "on" in the active colour. */
    private String indicator(int id, int active)
    {
        final ImageView view = find(id);
        // 0 when the drawable was not made from a resource, which prints as "?".
        final int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        // Expects a PorterDuffColorFilter on the view; %08X prints its colour with alpha, for
        // example #FF000000 for opaque black.
        final int tint = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        return (res == 0 ? "?" : view.getResources().getResourceEntryName(res))
                + String.format(" #%08X ", tint) + (tint == active ? "on" : "off");
    }
}
