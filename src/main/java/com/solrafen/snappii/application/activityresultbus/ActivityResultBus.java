/*
 * Process-wide registry that hands out request codes and keeps an SBundle for each code until it
 * is removed. A caller registers a bundle with generateRequestCode, which stamps the code into it
 * as its action id. Later code looks the bundle up with getData. Once a bundle carries a result
 * code, it shows up in getFinishedResults and is dropped by clearFinishedResults or removeData.
 */
package com.solrafen.snappii.application.activityresultbus;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityResultBus {

    public static final int ACTIVITY_FOR_RESULT_MIN_ID = 10000;

    private static volatile ActivityResultBus instance = null;

    /**
     * Double-checked lazy creation: the volatile field lets the unlocked first check see a fully
     * built instance, and the lock keeps two threads from both creating one.
     */
    @SuppressWarnings("WeakerAccess")
    public static ActivityResultBus getInstance() {
        if (instance == null) {
            synchronized (ActivityResultBus.class) {
                if(instance == null) {
                    instance = new ActivityResultBus();
                }
            }
        }
        return instance;
    }

    private Map<Integer, SBundle> activityResultDataMap = new HashMap<>();

    private ActivityResultBus() {

    }

    /**
     * The same code is written into the bundle and used as its map key, so getData with that code
     * returns this bundle.
     */
    public int generateRequestCode(SBundle activityResultData) {
        Integer requestCode;
        requestCode = getNextRequestId();
        activityResultData.setActionId(requestCode);
        activityResultDataMap.put(requestCode, activityResultData);
        return requestCode;
    }

    public SBundle getData(int requestCode) {
        return activityResultDataMap.get(requestCode);
    }

    public void removeData(int requestCode) {
        activityResultDataMap.remove(requestCode);
    }

    private boolean isEmpty() {
        return activityResultDataMap.size() == 0;
    }

    // Assume than we have ACTIVITY_FOR_RESULT_MIN_ID - Integer.MAX_VALUE map keys.
    private Integer getNextRequestId() {
        Integer nextMax;
        // Codes grow from the current largest key: an empty map gives 10000, then 10000 + 10000 +
        // 1 = 20001, then 30002. Removing the largest key lets the next code repeat a value handed
        // out before.
        if(isEmpty()) {
            nextMax = ACTIVITY_FOR_RESULT_MIN_ID;
        } else {
            Integer maxCurrentId = Collections.max(activityResultDataMap.keySet());
            nextMax = maxCurrentId + ACTIVITY_FOR_RESULT_MIN_ID + 1;
        }

        return nextMax;
    }

    /**
     * Returns a new map holding only the entries whose bundle has a result code; the bundles in it
     * are the stored objects themselves.
     */
    public Map<Integer, SBundle> getFinishedResults() {
        Map<Integer, SBundle> result = new HashMap<>();
        for(Map.Entry<Integer, SBundle> entry : activityResultDataMap.entrySet()) {
            if(entry.getValue().getResultCode() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public void clearFinishedResults() {
        Iterator<Map.Entry<Integer, SBundle>> iterator = activityResultDataMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, SBundle> entry = iterator.next();
            if(entry.getValue().getResultCode() != null) {
                iterator.remove();
            }
        }
    }
}
