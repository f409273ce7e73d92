/*
 * Walks the app from its launcher activity through each screen it starts by itself, saving a
 * picture of every screen and printing where it ends. The launcher activity is looked up from the
 * manifest, then a loop alternates a save, a 2.1 second clock advance and a check for a newly
 * started activity, building that one when there is one. The loop stops at the first screen that
 * starts nothing within that time.
 */
package com.tordezo.coolchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in its host, for the README's start command (not part of the test run): the
 * manifest's launcher activity starts with the real application and the stand-in backend, the
 * splash's two seconds pass, each screen shown is saved under target/screens, and the screen left
 * on top is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in backend on 127.0.0.1:" + com.tordezo.coolchat.standin.Backend.HTTP_PORT
                + " (HTTP) and :" + com.tordezo.coolchat.standin.Backend.SOCKET_PORT + " (IM socket)");
        // The launcher is resolved through the package manager rather than named, so the walk
        // starts wherever the manifest points.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        int shown = 0;
        while (true) {
            // shown numbers the files in order, so the first screen is saved as 1- followed by its
            // class name and .png.
            save(screen, ++shown);
            // 2100 ms passes the splash's two second timer with a little margin.
            TestHost.idleFor(2100);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("On screen: " + screen.getClass().getName());
    }

    private static void save(Activity screen, int index) throws IOException {
        // Idling first lets posted layout and drawing work finish, so the picture shows the
        // settled screen; the decor view must already have a size, as setup() gives it.
        TestHost.idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, index + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + screen.getClass().getName() + " (" + file + ")");
    }
}
