/*
 * Holds the reporting switches received as JSON: whether reporting is open, the send interval in
 * seconds, the batch size, a secret, and the events to send at once. setData replaces every field
 * from one JSON string, while the setters change single fields.
 */
package qb.report.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    private boolean open = true;
    private int internalSeconds = 10; //  10s
    private int batchSize = 50;
    private String secret;

    /**
     * Event names sent immediately; setRealtimeEvents keeps the given list itself and
     * getRealtimeEvents returns it, so callers share one list.
     */
    private List<String> realtimeEvents = new ArrayList<>();

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Keys missing from the JSON fall back to defaults instead of keeping old values: {"batch":20}
     * yields open true, interval 10, batch 20, an empty secret and no realtime events. Empty input
     * or unparseable JSON leaves every field unchanged.
     */
    public void setData(String config) {
        if (TextUtils.isEmpty(config)) return;
        JSONObject object = null;
        try {
            object = new JSONObject(config);
        } catch (JSONException e) {
            ReportLog.error(e, "RemoteConfig setData json");
        }
        if (null == object) return;
        open = object.optBoolean("open",  true);
        internalSeconds = object.optInt("internal", 10);
        batchSize = object.optInt("batch", 50);
        secret = object.optString("secret","");
        realtimeEvents.clear();
        JSONArray realtime = object.optJSONArray("realtime_event");
        if(null != realtime){
            for (int j=0,S = realtime.length(); j<S; j++){
                // Empty entries are skipped, so ["a",""] keeps only a.
                if(!TextUtils.isEmpty(realtime.optString(j, "")))
                    realtimeEvents.add(realtime.optString(j));
            }
        }
    }

    public void setRealtimeEvents(List<String> realtimeEvents) {
        this.realtimeEvents = realtimeEvents != null ? realtimeEvents : new ArrayList<String>();
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getInternalSeconds() {
        return internalSeconds;
    }

    public void setInternalSeconds(int internalSeconds) {
        this.internalSeconds = internalSeconds;
    }

    public List<String> getRealtimeEvents() {
        return realtimeEvents;
    }

    public boolean isOpen() {
        return open;
    }


    /**
     * Shows the secret only as *** when one is set.
     */
    @Override
    public String toString() {
        return "RemoteConfig{" +
                "open=" + open +
                ", internal=" + internalSeconds +
                ", batch=" + batchSize +
                ", secret='" + (TextUtils.isEmpty(secret) ? secret : "***") + '\'' +
                ", realtimeEvents=" + realtimeEvents +
                '}';
    }
}
