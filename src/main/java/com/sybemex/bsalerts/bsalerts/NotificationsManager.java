/*
 * Keeps the app's link to the alerts service: its credentials (app key, shared secret, access key
 * pair, device token, user name) and the locations being watched, each with its alert
 * subscriptions. Public methods build a JSON body and hand it to call, together with a Response
 * that updates fields, saves and runs the caller's callback, and a Failure that passes on what
 * went wrong. Order matters: provisionAccessKeys supplies the key that later requests carry,
 * register sets registered, and activate or login sets activated. isLoggedIn needs both flags.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that talks to the alerts service at UniversalSettings.alertsServiceUrl and keeps the
 * device's credentials and alert locations. Requests run one at a time on a background thread.
 * Their callbacks run on the main thread, which is also where the state changes, and every change
 * is saved through a NotificationsSnapshot so that it survives a restart.
 */
public class NotificationsManager implements Serializable
{
    /**
     * Internal name of the device's own location. Screens show StringManager.mobileLocationName.
     */
    public static final String kMobileLocationName = "MobileLocation";
    /**
     * Name of the file in the app's files directory that holds the snapshot; restore reads it and
     * save overwrites it whole.
     */
    private static final String kSnapshotFileName = "notifications_snapshot";
    private static final String TAG = "NotificationsManager";

    /**
     * Created by the first getInstance call and then kept for the process.
     */
    static NotificationsManager instance = null;

    String appKey;
    String sharedSecret;
    String gcmProjectNumber;
    boolean activated;
    String deviceToken;
    String userName;
    String sharedAccessKeySecret;
    String accessKey;
    /**
     * Together with activated, decides isLoggedIn.
     */
    boolean registered;
    /**
     * Keyed by location name, which stays the same while a disabled location has no uuid.
     */
    HashMap<String, StnLocation> locationsById = new HashMap<>();
    HashMap<String, Boolean> flagsById = new HashMap<>();

    /**
     * Transient, so serialization skips them; the constructor rebuilds them.
     */
    private transient Context context;
    private transient ExecutorService executor;
    private transient Handler mainHandler;

    /**
     * kUnauthorized is HTTP 401. kServerError is any other status of 300 or more, or an answer
     * that fails to parse. kNetworkError is a failed connection, write or read.
     */
    public enum ServerCallResult
    {
        kSuccess, kNetworkError, kUnauthorized, kServerError
    }

    public interface NetworkCallbackHandler
    {
        /**
         * message is null on success and may be an empty string when the service gave none.
         */
        void resultMessage(ServerCallResult result, String message);
    }

    public interface GetAlertTypeCallbackHandler
    {
        /**
         * alertTypes is keyed by code, and is null when the call failed.
         */
        void resultMessage(ServerCallResult result, String message, HashMap<String, AlertType> alertTypes);
    }

    /**
     * A place found by the location search.
     */
    public static class SearchLocation implements Serializable
    {
        /**
         * All four fields stay unset in the attribution row that executeLocationSearchQuery
         * appends.
         */
        public String name;
        public String fullName;
        public double lat;
        public double lng;

        public String getFullName() {
            return fullName;
        }
    }

    /**
     * What a successful call does with the service's answer, on the main thread.
     */
    private interface Response
    {
        /**
         * A JSONException or ClassCastException thrown here becomes a kServerError failure through
         * finish.
         */
        void handle(Object json) throws JSONException;
    }

    /**
     * What a failed call does, on the main thread.
     */
    private interface Failure
    {
        /**
         * result is never kSuccess here.
         */
        void failed(ServerCallResult result, String message);
    }

    /**
     * The first call builds the instance from the application context and then restores the
     * snapshot, so saved state is in place before the instance is returned.
     */
    public static NotificationsManager getInstance(Context c)
    {
        if (instance == null)
        {
            instance = new NotificationsManager(c.getApplicationContext());
            instance.restore();
        }
        return instance;
    }

    /**
     * The single-thread executor runs requests in the order they were queued, and the handler
     * posts results to the main looper.
     */
    private NotificationsManager(Context context)
    {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private File snapshotFile()
    {
        return new File(context.getFilesDir(), kSnapshotFileName);
    }

    /**
     * With no file, the field defaults stay. A failed read is only logged.
     */
    private void restore()
    {
        if (!snapshotFile().exists())
            return;

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(snapshotFile())))
        {
            ((NotificationsSnapshot) in.readObject()).restoreTo(this);
        }
        catch (IOException | ClassNotFoundException e)
        {
            Log.e(TAG, "Restore failed", e);
        }
    }

    /**
     * Each call writes the whole state. An I/O failure is logged, and the in-memory state carries
     * on unsaved.
     */
    private void save()
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(snapshotFile())))
        {
            out.writeObject(new NotificationsSnapshot(this, this));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Save failed", e);
        }
    }

    /**
     * A null stream gives an empty string. The loop stops at end of stream, where read returns -1,
     * or on a zero-byte read. An empty answer then fails JSON parsing in call.
     */
    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /**
     * Sends one request with the access key, off the main thread, and hands the parsed answer to
     * the response, or the kind of failure to the failure, back on the main thread.
     */
    private void call(final String method, final String path, final Object body, final Response response, final Failure failure)
    {
        // The key pair is copied now, on the calling thread, so a request already queued uses the
        // keys as they were when it was made.
        final String url = UniversalSettings.alertsServiceUrl + path;
        final String key = accessKey;
        final String keySecret = sharedAccessKeySecret;

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ServerCallResult result;
                String message = null;
                Object json = null;
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Ten seconds each for connecting and for reading; a timeout is an IOException
                    // and so counts as kNetworkError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Before provisionAccessKeys has run there is no key, so no access headers are
                    // sent.
                    if (key != null)
                    {
                        connection.setRequestProperty("X-Access-Key", key);
                        connection.setRequestProperty("X-Access-Key-Secret", keySecret);
                    }
                    if (body != null)
                    {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream())
                        {
                            // toString gives JSON text for both JSONObject and JSONArray bodies.
                            out.write(body.toString().getBytes("UTF-8"));
                        }
                    }

                    int status = connection.getResponseCode();
                    // Statuses below 400 carry their body on the input stream and the others on
                    // the error stream. Every answer must be JSON: an empty or non-JSON body
                    // raises JSONException and is reported as kServerError, even for a 2xx status.
                    json = new JSONTokener(read(status < 400 ? connection.getInputStream() : connection.getErrorStream())).nextValue();
                    if (status < 300)
                        result = ServerCallResult.kSuccess;
                    else
                    {
                        // Example: 200 or 201 is success, 401 is kUnauthorized, 404 or 500 is
                        // kServerError. An error body that is not a JSON object throws
                        // ClassCastException, which is caught below.
                        result = status == 401 ? ServerCallResult.kUnauthorized : ServerCallResult.kServerError;
                        message = ((JSONObject) json).optString("message");
                    }
                }
                catch (IOException e)
                {
                    result = ServerCallResult.kNetworkError;
                    message = e.toString();
                }
                catch (JSONException | ClassCastException e)
                {
                    result = ServerCallResult.kServerError;
                    message = e.toString();
                }

                final ServerCallResult finalResult = result;
                final String finalMessage = message;
                final Object finalJson = json;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Both outcomes are delivered on the main thread; only a failure is logged
                        // here.
                        if (finalResult == ServerCallResult.kSuccess)
                            finish(response, finalJson, failure);
                        else
                        {
                            Log.e(TAG, method + " " + path + ": " + finalResult + " " + finalMessage);
                            failure.failed(finalResult, finalMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the response and turns a parse or cast error inside it into a kServerError failure.
     * deleteLocation also uses it to run a response with no request, on the caller's thread.
     */
    private static void finish(Response response, Object json, Failure failure)
    {
        try
        {
            response.handle(json);
        }
        catch (JSONException | ClassCastException e)
        {
            failure.failed(ServerCallResult.kServerError, e.toString());
        }
    }

    /**
     * Takes names and values in alternating order. Example: json("a", 1, "b", null) gives {"a":1},
     * because org.json drops a name whose value is null. A non-finite double raises JSONException,
     * rethrown as IllegalArgumentException.
     */
    private static JSONObject json(Object... namesAndValues)
    {
        JSONObject object = new JSONObject();
        try
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * Ignores the result and message; a null onFailure makes the failure silent, as ping uses it.
     */
    private static Failure failed(final Runnable onFailure)
    {
        return new Failure()
        {
            @Override
            public void failed(ServerCallResult result, String message)
            {
                if (onFailure != null)
                    onFailure.run();
            }
        };
    }

    /**
     * The handler hears of the failure before onFailure runs; the handler must not be null.
     */
    private static Failure failed(final NetworkCallbackHandler handler, final Runnable onFailure)
    {
        return new Failure()
        {
            @Override
            public void failed(ServerCallResult result, String message)
            {
                handler.resultMessage(result, message);
                if (onFailure != null)
                    onFailure.run();
            }
        };
    }

    /**
     * Adapts a handler to the Runnable that a Response runs, reporting kSuccess with no message.
     */
    private static Runnable succeeded(final NetworkCallbackHandler handler)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                handler.resultMessage(ServerCallResult.kSuccess, null);
            }
        };
    }

    /**
     * New keys make a new device at the service, so the locations of the old ones are dropped.
     */
    public void provisionAccessKeys(final Runnable onSuccess, Runnable onFailure)
    {
        call("POST", "/accesskeys", json("appKey", appKey, "sharedSecret", sharedSecret), new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                // The old registration and activation belong to the old keys, so both flags are
                // reset and isLoggedIn is false until register and activate succeed again.
                // setSharedAccessKeySecret does not save by itself; the save below writes it with
                // the rest.
                accessKey = ((JSONObject) json).getString("accessKey");
                setSharedAccessKeySecret(((JSONObject) json).getString("accessKeySecret"));
                registered = false;
                activated = false;
                locationsById.clear();
                save();
                onSuccess.run();
            }
        }, failed(onFailure));
    }

    public void register(final Runnable onSuccess, Runnable onFailure)
    {
        call("POST", "/devices", json("deviceToken", deviceToken, "gcmProjectNumber", gcmProjectNumber), new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                // registered stays true from here until new keys are provisioned.
                userName = ((JSONObject) json).getString("userName");
                registered = true;
                save();
                onSuccess.run();
            }
        }, failed(onFailure));
    }

    private void setActivated(final boolean active, final Runnable onSuccess, Failure failure)
    {
        // The request has no body; the path chooses the action. activated changes only once the
        // service has answered.
        call("POST", active ? "/devices/activate" : "/devices/deactivate", null, new Response()
        {
            @Override
            public void handle(Object json)
            {
                activated = active;
                save();
                onSuccess.run();
            }
        }, failure);
    }

    public void activate(Runnable onSuccess, Runnable onFailure)
    {
        setActivated(true, onSuccess, failed(onFailure));
    }

    public void deactivate(Runnable onSuccess, Runnable onFailure)
    {
        setActivated(false, onSuccess, failed(onFailure));
    }

    /**
     * login and logout set the login state when called, before the request; the service's answer
     * confirms it.
     */
    public void login(NetworkCallbackHandler handler, Runnable onFailure)
    {
        activated = true;
        save();
        setActivated(true, succeeded(handler), failed(handler, onFailure));
    }

    public void logout(NetworkCallbackHandler handler, Runnable onFailure)
    {
        activated = false;
        save();
        setActivated(false, succeeded(handler), failed(handler, onFailure));
    }

    /**
     * Logs out when the service no longer counts this device as active. A failed ping changes
     * nothing.
     */
    public void ping()
    {
        // Without a login there is nothing to check, so no request is sent.
        if (!isLoggedIn())
            return;

        call("GET", "/devices/ping", null, new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                // A missing active field throws JSONException and so counts as a failure, which
                // changes nothing.
                if (!((JSONObject) json).getBoolean("active"))
                {
                    activated = false;
                    save();
                }
            }
        }, failed(null));
    }

    public boolean isLoggedIn()
    {
        return registered && activated;
    }

    /**
     * Entries are keyed by code, so a later entry with the same code replaces an earlier one. Any
     * missing field fails the whole parse.
     */
    private static HashMap<String, AlertType> parseAlertTypes(JSONArray array) throws JSONException
    {
        HashMap<String, AlertType> alertTypes = new HashMap<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            AlertType alertType = new AlertType();
            alertType.setUuid(object.getString("uuid"));
            alertType.setCode(object.getString("code"));
            alertType.setAlertTitle(object.getString("title"));
            alertType.setDescription(object.getString("description"));
            alertType.setCategory(object.getString("category"));
            alertType.setImmutable(object.getBoolean("immutable"));
            alertType.setSubscribed(object.getBoolean("subscribed"));
            alertTypes.put(alertType.getCode(), alertType);
        }
        return alertTypes;
    }

    /**
     * Registers the location at the service, enabled, with the service's alert types, and stores it
     * under its name.
     */
    public void initLocation(final StnLocation location, final Runnable onSuccess, Runnable onFailure)
    {
        // A null phone is left out of the body, because json drops null values.
        JSONObject body = json("name", location.getName(), "lat", location.getLat(), "lng", location.getLng(), "phone", location.getPhone());
        call("POST", "/locations", body, new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                JSONObject object = (JSONObject) json;
                location.setUuid(object.getString("uuid"));
                // A missing or JSON-null phone becomes null.
                location.setPhone(object.isNull("phone") ? null : object.getString("phone"));
                location.setSubscriptions(parseAlertTypes(object.getJSONArray("alertTypes")));
                location.setEnabled(true);
                // Stored only on success, replacing any location with the same name.
                locationsById.put(location.getName(), location);
                save();
                onSuccess.run();
            }
        }, failed(onFailure));
    }

    /**
     * Unregisters the location at the service. With remove false it stays in the list, disabled;
     * with remove true it leaves the list.
     */
    public void deleteLocation(final StnLocation location, final boolean remove, final Runnable onSuccess, Runnable onFailure)
    {
        Response forget = new Response()
        {
            @Override
            public void handle(Object json)
            {
                location.setUuid(null);
                location.setEnabled(false);
                if (remove)
                    locationsById.remove(location.getName());
                save();
                onSuccess.run();
            }
        };

        // A location that was never registered, or has already been unregistered, needs no
        // request: forget runs at once, on the calling thread.
        if (location.getUuid() == null)
            finish(forget, null, failed(onFailure));
        else
            call("DELETE", "/locations/" + location.getUuid(), null, forget, failed(onFailure));
    }

    /**
     * Adds every default location that the service lists, one after another.
     */
    public void addAllDefaultLocation(final Runnable onSuccess, final Runnable onFailure)
    {
        call("GET", "/locations/defaults", null, new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                JSONArray array = (JSONArray) json;
                List<StnLocation> locations = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    StnLocation location = new StnLocation(object.getString("name"));
                    location.setLat(object.getDouble("lat"));
                    location.setLng(object.getDouble("lng"));
                    location.setPhone(object.isNull("phone") ? null : object.getString("phone"));
                    locations.add(location);
                }
                // The parsed list goes to addLocations, which empties it as it works.
                addLocations(locations, onSuccess, onFailure);
            }
        }, failed(onFailure));
    }

    /**
     * Registers the head of the list and recurses from its success callback, so the requests go
     * out one after another. Example: three defaults give three POSTs in turn and then onSuccess.
     * If the second fails, onFailure runs, the first stays added and the third is never sent. An
     * empty list succeeds at once.
     */
    private void addLocations(final List<StnLocation> locations, final Runnable onSuccess, final Runnable onFailure)
    {
        if (locations.isEmpty())
            onSuccess.run();
        else
            initLocation(locations.remove(0), new Runnable()
            {
                @Override
                public void run()
                {
                    addLocations(locations, onSuccess, onFailure);
                }
            }, onFailure);
    }

    /**
     * Fetches the alert types of the active location and stores them on it. Without an active
     * registered location there is nothing to fetch, and the handler gets an empty map.
     */
    public void getSubscriptions(final GetAlertTypeCallbackHandler handler, final Runnable onFailure)
    {
        final StnLocation location = getActivateLocation();
        if (location == null || location.getUuid() == null)
        {
            handler.resultMessage(ServerCallResult.kSuccess, null, new HashMap<String, AlertType>());
            return;
        }

        call("GET", "/locations/" + location.getUuid() + "/subscriptions", null, new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                location.setSubscriptions(parseAlertTypes((JSONArray) json));
                save();
                handler.resultMessage(ServerCallResult.kSuccess, null, location.getSubscriptions());
            }
        }, new Failure()
        {
            @Override
            public void failed(ServerCallResult result, String message)
            {
                // On failure the map passed is null, not empty.
                handler.resultMessage(result, message, null);
                if (onFailure != null)
                    onFailure.run();
            }
        });
    }

    /**
     * Sends the subscribed flags of the given alert types of the active location.
     */
    public void subscribe(List<AlertType> alertTypes, NetworkCallbackHandler handler, Runnable onFailure)
    {
        JSONArray body = new JSONArray();
        for (AlertType alertType : alertTypes)
            body.put(json("code", alertType.getCode(), "subscribed", alertType.isSubscribed()));

        final Runnable onSuccess = succeeded(handler);
        call("POST", "/locations/" + getActivateLocation().getUuid() + "/subscriptions", body, new Response()
        {
            @Override
            public void handle(Object json)
            {
                // The answer is not read; save writes the current state.
                save();
                onSuccess.run();
            }
        }, failed(handler, onFailure));
    }

    /**
     * The query comes URL-encoded. Found places are followed by one empty entry, the row where the
     * search service's attribution is shown. A failed search finds nothing.
     */
    public void executeLocationSearchQuery(String query, final ResultHandler handler)
    {
        final List<SearchLocation> results = new ArrayList<>();
        Response found = new Response()
        {
            @Override
            public void handle(Object json) throws JSONException
            {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    SearchLocation location = new SearchLocation();
                    location.name = object.getString("name");
                    location.fullName = object.getString("fullName");
                    location.lat = object.getDouble("lat");
                    location.lng = object.getDouble("lng");
                    results.add(location);
                }
                // Example: two places found give three entries, the last with all fields unset.
                // When none are found the list is empty and gets no extra row.
                if (results.size() > 0)
                    results.add(new SearchLocation());
                handler.handleResult(results);
            }
        };

        // A parse error partway through also ends here, so the handler gets a fresh empty list and
        // not the places read so far.
        call("GET", "/search?q=" + query, null, found, new Failure()
        {
            @Override
            public void failed(ServerCallResult result, String message)
            {
                handler.handleResult(new ArrayList<SearchLocation>());
            }
        });
    }

    /**
     * This is the live map, so changes made through it are written only at the next save.
     */
    public HashMap<String, StnLocation> getLocations()
    {
        return locationsById;
    }

    public StnLocation getLocationWithName(String name)
    {
        return locationsById.get(name);
    }

    /**
     * The checked location, else the mobile location.
     */
    public StnLocation getActivateLocation()
    {
        // HashMap order is unspecified, so if more than one location were checked, any of them
        // could be returned. setActivateLocation leaves at most one stored location checked. When
        // nothing is checked and there is no mobile location, the result is null.
        for (StnLocation location : locationsById.values())
            if (location.isChecked())
                return location;
        return getLocationWithName(kMobileLocationName);
    }

    public void setActivateLocation(StnLocation activateLocation)
    {
        // Checks only the given location and clears all the others. A location not in the map, or
        // null, leaves none checked, so getActivateLocation falls back to the mobile location.
        for (StnLocation location : locationsById.values())
            location.setChecked(location == activateLocation);
        save();
    }

    /**
     * Tells the user the message, then runs the completion, if any.
     */
    public void manageNetworkError(ServerCallResult result, String message, Runnable completion)
    {
        Log.e(TAG, result + ": " + message);
        // Toast.show needs a thread with a looper, so call this from the main thread, where the
        // network callbacks run.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (completion != null)
            completion.run();
    }

    public String getAppKey()
    {
        return appKey;
    }

    /**
     * This setter and the three after it save at once.
     */
    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
        save();
    }

    public void setSharedSecret(String sharedSecret)
    {
        this.sharedSecret = sharedSecret;
        save();
    }

    public void setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
        save();
    }

    public void setGcmProjectNumber(String gcmProjectNumber)
    {
        this.gcmProjectNumber = gcmProjectNumber;
        save();
    }

    /**
     * Does not save; provisionAccessKeys calls save right after calling it.
     */
    public void setSharedAccessKeySecret(String sharedAccessKeySecret)
    {
        this.sharedAccessKeySecret = sharedAccessKeySecret;
    }
}
