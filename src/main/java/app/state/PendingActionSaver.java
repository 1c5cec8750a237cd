/*
 * Process-wide singleton that records deferred fragment actions per caller-chosen key: one
 * fragment class name to finish and a list of start Bundles. The adders create the key's inner map
 * on demand through ensureKey. The getters return null for an unknown key and hand out the stored
 * list itself, and remove drops everything kept for a key. The public methods are synchronized on
 * the one instance, so they share a single lock.
 */
package app.state;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

public class PendingActionSaver {

    /**
     * The holder class delays creating the instance until getInstance first touches it, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final PendingActionSaver INSTANCE = new PendingActionSaver();
    }

    private PendingActionSaver() {
    }

    public static PendingActionSaver getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * pending info
     * key:   where the pending happen, similar to a unique id.
     * value: fragment class name
     * value: fragment final args bundle
     */
    Map<String, Map<String, Object>> pendingActions = new HashMap<>();


    public synchronized void addFinishFragment(String key, String finishFragmentCls) {
        Logger.debug("AfterSaveStateDataSaver", "add pending finish action, key: "+key+" fragment: "+finishFragmentCls);
        ensureKey(key);
        Map<String, Object> pendingAction = pendingActions.get(key);
        // A second call for the same key replaces the earlier class name, unlike pending starts,
        // which accumulate.
        pendingAction.put("statedatasaver:finishfrag", finishFragmentCls);
        pendingActions.put(key, pendingAction);
    }

    public synchronized void addPendingStart(String key, Bundle startParam) {
        Logger.debug("AfterSaveStateDataSaver", "add pending action, key: "+key);
        ensureKey(key);
        Map<String, Object> pendingAction = pendingActions.get(key);
        // Unchecked cast: below, the value under this inner key is only ever written as a List of
        // Bundle.
        List<Bundle> params = (List<Bundle>) pendingAction.get("statedatasaver:startfrag");
        if (null == params) params = new ArrayList<>();
        params.add(startParam);
        pendingAction.put("statedatasaver:startfrag", params);
        pendingActions.put(key, pendingAction);
    }


    /**
     * Not synchronized itself; it relies on being called from the synchronized adders.
     */
    void ensureKey(String key) {
        if (!pendingActions.containsKey(key)) {
            pendingActions.put(key, new HashMap<>());
        }
    }

    public synchronized String getFinishFragment(String key) {
        Map<String, Object> pendingAction = pendingActions.get(key);
        if (null == pendingAction) return null;
        return (String) pendingAction.get("statedatasaver:finishfrag");
    }

    public synchronized List<Bundle> getPendingStarts(String key) {
        Logger.debug("AfterSaveStateDataSaver", "get pending action, key: "+key);
        Map<String, Object> pendingAction = pendingActions.get(key);
        if (null == pendingAction) return null;
        return (List<Bundle>) pendingAction.get("statedatasaver:startfrag");
    }

    public synchronized void remove(String key) {
        pendingActions.remove(key);
    }
}
