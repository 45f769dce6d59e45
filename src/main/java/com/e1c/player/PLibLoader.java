/*
 * Loads native libraries through System.loadLibrary and records each one that succeeds, so a name
 * is loaded at most once. Names can be queued for a later batch with loadDelayed, or posted to the
 * UI thread of a stored Activity with loadAsync, and both paths end in staticLoad. Every public
 * method is synchronized on the class, which guards the shared queue, the loaded map and the
 * Activity.
 */
package com.e1c.player;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PLibLoader {
    static synchronized public void setActivity(Activity activity){
        PLogger.write("setActivity start ");
        m_Activity = activity;
        PLogger.write("setActivity end ");
    }

    static synchronized public void registerForDelayedLoad(String name) {
        PLogger.write("PLibLoader::registerForDelayedLoad: " + name);

        // A map entry above zero marks a successful load, so such names are never queued again.
        if (m_LoadedLibs.containsKey(name) && m_LoadedLibs.get(name) > 0)
            return;

        m_LibsForDelayedLoad.add(name);
    }

    static synchronized public boolean staticLoad(String name) {
        PLogger.write("PLibLoader::staticLoad: started " + name);

        if (m_LoadedLibs.containsKey(name) && m_LoadedLibs.get(name) > 0)
            return true;

        boolean success = false;
        try
        {
            System.loadLibrary(name);

            PLogger.write("PLibLoader::staticLoad: " + name + " loaded");
            success = true;
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            PLogger.write("PLibLoader::staticLoad: " + name + " load failed: " + e.getMessage());
        }

        // Failures are not recorded, so a later call tries the same library again.
        if (success)
            m_LoadedLibs.put(name, 1);

        return success;
    }

    static synchronized public void loadDelayed() {
        PLogger.write("loadDelayed");

        // staticLoad takes the same class lock this thread already holds, so calling it from
        // inside the loop does not block.
        for (String name : m_LibsForDelayedLoad)
        {
            if (m_LoadedLibs.containsKey(name) && m_LoadedLibs.get(name) > 0)
                continue;

            staticLoad(name);
        }

        // The queue is cleared even for names that failed, so a later loadDelayed will not retry
        // them.
        m_LibsForDelayedLoad.clear();
    }

    static synchronized public void loadAsync(String name){

        PLogger.write("PLibLoader::loadAsync started " + name);

        if (m_LoadedLibs.containsKey(name) && m_LoadedLibs.get(name) > 0)
            return;

        // Before setActivity has been called, loadAsync returns without loading anything.
        if (m_Activity == null)
            return;

        // The runnable runs later on the UI thread, after this method has released the lock;
        // staticLoad then takes the lock again.
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (PLibLoader.staticLoad(name))
                        PLogger.write("PLibLoader::load: " + name + " loaded");
                } catch (Exception e) {
                    PLogger.write("PLibLoader::load: " + name + " load failed: " + e.getMessage());
                }
            }
        });
        PLogger.write("PLibLoader::loadAsync end ");
    }

    static private Set<String> m_LibsForDelayedLoad = new HashSet<String>();
    static private Map<String, Integer> m_LoadedLibs = new HashMap<String, Integer>();
    static private Activity m_Activity;
}
