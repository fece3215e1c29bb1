/*
 * Stand-in for the launcher: the README's start command runs this class through JUnitCore (it is
 * not a test; Surefire leaves it alone). It scans the folder given by -Dmusic=... into the media
 * store stand-in (none: an empty library), grants the permissions, lets MediaPlayer take any file,
 * starts SplashActivity as the launcher would, lets it open MainActivity, prints the texts the
 * screen shows (top to bottom) and saves a picture of it to -Dshot=... (target/screen.png).
 */
package com.dallavan.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music", "");
        MediaStoreProvider media = Host.media();
        if (!music.isEmpty()) {
            System.out.println(media.scan(new File(music)) + " songs found in " + music);
        }
        Host.grantAll();
        Host.playAnyFile();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Host.settle();
        MainActivity main = Host.nextActivity(MainActivity.class);
        Host.settle();

        View decor = main.getWindow().getDecorView();
        DisplayMetrics display = main.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);

        List<View> shown = new ArrayList<>();
        collectShown(decor, shown);
        List<TextView> texts = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i) instanceof TextView && !covered(shown, i)) texts.add((TextView) shown.get(i));
        }
        texts.sort((a, b) -> {
            int[] pa = new int[2], pb = new int[2];
            a.getLocationOnScreen(pa);
            b.getLocationOnScreen(pb);
            return pa[1] != pb[1] ? pa[1] - pb[1] : pa[0] - pb[0];
        });
        for (TextView text : texts) System.out.println(text.getText());

        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels,
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "target/screen.png")).getAbsoluteFile();
        shot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + shot);
    }

    /** The shown views at least partly on the screen, in drawing order; TextViews only with text. */
    private static void collectShown(View view, List<View> shown) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (!(view instanceof TextView) || ((TextView) view).getText().toString().trim().length() > 0) {
            shown.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectShown(group.getChildAt(i), shown);
        }
    }

    /** Whether a view drawn later with an opaque background hides the view at that index. */
    private static boolean covered(List<View> shown, int index) {
        Rect rect = new Rect(), other = new Rect();
        shown.get(index).getGlobalVisibleRect(rect);
        for (int i = index + 1; i < shown.size(); i++) {
            View view = shown.get(i);
            if (view.getBackground() != null && view.getAlpha() == 1
                    && view.getBackground().getOpacity() == PixelFormat.OPAQUE
                    && view.getGlobalVisibleRect(other) && other.contains(rect)) {
                return true;
            }
        }
        return false;
    }
}
