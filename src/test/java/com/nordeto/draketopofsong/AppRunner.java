/*
 * Launches Audio471013 under Robolectric with a main/launcher intent, as a home screen would, with
 * AudioCacheService hosted so the screen's binding is served. It pumps the host until the track
 * list shows at least one title, then prints the screen's title and each track title indented
 * below it. Nothing is asserted; the output is for a person to read.
 */
package com.nordeto.draketopofsong;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app in its host, Robolectric: opens the screen Audio471013 as a launcher would, lets
 * its playlist load and prints what the screen lists. Run it with
 * {@code mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() {
        ServiceHost host = new ServiceHost(AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), Audio471013.class);
        Activity screen = Robolectric.buildActivity(Audio471013.class, launch).setup().get();
        // titles also idles the main looper on each check, so the posted list updates land while
        // the host runs its work.
        host.runUntil(() -> !AudioScreenTest.titles(screen).isEmpty());

        List<String> titles = AudioScreenTest.titles(screen);
        System.out.println(screen.getTitle());
        for (String title : titles) {
            System.out.println("  " + title);
        }
    }
}
