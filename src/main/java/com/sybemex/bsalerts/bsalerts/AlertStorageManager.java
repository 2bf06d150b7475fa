/*
 * Keeps the app's stored alerts as one in-memory list shared through a singleton, and mirrors it
 * into SharedPreferences as Gson JSON under the key "alerts". The list is loaded once at
 * construction. Each update or delete changes the list and then writes the whole list back with a
 * synchronous commit. Loading tries Gson first and falls back to a field-by-field org.json parse
 * when Gson fails or yields alerts without an id.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertStorageManager {

    /**
     * Loaded in the constructor; getAlerts hands out this same list.
     */
    private ArrayList<Alert> alerts;
    private Context context;
    private static AlertStorageManager instance = null;

    /**
     * The application context of the first context passed in is kept. Later calls ignore their
     * argument.
     */
    public static AlertStorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlertStorageManager(context);
        }

        return instance;
    }

    public AlertStorageManager(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    public void save() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(alerts);
        sharedPreferencesEditor.putString("alerts", json);
        // commit writes synchronously and returns whether it succeeded, which is only logged.
        boolean ok = sharedPreferencesEditor.commit();
        Log.e("", "Save (AlertStorageManager): " + (ok ? "worked" : "failed"));
    }

    /**
     * Starts from an empty list, and unparsable JSON leaves it empty. An element that is not an
     * object is skipped. Fields are read in order, so a missing key stops the reads there: an
     * element with only the first two keys keeps its id and message, and the rest stay at their
     * defaults. An alert is kept only if it got a non-empty id.
     */
    private void loadFromJson(String json) {
        alerts = new ArrayList<>();

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    Alert alert = new Alert();
                    try {
                        alert.setAlertId(jsonObject.getString("a"));
                        alert.setMessage(jsonObject.getString("b"));
                        alert.setCode(jsonObject.getString("c"));
                        alert.setIssueDate(new Date(jsonObject.getString("e")));

                        ArrayList<String> locationNames = new ArrayList<>();
                        JSONArray locationNamesArray = jsonObject.getJSONArray("g");

                        for (int j = 0; j < locationNamesArray.length(); j++) {
                            locationNames.add((String)locationNamesArray.get(j));
                        }

                        alert.setLocationNames(locationNames);
                        alert.setBti((float)jsonObject.getDouble("f"));
                        alert.setRead(jsonObject.getBoolean("h"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (alert.getAlertId() != null && alert.getAlertId().length() > 0) {
                        alerts.add(alert);
                    }
                }
            }
        }
    }

    public void load() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        // The empty default means nothing has been saved yet, which gives an empty list.
        String json = sharedPreferences.getString("alerts", "");

        if (json != null && json.length() != 0) {
            Log.e("!!!ALERTS", json);
            Gson gson = new Gson();
            try {
                alerts = gson.fromJson(json, new TypeToken<List<Alert>>() { }.getType());
                // Gson skips single-letter keys, which leaves the alerts without an id.
                for (Alert alert : alerts) {
                    if (alert.getAlertId() == null) {
                        loadFromJson(json);
                        break;
                    }
                }
            }
            catch (JsonSyntaxException | NumberFormatException e) {
                loadFromJson(json);
            }
        }
        else {
            alerts = new ArrayList<>();
        }
    }

    /**
     * Replaces the first alert with the same id in place, keeping its position: for [A, B, C] and
     * B', the add gives [A, B', B, C] and removing index 2 gives [A, B', C]. With no match the
     * alert is appended. Saves in both cases.
     */
    public void updateAlertOrAdd(Alert alert) {
        boolean didUpdate = false;

        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).getAlertId().equals(alert.getAlertId())) {
                alerts.add(i, alert);
                alerts.remove(i + 1);
                didUpdate = true;
                break;
            }
        }

        if (!didUpdate) {
            alerts.add(alert);
        }

        save();
    }

    /**
     * Removes only the first alert with a matching id, and saves even when none matched.
     */
    public void deleteAlert(Alert alert) {

        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).getAlertId().equals(alert.getAlertId())) {
                alerts.remove(i);
                break;
            }
        }

        save();
    }

    /**
     * Returns the first alert with this id, or null.
     */
    public Alert getAlertById(String alertId) {

        for (Alert alert : alerts) {
            if (alert.getAlertId().equals(alertId)) {
                return alert;
            }
        }

        return null;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
