/*
 * Checks that the manifest's launcher intent resolves to MainActivity, that its title bar shows
 * the expected icon and refresh drawables, and that PdfActivity goes through setup with no extras.
 */
package com.fennenor.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainActivityWithItsDrawablesAndPdfActivityStarts() {
        var context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        var main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The title bar is child 0 of child 0 of the content view, with the icon at index 0 and
        // the refresh button at index 2.
        var titleBar = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        titleBar = (ViewGroup) titleBar.getChildAt(0);
        assertEquals(R.drawable.app_icon, drawableOf((ImageView) titleBar.getChildAt(0)));
        assertEquals(R.drawable.pn_refresh, drawableOf((ImageButton) titleBar.getChildAt(2)));
        // PdfActivity gets the default intent, so no "url" extra; only a completed setup with a
        // decor view is required.
        assertNotNull(Robolectric.buildActivity(PdfActivity.class).setup().get().getWindow().getDecorView());
    }

    private static int drawableOf(ImageView view) {
        // The shadow reports the resource id the drawable was created from, so icons are compared
        // by id rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
