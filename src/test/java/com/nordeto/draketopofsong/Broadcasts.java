/*
 * Registers one receiver with LocalBroadcastManager for the listed short names and keeps every
 * intent it receives, in arrival order, for the life of the object. of filters the kept intents by
 * name, and last reads one string extra from the newest match. Short names become full actions by
 * turning each dot into ".broadcast.".
 */
package com.nordeto.draketopofsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts, named as "FileDownloader.DOWNLOADED", "AudioCache.SAVED"... */
final class Broadcasts extends BroadcastReceiver {

    /**
     * The list only grows; every test makes its own Broadcasts, so nothing carries over between
     * tests.
     */
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(action(name));
        // The DEFAULT category is added so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    private static String action(String name) {
        // Every dot is replaced: "AudioCache.SAVED" becomes
        // "com.nordeto.draketopofsong.AudioCache.broadcast.SAVED".
        return "com.nordeto.draketopofsong." + name.replace(".", ".broadcast.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> of(String name) {
        List<Intent> intents = new ArrayList<>();
        // The name is expanded again here and compared exactly, so a name never registered simply
        // gives an empty list.
        for (Intent intent : received) if (intent.getAction().equals(action(name))) intents.add(intent);
        return intents;
    }

    /** The extra (named without its prefix) of the last such broadcast, or null when none came. */
    String last(String name, String extra) {
        List<Intent> intents = of(name);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1).getStringExtra("com.nordeto.draketopofsong.extra." + extra);
    }
}
