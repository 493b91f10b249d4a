/*
 * Runs the background location-tracking service. Each start command loads Settings, opens the
 * SQLite location store and builds the sync manager, then connects a GoogleApiClient with the
 * location and activity-recognition APIs; onConnected resumes tracking. App requests, activity
 * results, location results, geofence events, alarm intents and HTTP sync outcomes all arrive as
 * EventBus posts to the onEventBackgroundThread overloads, and replies go back as Bundles on the
 * same bus. Motion changes go through applyMotionState, which reconfigures heartbeat alarms, stops
 * continuous updates and starts a single-location LocationCollector; a finished collector feeds
 * the LocationResult handler, which persists through dispatchLocation and, while moving, starts
 * continuous fused updates. Shared fields such as isMoving, lastLocation, the stop-timeout state,
 * pendingLocationTasks and pendingSyncBundle are read and written across these handlers.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.location.LocationCollector;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, never bound (onBind returns null), and its own GoogleApiClient callback target.
 * onConnected is where tracking begins. onConnectionFailed only logs and onConnectionSuspended
 * does nothing, so the isConnected guards in the request methods turn later calls into no-ops.
 */
public class BackgroundGeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String primaryText = ActivityRecognitionService.TSLog.t("");
    private static final String secondaryText = ActivityRecognitionService.TSLog.t("");

    /**
     * Set at the start of every onStartCommand and cleared first in releaseResources, so
     * isInstanceCreated reports true from the first start command until onDestroy runs.
     */
    private static BackgroundGeolocationService instance = null;

    /**
     * Bound to the main looper, so ToneStartRunnable runs on the main thread whichever thread
     * called postDelayedEvent.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reason codes written into the relaunch intent by forceReloadActivity: 1 from
     * dispatchLocation, 2 from postMotionChange, 3 from the geofence handler and 4 from
     * handleHeartbeat.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE = 2;
    public static final int FORCE_RELOAD_GEOLOCATION = 3;
    public static final int FORCE_RELOAD_HEARTBEAT = 4;

    public static final String ACTION_START = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_STOP = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_START_GEOFENCES = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_SET_CONFIG = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GET_LOCATIONS = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_CHANGE_PACE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_ON_MOTION_CHANGE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_ON_GEOFENCE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_SYNC = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GET_ODOMETER = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_RESET_ODOMETER = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_ADD_GEOFENCE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_ADD_GEOFENCES = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GET_GEOFENCES = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_REMOVE_GEOFENCE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_REMOVE_GEOFENCES = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_PLAY_SOUND = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GET_CURRENT_POSITION = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_LOCATION_ERROR = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_HTTP_RESPONSE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_CLEAR_DATABASE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_INSERT_LOCATION = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_GET_COUNT = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_START_ON_BOOT = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_HEARTBEAT = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_SCHEDULE = ActivityRecognitionService.TSLog.t("");
    public static final String EVENT_MOTIONCHANGE = ActivityRecognitionService.TSLog.t("");
    public static final String EVENT_GEOFENCE = ActivityRecognitionService.TSLog.t("");
    public static final String ACTION_BEGIN_BACKGROUND_TASK = ActivityRecognitionService.TSLog.t("");

    public static final String GEOFENCE_ACTION_ENTER = ActivityRecognitionService.TSLog.t("");
    public static final String GEOFENCE_ACTION_EXIT = ActivityRecognitionService.TSLog.t("");
    public static final String GEOFENCE_ACTION_DWELL = ActivityRecognitionService.TSLog.t("");

    // Location errors
    public static final Integer LOCATION_ERROR_UNKNOWN = 0;
    /**
     * Codes placed in error bundles. DENIED comes from checkLocationEnabled when both checked
     * providers are off, TRACKING_MODE_DISABLED from handleSetMoving outside location-tracking
     * mode, and TIMEOUT from a LocationCollector that finished without a location.
     */
    public static final Integer LOCATION_ERROR_DENIED = 1;
    public static final Integer LOCATION_ERROR_NETWORK = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY = 100;
    public static final Integer LOCATION_ERROR_TRACKING_MODE_DISABLED = 101;
    public static final Integer LOCATION_ERROR_TIMEOUT = 408;

    public static final String LOCATION_OPTIONS_IS_MOVING = ActivityRecognitionService.TSLog.t("");
    public static final String LOCATION_OPTIONS_ODOMETER = ActivityRecognitionService.TSLog.t("");
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;  // Default timeout of acquiring a single location

    /**
     * Null while locations are available. checkLocationEnabled overwrites it on each call, and the
     * activity-recognition handler reads the old value before calling it to detect a switch
     * between denied and allowed. The LocationResult handler clears it, because a delivered
     * location shows locations work.
     */
    private Integer locationError = null;

    /** Instance accessors */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Keyed by LocationCollector.instanceId. The LocationResult handler routes a location whose
     * extras carry a task id to the matching entry. Entries leave the map when the collector has
     * enough locations or reports failure, and releaseResources stops any still here.
     */
    private Map<Integer, LocationCollector> pendingLocationTasks = new HashMap<>();

    // Background task states
    private Boolean isBackgroundTaskRunning = false;
    /**
     * Read from Settings.getEnabled() in loadSettings and forced true by resumeTracking. Many
     * reply paths end with stopSelf when it is false, so a service started only to answer a sync
     * or position request shuts down after answering. isBackgroundTaskRunning above becomes true
     * once the started event is posted and gates postServiceStarted and the full start path in
     * resumeTracking.
     */
    private Boolean isEnabled = false;

    // Tap into some services
    GoogleApiClient googleApiClient;
    /**
     * Non-null from the moment startLocationUpdates sets up continuous fused updates until
     * stopLocationUpdates removes them. startLocationUpdates returns early while it is set, which
     * keeps at most one continuous request.
     */
    PendingIntent locationPendingIntent;
    /**
     * Set together with locationPendingIntent and cleared with it. loadSettings and the elasticity
     * step change it in place and then call restartLocationUpdates so the fused provider receives
     * the new values.
     */
    LocationRequest locationRequest;
    /**
     * Created in onConnected for ActivityRecognitionService. startActivityUpdates and
     * stopActivityUpdates pass this same instance, so it must exist before resumeTracking requests
     * activity updates.
     */
    private PendingIntent activityPendingIntent;
    private LocationSyncManager httpSyncManager;
    private LocationStore locationStore;
    /**
     * Created in onStartCommand with the looper of the thread running it, the main thread for a
     * started service. startLocationUpdates posts its delayed runnable here, so it needs a start
     * command to have run first.
     */
    private Handler handler = null;

    /**
     * Kept so AlarmManager.cancel receives the exact PendingIntent that armed each alarm. Both
     * target LocationService with request code 0 and FLAG_CANCEL_CURRENT.
     */
    private PendingIntent heartbeatPendingIntent = null;
    private PendingIntent stopTimeoutPendingIntent = null;

    /** Current motion state; null when not yet known */
    private Boolean isMoving = null;
    /** Flag indicating the application is being force-reloaded into foreground */
    private Boolean isForceReloading = false;
    /**
     * Non-null while a sync started by syncPersistedLocations awaits its HTTP outcome. The
     * LocationEvent or VolleyError subscriber fills in the result, posts it and sets it back to
     * null. A sync request arriving while it is set is answered at once instead of starting a
     * second sync.
     */
    private Bundle pendingSyncBundle;
    /**
     * Intent of the most recent start command. getIntentAction reads an extra from it. The Bundle
     * subscriber, handleHeartbeat and dispatchLocation add or remove extras on it, which changes
     * what later reads of it return.
     */
    private Intent startIntent;
    /** Sound effects played when debug sounds are enabled */
    private ToneGenerator toneGenerator;
    private Boolean debugSounds = false;
    /**
     * Sliding window of at most 11 recent accuracies in arrival order, used by
     * updateMedianAccuracy.
     */
    private ArrayList<Float> accuracyHistory = new ArrayList<>();
    private Float medianAccuracy;

    // Locations
    private Location lastLocation;
    /**
     * Reference location for odometer legs and for the stationary snapshot taken by
     * startStopTimeout. processLocation replaces it with any location whose accuracy is within
     * Settings.MAXIMUM_LOCATION_ACCURACY, or with the first location when it is still null.
     */
    private Location bestAccuracyLocation;
    /**
     * Set when a single-location collector completes while the service is stationary.
     */
    private Location motionStartLocation;

    /**
     * Epoch milliseconds at which the stop-detection timeout was armed, or 0 when none is armed.
     * The activity and location handlers treat a value above 0 as a running timeout, and both
     * cancelStopTimeout and handleStopTimeout reset it to 0.
     */
    private long stopTimeoutStart = 0;
    /**
     * Copy of bestAccuracyLocation taken when the timeout starts. The LocationResult handler
     * measures new locations against it while stopTimeoutStart is above 0.
     */
    private Location stationaryLocation = null;
    /**
     * Set by loadSettings from a minutes setting. The first activity result timestamped after it
     * clears it and stops the service.
     */
    private Date pauseUntil;

    /**
     * Latest most probable activity. locationToJson and geofencingEventToJson embed it; it stays
     * null until the first activity result arrives.
     */
    private DetectedActivity detectedActivity;

    /**
     * Time of the last prune. The LocationResult handler prunes again once a full day has passed
     * since this time.
     */
    private Calendar lastPersistCheck;
    /**
     * Pending callbacks on it are removed in onDestroy when it is non-null.
     */
    private Handler shutdownHandler = null;

    /** Odometer**/
    private float odometer = 0;
    /**
     * Opened in onStartCommand and handed to Settings.init. handleGetGeofences reads the stored
     * geofence list directly from it.
     */
    private SharedPreferences preferences;

    /**
     * Set first in onDestroy, so a connection that completes after destruction is disconnected by
     * onConnected instead of starting tracking.
     */
    private Boolean isDestroyed = false;


    /**
     * Runs on every start command, in a fixed order: Settings.init precedes loadSettings, and the
     * store is created before the sync manager that wraps it. A start whose host activity is not
     * loaded is refused with START_NOT_STICKY. Otherwise the return value follows the
     * stopOnTerminate setting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        startIntent = intent;
        handler = new Handler();

        EventBus bus = EventBus.getDefault();

        // Checks and registers under the bus lock, the same lock releaseResources holds while
        // unregistering, so a repeated start command on a live service does not register it a
        // second time.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        // Open up an interface with shared preferences
        preferences = getSharedPreferences(ActivityRecognitionService.TSLog.t(""), Context.MODE_PRIVATE);
        // Every Settings read below, including those inside loadSettings, depends on this init.
        Settings.init(preferences);

        TSLog.logWrapped(ActivityRecognitionService.TSLog.t(""));
        this.loadSettings();
        TSLog.logEmpty();

        // Refusal path: shutdownService posts a failure bundle and stops the service, and
        // START_NOT_STICKY keeps the system from recreating it.
        if (!Settings.activityIsLoaded(this.getPackageName())) {
            this.shutdownService();
            return Service.START_NOT_STICKY;
        }

        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence message = ActivityRecognitionService.TSLog.t("");
            Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            TSLog.logWarning(message.toString());
        }

        locationStore = new SqliteLocationStore(getApplicationContext());
        locationStore.releaseAll();
        // Destroy locations older than maxDaysToPersist
        locationStore.prune(Settings.getMaxDaysToPersist());
        // Marks this prune as the reference point, so the LocationResult handler prunes next only
        // after a full day has passed.
        lastPersistCheck = Calendar.getInstance();

        // Instantiate HTTP sync manager
        this.httpSyncManager = new LocationSyncManager(this, locationStore);
        // A start command with this action syncs persisted locations right away. If tracking is
        // disabled, the method returns before any Play services client is built; several sync
        // reply paths then call stopSelf after answering.
        if (getIntentAction().equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            this.syncPersistedLocations();
            if (!isEnabled) {
                return Service.START_NOT_STICKY;
            }
        }
        // startId doubles as the notification id passed to startForeground.
        if (isEnabled && Settings.getForegroundService()) {
            startForegroundNotification(startId);
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Without Play services no client is built, so each method guarding on a null or
        // disconnected googleApiClient becomes a no-op. The app learns the reason through
        // postGoogleServicesError.
        if (ConnectionResult.SUCCESS == apiAvailability.isGooglePlayServicesAvailable(this)) {
            TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));

            // One client for the service: a repeated start command reuses it
            if (this.googleApiClient == null) {
                this.googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }
            // A repeat start on an already connected client calls onConnected directly with a null
            // hint, so the new start action is acted on. Otherwise onConnected runs when the
            // connection completes.
            if (this.googleApiClient.isConnected()) {
                this.onConnected(null);
            } else {
                this.googleApiClient.connect();
            }

        } else {
            int errorCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
            TSLog.logError(ActivityRecognitionService.TSLog.t("") + errorCode);

            this.postGoogleServicesError(errorCode);
        }

        // START_STICKY lets the system recreate the service after it is killed. With
        // stopOnTerminate set it stays stopped.
        return (Settings.getStopOnTerminate()) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    /**
     * Returns an extra of the last start intent, or an empty string when there is no intent or no
     * such extra, so callers can call equalsIgnoreCase on the result without a null check.
     */
    private String getIntentAction() {
        if ((this.startIntent != null) && this.startIntent.hasExtra(ActivityRecognitionService.TSLog.t(""))) {
            return this.startIntent.getStringExtra(ActivityRecognitionService.TSLog.t(""));
        }
        return "";
    }

    /**
     * Post the service-started event once.
     */
    private void postServiceStarted() {
        // Posts the started event once per run. The flag is set before posting, and only the
        // restart branch of the Bundle subscriber clears it again.
        if (this.isBackgroundTaskRunning) {
            return;
        }

        this.isBackgroundTaskRunning = true;
        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);

        EventBus.getDefault().post(bundle);
    }

    /** Run the service in the foreground with an ongoing notification that opens the app. */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification(int startId) {
        Context context = this.getApplicationContext();
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Falls back to the application label resource when no title is configured.
        String title = Settings.getNotificationTitle();
        if (title == null) {
            title = context.getString(ai.labelRes);
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(ai.icon);
        // The colour string goes through Color.parseColor and is applied only from API 21 on.
        if ((color != null) && (Build.VERSION.SDK_INT >= 21)) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        // These flags mark the notification as belonging to a foreground service and keep the user
        // from dismissing it.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        this.startForeground(startId, notification);
    }

    /**
     * Uses build() from Jelly Bean on and the older getNotification() before it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    /**
     * Start a stop-detection timeout.  Fires LocationService again after stopTimeout minutes
     */
    private void startStopTimeout() {
        // cancelStopTimeout clears stationaryLocation and stopTimeoutStart, so it must run before
        // the snapshot and the new start time are recorded; reversing the order would wipe both.
        this.cancelStopTimeout();

        // Snapshot the best-accuracy location to test against while the timeout runs.
        if (bestAccuracyLocation != null) {
            stationaryLocation = bestAccuracyLocation;
            TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + stationaryLocation);
        }

        this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));

        // Example: with stopTimeout 5 armed at 10:00:00, the RTC_WAKEUP alarm is set for 10:05:00
        // and wakes the device. A restart from the LocationResult handler moves the deadline out
        // again. The minute count is cast to int.
        stopTimeoutStart = System.currentTimeMillis();

        Calendar timer = Calendar.getInstance();
        timer.setTimeInMillis(stopTimeoutStart);
        timer.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        // Create an intent that resolves to the service we just started.
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService.TSLog.t(""));

        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent. The stored reference is
        // the one cancelStopTimeout and handleStopTimeout later cancel.
        stopTimeoutPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) this.getSystemService(ActivityRecognitionService.TSLog.t(""));
        am.set(AlarmManager.RTC_WAKEUP, timer.getTimeInMillis(), stopTimeoutPendingIntent);
    }

    /**
     * Cancel a running stop-detection timeout.
     */
    private void cancelStopTimeout() {
        // The alarm is cancelled only when one was armed, and a tone plays if the service is
        // moving. The state below is cleared in every case, so the activity handler and
        // applyMotionState can call this unconditionally.
        if ((stopTimeoutStart > 0) && (stopTimeoutPendingIntent != null)) {
            AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.t(""));
            am.cancel(stopTimeoutPendingIntent);
            TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));
            if (isTrackingMoving()) {
                this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
            }
        }
        stationaryLocation = null;
        stopTimeoutStart = 0;
    }

    /** Cancel the heartbeat-timer */
    private void cancelHeartbeat() {
        // Nulling the reference makes repeated calls harmless, which lets loadSettings cancel
        // before deciding whether to restart.
        if (heartbeatPendingIntent != null) {
            TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));

            AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.t(""));
            am.cancel(heartbeatPendingIntent);
            heartbeatPendingIntent = null;
        }
    }

    /** Start the heartbeat-timer with a certain interval in seconds */
    private void startHeartbeat(Integer interval) {
        // Cancelling first keeps a single repeating alarm. With interval 60, the first alarm fires
        // 60 s from now and then repeats every 60,000 ms, each one sent to LocationService.
        this.cancelHeartbeat();

        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));

        Calendar heartbeatCalendar = Calendar.getInstance();
        // first alarm will be triggered after interval seconds
        heartbeatCalendar.setTimeInMillis(System.currentTimeMillis());
        heartbeatCalendar.add(Calendar.SECOND, interval);

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService.TSLog.t(""));

        heartbeatPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.t(""));
        am.setRepeating(AlarmManager.RTC_WAKEUP, heartbeatCalendar.getTimeInMillis(), interval * 1000, heartbeatPendingIntent);
    }

    /** Stop-detection timeout fired: switch to the stationary state */
    private void handleStopTimeout() {
        // Clearing stopTimeoutStart and the intent before applyMotionState makes the
        // cancelStopTimeout inside it skip its alarm cancel and tone, since this timeout has
        // already fired.
        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));

        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.t(""));
        am.cancel(stopTimeoutPendingIntent);
        stopTimeoutPendingIntent = null;
        stopTimeoutStart = 0;
        stationaryLocation = null;

        this.applyMotionState(false);
    }

    /**
     * Builds a heartbeat bundle but posts nothing when no location has been seen yet.
     * heartbeatLocation is the same object as lastLocation, so the flag written into its extras
     * stays on lastLocation. In the background with force-reload-on-heartbeat set, the bundle
     * travels in the relaunch intent instead of the bus, and an extra is then removed from
     * startIntent.
     */
    private void handleHeartbeat() {
        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));
        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));

        if (lastLocation == null) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
            return;
        }
        Location heartbeatLocation = lastLocation;
        heartbeatLocation.getExtras().putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), locationToJson(heartbeatLocation, detectedActivity).toString());
        if (Settings.getForceReloadOnHeartbeat() && !this.isInForeground()) {
            this.forceReloadActivity(FORCE_RELOAD_HEARTBEAT, bundle);
            if ((this.startIntent != null) && this.startIntent.hasExtra(ActivityRecognitionService.TSLog.t(""))) {
                this.startIntent.removeExtra(ActivityRecognitionService.TSLog.t(""));
            }
        } else {
            EventBus.getDefault().post(bundle);
        }
    }

    /**
     * Signal that the Activity failed to load and stop the service.
     */
    private void shutdownService() {
        TSLog.logWrapped(ActivityRecognitionService.TSLog.t(""));
        TSLog.logTagged(this.getPackageName());
        TSLog.logTagged(ActivityRecognitionService.TSLog.t(""));

        // The failure bundle is posted before stopSelf; onDestroy and releaseResources follow
        // afterwards.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        EventBus.getDefault().post(bundle);
        this.stopSelf();
    }

    /**
     * Fails only when both checked providers are disabled, recording LOCATION_ERROR_DENIED;
     * success resets locationError to null. The activity handler relies on this side effect and
     * reads locationError before calling.
     */
    private Boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(ActivityRecognitionService.TSLog.t(""));
        if (!lm.isProviderEnabled(ActivityRecognitionService.TSLog.t("")) && !lm.isProviderEnabled(ActivityRecognitionService.TSLog.t(""))) {
            locationError = LOCATION_ERROR_DENIED;
            TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
            return false;
        }
        locationError = null;
        return true;
    }

    /**
     * Pass the Google Play Services error-code off to the main activity.
     */
    void postGoogleServicesError(int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        bundle.putInt(ActivityRecognitionService.TSLog.t(""), errorCode);

        EventBus.getDefault().post(bundle);
    }

    /**
     * Reloads Settings and copies the values this service caches: the odometer (replacing the
     * in-memory value), the enabled flag, debug sounds (kept as they are when the key is absent)
     * and a pause deadline. It also reapplies parameters to a live location request and rebuilds
     * the heartbeat. Called from onStartCommand and handleConfigChange.
     */
    private void loadSettings() {
        Settings.load();
        Bundle params = Settings.values;

        odometer = Settings.getOdometer();
        isEnabled = Settings.getEnabled();

        if (params.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            debugSounds = params.getBoolean(ActivityRecognitionService.TSLog.t(""), debugSounds);
        }

        if (params.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            int minutes = params.getInt(ActivityRecognitionService.TSLog.t(""), 0);
            if (minutes > 0) {
                // Minutes become milliseconds: 30 gives now + 1,800,000 ms. Zero or a negative
                // value leaves pauseUntil unchanged.
                pauseUntil = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
            }
        }
        // Configure location request
        if (locationRequest != null) {
            // Only a live continuous request is changed in place, and restartLocationUpdates then
            // removes and re-requests it so the fused provider sees the new values. Without a live
            // request, the next startLocationUpdates reads these settings itself.
            locationRequest.setPriority(Settings.getDesiredAccuracy());
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());

            restartLocationUpdates();
        }

        // The heartbeat is rebuilt only for a running, enabled, stationary service in
        // location-tracking mode with a positive interval. On a fresh service
        // isBackgroundTaskRunning is still false, so applyMotionState starts the heartbeat
        // instead.
        this.cancelHeartbeat();
        if (isEnabled && isBackgroundTaskRunning) {
            if (!this.isTrackingMoving() && Settings.isLocationTrackingMode() && (Settings.getHeartbeatInterval() > 0)) {
                this.startHeartbeat(Settings.getHeartbeatInterval());
            }
        }

        Settings.print();
    }

    /** Check internal state that motion is on.  Defaults to false. */
    private boolean isTrackingMoving() {
        return (isMoving != null) ? isMoving : false;
    }

    /**
     * Missing, null and empty tokens all return null. persistLocation and handleInsertLocation
     * start an automatic sync only for a non-null token.
     */
    @Nullable
    private String getSyncToken() {
        if (Settings.values.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            String token = Settings.values.getString(ActivityRecognitionService.TSLog.t(""));
            return ((token != null) && (token.length() > 0)) ? token : null;
        }
        return null;
    }

    /**
     * Only logs, with no retry. The client stays disconnected until a later start command calls
     * connect again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.logError(ActivityRecognitionService.TSLog.t(""));
    }

    /**
     * Entry point for tracking once the client connects; onStartCommand also calls it directly on
     * a repeat start. Settings that fail validation, or a service that is already destroyed, cause
     * a disconnect and no tracking.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (!Settings.isValid() || this.isDestroyed) {
            if (this.googleApiClient.isConnected()) {
                this.googleApiClient.disconnect();
            }
            return;
        }
        TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ActivityRecognitionService.TSLog.t(""));

        Intent intent = new Intent(this, ActivityRecognitionService.class);
        // FLAG_CANCEL_CURRENT gives a new PendingIntent on each connection. It must be in place
        // before resumeTracking, whose startActivityUpdates hands it to activity recognition.
        this.activityPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (this.startIntent != null) {
            TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + this.getIntentAction());
        }

        String action = this.getIntentAction();

        // For this start action, the caller's options extra is copied into a bundle and
        // handleGetCurrentPosition answers it. When locations are off an error is posted instead.
        // A disabled service then returns without resuming tracking, and it also stops itself if
        // locations were off.
        if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            Bundle bundle = new Bundle();

            if ((this.startIntent != null) && this.startIntent.hasExtra(ActivityRecognitionService.TSLog.t(""))) {
                bundle.putString(ActivityRecognitionService.TSLog.t(""), this.startIntent.getStringExtra(ActivityRecognitionService.TSLog.t("")));
            }
            if (this.checkLocationEnabled()) {
                this.handleGetCurrentPosition(bundle);
            } else {
                this.postLocationError(LOCATION_ERROR_DENIED);
                if (!this.isEnabled) {
                    this.stopSelf();
                }
            }
            if (!this.isEnabled) {
                return;
            }
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            // This start action resets the motion state to unknown, so the applyMotionState
            // reached through resumeTracking sees a change and takes its full path.
            this.isMoving = null;
        }

        // resumeTracking forces isEnabled to true, so every action that reaches here turns
        // tracking on.
        this.resumeTracking();
    }

    /**
     * [re]starts tracking
     */
    private void resumeTracking() {
        // Toggle enabled flag.
        this.isEnabled = true;
        // Clearing isForceReloading re-enables the bus posts in dispatchLocation and the geofence
        // relaunch that forceReloadActivity had suppressed. Both flags change even when the client
        // turns out to be disconnected just below.
        this.isForceReloading = false;
        // Start tracking if service-connection is good.
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));

            return;
        }
        String action = this.getIntentAction();

        // Two start actions switch the stored tracking mode before it is read; any other action
        // leaves the stored mode as it is.
        if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            Settings.setTrackingMode(ActivityRecognitionService.TSLog.t(""));
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            Settings.setTrackingMode(ActivityRecognitionService.TSLog.t(""));
        }
        TSLog.logMessage(ActivityRecognitionService.TSLog.t("") + Settings.getTrackingMode());

        // An already-running service only reapplies the stored motion state. When that equals the
        // current state, applyMotionState just requests one configured location.
        if (isBackgroundTaskRunning) {
            TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + Settings.getIsMoving());
            this.applyMotionState(Settings.getIsMoving());
            return;
        }
        /// Start services required for tracking-mode
        TSGeofence.init(this, googleApiClient);

        // Geofencing was initialised with the connected client just above. In location-tracking
        // mode, activity updates are requested first and the motion state is reset to unknown just
        // before applyMotionState, so the heartbeat, stop-updates and single-location path runs.
        if (Settings.isLocationTrackingMode()) {
            // start activity recognition systems
            this.startActivityUpdates();
            this.isMoving = null;
            // Fire an onMotionChange event immediately, get location.
            this.applyMotionState(Settings.getIsMoving());
        } else {
            // Outside location-tracking mode, no activity updates or continuous updates start
            // here. The service counts as stationary and asks for one configured location with
            // empty options.
            JSONObject config = new JSONObject();
            this.isMoving = false;

            this.requestLocationUpdate(config);
        }

        // Reached only on a full start; a service that is already running returns earlier.
        this.postServiceStarted();
    }

    /**
     * Answers a sync request in one of four ways. When a sync is pending, it replies at once. With
     * a URL and a network, it replies later through pendingSyncBundle. With a URL and no network,
     * it replies at once with an error string. With no URL, it replies at once with the stored
     * records. With a URL while the sync manager is already syncing, it only logs and posts
     * nothing.
     */
    private void syncPersistedLocations() {
        if (this.pendingSyncBundle != null) {
            // A sync is already in progress
            Bundle response = new Bundle();
            response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            response.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
            response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            EventBus.getDefault().post(response);
            return;
        }

        Bundle response = new Bundle();
        response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
        response.putString(ActivityRecognitionService.TSLog.t(""), "");
        // HTTP sync
        String url = Settings.getUrl();
        if (url != null) {
            if (httpSyncManager.isNetworkAvailable()) {
                if (!httpSyncManager.isSyncing()) {
                    this.pendingSyncBundle = response;
                    // The empty array is a placeholder; on success the LocationEvent subscriber
                    // adds the response text to this bundle.
                    JSONArray locations = new JSONArray();
                    response.putString(ActivityRecognitionService.TSLog.t(""), locations.toString());
                    httpSyncManager.startSync();
                } else {
                    TSLog.logDebug(ActivityRecognitionService.TSLog.t(""));
                }
            } else {
                response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
                EventBus.getDefault().post(response);
            }
        }
        // No url: load stored locations, remove them and pass them back via event-bus.
        else {
            // Records are deleted from the store before the reply is posted, so the store keeps no
            // copy of what is returned. An empty store still yields a success reply with an empty
            // array.
            List locations = locationStore.getAll();
            locationStore.deleteBatch(locations);
            JSONArray jsonLocations = new JSONArray();
            if (!locations.isEmpty()) {

                for (Iterator iterator = locations.iterator(); iterator.hasNext();) {
                    LocationRecord l = (LocationRecord) iterator.next();
                    jsonLocations.put(l.json);
                }
            }
            // Fire event with sync response
            response.putString(ActivityRecognitionService.TSLog.t(""), jsonLocations.toString());
            response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            EventBus.getDefault().post(response);

            if (!isEnabled) {
                this.stopSelf();
            }
        }
    }

    /** Handle updates to config-options. */
    private void handleConfigChange(Bundle bundle) {
        // loadSettings already restarts a live continuous request with the new values, so
        // startLocationUpdates below returns early in that case and acts only when moving without
        // one. Activity updates are requested again, which applies the new recognition interval.
        // The reply copies one value from the request bundle.
        TSLog.logWrapped(ActivityRecognitionService.TSLog.t(""));
        this.loadSettings();
        TSLog.logEmpty();
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), bundle.getString(ActivityRecognitionService.TSLog.t("")));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        EventBus.getDefault().post(result);

        this.startActivityUpdates();

        if (Settings.getIsMoving()) {
            this.startLocationUpdates();
        }
    }

    /**
     * Reads one geofence from the bundle. The entry, exit and dwell flags default to false and the
     * loitering delay to 0; the delay is read only when the dwell key is present. The reply's
     * success flag is set true only when TSGeofence.add returns normally. An
     * IllegalArgumentException becomes the reply's error message; other exceptions propagate. A
     * missing radius or coordinate reaches TSGeofence.add as 0, the Bundle getter default.
     */
    private void handleAddGeofence(Bundle bundle) {
        String identifier = bundle.getString(ActivityRecognitionService.TSLog.t(""));
        boolean notifyOnEntry = false;
        boolean notifyOnExit = false;
        boolean notifyOnDwell = false;
        int loiteringDelay = 0;

        if (bundle.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            notifyOnEntry = bundle.getBoolean(ActivityRecognitionService.TSLog.t(""));
        }
        if (bundle.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            notifyOnExit = bundle.getBoolean(ActivityRecognitionService.TSLog.t(""));
        }
        if (bundle.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            notifyOnDwell = bundle.getBoolean(ActivityRecognitionService.TSLog.t(""));
            if (bundle.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                loiteringDelay = bundle.getInt(ActivityRecognitionService.TSLog.t(""));
            }
        }

        Bundle response = new Bundle();
        response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        response.putString(ActivityRecognitionService.TSLog.t(""), identifier);
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), false);

        try {
            TSGeofence.add(identifier, bundle.getFloat(ActivityRecognitionService.TSLog.t("")), bundle.getDouble(ActivityRecognitionService.TSLog.t("")), bundle.getDouble(ActivityRecognitionService.TSLog.t("")), notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
            response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        } catch (IllegalArgumentException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));
            e.printStackTrace();
            response.putString(ActivityRecognitionService.TSLog.t(""), e.getMessage());
        }
        EventBus.getDefault().post(response);
    }

    /**
     * Parses the geofence list from a JSON string. A false result from TSGeofence.add attaches
     * TSGeofence.getErrors() to the reply, and a parse failure attaches its message.
     */
    private void handleAddGeofences(Bundle bundle) {
        Bundle response = new Bundle();
        response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        response.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), false);

        try {
            boolean result = TSGeofence.add(new JSONArray(bundle.getString(ActivityRecognitionService.TSLog.t(""))));
            response.putBoolean(ActivityRecognitionService.TSLog.t(""), result);
            if (!result) {
                response.putString(ActivityRecognitionService.TSLog.t(""), TSGeofence.getErrors());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.putString(ActivityRecognitionService.TSLog.t(""), e.getMessage());
        }
        EventBus.getDefault().post(response);
    }

    /** Handle app request to fetch monitored geofences */
    private void handleGetGeofences(Bundle bundle) {
        // The stored list is read from SharedPreferences. An unparsable value is logged, and the
        // reply then carries an empty array rather than an error.
        Bundle response = new Bundle();
        response.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        response.putString(ActivityRecognitionService.TSLog.t(""), bundle.getString(ActivityRecognitionService.TSLog.t("")));

        JSONArray geofences = new JSONArray();
        if (preferences.contains(ActivityRecognitionService.TSLog.t(""))) {
            try {
                geofences = new JSONArray(preferences.getString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t("")));
            } catch (JSONException e) {
                TSLog.logError(ActivityRecognitionService.TSLog.t(""));
                e.printStackTrace();
            }
        }
        response.putString(ActivityRecognitionService.TSLog.t(""), geofences.toString());
        EventBus.getDefault().post(response);
    }

    /**
     * Has three outcomes. Outside location-tracking mode it refuses with TRACKING_MODE_DISABLED.
     * With locations off it refuses with DENIED and also posts a separate location error.
     * Otherwise it applies the requested state and echoes it back. A missing moving key reads as
     * false, which means stationary.
     */
    private void handleSetMoving(Bundle params) {
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);

        if (!Settings.isLocationTrackingMode()) {
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
            result.putInt(ActivityRecognitionService.TSLog.t(""), LOCATION_ERROR_TRACKING_MODE_DISABLED);
        } else if (this.checkLocationEnabled()) {
            Boolean isMoving = params.getBoolean(ActivityRecognitionService.TSLog.t(""));
            this.applyMotionState(isMoving);
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), isMoving);
        } else {
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
            result.putInt(ActivityRecognitionService.TSLog.t(""), LOCATION_ERROR_DENIED);
            this.postLocationError(LOCATION_ERROR_DENIED);
        }

        EventBus.getDefault().post(result);
    }

    private void handleHasRecords(Bundle params) {
        // The reply reports whether the store count is above 0 and echoes one key from the
        // request.
        boolean hasRecords = (locationStore.count() > 0);
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), params.getString(ActivityRecognitionService.TSLog.t("")));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), hasRecords);

        EventBus.getDefault().post(result);
    }

    /**
     * Parses the location JSON, copies one of its string fields into the reply, and inserts it
     * under the maxRecordsToPersist cap. The field is read before the insert, so JSON lacking it
     * throws, nothing is stored, and the reply carries the exception message. An automatic sync
     * starts only after a successful insert with auto sync on, a non-empty token and a network.
     */
    private void handleInsertLocation(Bundle params) {
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), false);

        try {
            JSONObject locationJson = new JSONObject(params.getString(ActivityRecognitionService.TSLog.t("")));
            result.putString(ActivityRecognitionService.TSLog.t(""), locationJson.getString(ActivityRecognitionService.TSLog.t("")));

            boolean inserted = locationStore.insert(locationJson, Settings.getMaxRecordsToPersist());
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), inserted);
            String token = this.getSyncToken();
            if (inserted && Settings.getAutoSync() && (token != null) && httpSyncManager.isNetworkAvailable()) {
                httpSyncManager.startSync();
            }
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), inserted);

        } catch (JSONException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));
            e.printStackTrace();
            result.putString(ActivityRecognitionService.TSLog.t(""), e.getMessage());
        }

        EventBus.getDefault().post(result);
    }

    /** Handle request to disable the geolocation service from app */
    private void handleStop(Bundle params) {
        // Saves stationary as the stored motion state and stops geofence monitoring before
        // stopSelf, so the next start reads isMoving as false; releaseResources in onDestroy tears
        // down the rest. No reply is posted.
        TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));
        Settings.setIsMoving(false);
        TSGeofence.stopMonitoring();
        this.stopSelf();
    }

    /**
     * Handle app-request to enable/disable the geolocation service.
     */
    private void handleChangePace(Bundle params) {
        // The reply echoing the requested value is posted before acting. false stops the service
        // through handleStop, while true only logs and starts nothing. A missing key reads as
        // false and therefore stops the service.
        Boolean value = params.getBoolean(ActivityRecognitionService.TSLog.t(""));

        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), value);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);

        EventBus.getDefault().post(result);

        if (!value) {
            // Stop the service
            TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + params);
            this.handleStop(params);
        } else {
            TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + params);
        }
    }

    private void handleGetCount(Bundle params) {
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), false);

        // Success is reported only for a non-negative count, so a negative value from the store is
        // reported as a failure.
        int count = locationStore.count();
        if (count >= 0) {
            result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            result.putInt(ActivityRecognitionService.TSLog.t(""), count);
        }
        EventBus.getDefault().post(result);
    }

    private void postAllLocations() {
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);

        // Unlike the no-URL sync path, this leaves the records in the store.
        List locationRecords = locationStore.getAll();
        JSONArray json = new JSONArray();
        for (Iterator iterator = locationRecords.iterator(); iterator.hasNext();) {
            LocationRecord l = (LocationRecord) iterator.next();
            json.put(l.json);
        }
        result.putString(ActivityRecognitionService.TSLog.t(""), json.toString());

        EventBus.getDefault().post(result);
    }

    private void postOdometer() {
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        // Reports the in-memory odometer, which loadSettings refreshes from Settings and
        // updateOdometer increases.
        result.putFloat(ActivityRecognitionService.TSLog.t(""), odometer);
        EventBus.getDefault().post(result);
    }

    private void postLocationError(Integer errorCode) {
        TSLog.logPrefixed(ActivityRecognitionService.TSLog.t("") + errorCode);

        // The tone is requested only with debug sounds on, a check postDelayedEvent repeats; the
        // failure bundle carrying the code is posted either way.
        if (debugSounds) {
            this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
        }
        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
        result.putInt(ActivityRecognitionService.TSLog.t(""), errorCode);

        EventBus.getDefault().post(result);
    }

    /** App-requests the current position immediately */
    private void handleGetCurrentPosition(Bundle params) {
        // Answers from the cached lastLocation when the options allow it; otherwise it starts a
        // configured LocationCollector with those options. Options that fail to parse leave an
        // empty object, so a plain request is made.
        if (!this.checkLocationEnabled()) {
            this.postLocationError(LOCATION_ERROR_DENIED);
            return;
        }
        JSONObject options = new JSONObject();

        try {
            if (params.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                options = new JSONObject(params.getString(ActivityRecognitionService.TSLog.t("")));
            }

            if (options.has(ActivityRecognitionService.TSLog.t("")) && (lastLocation != null)) {
                long maximumAge = options.getLong(ActivityRecognitionService.TSLog.t(""));
                long now = System.currentTimeMillis();

                // Age check: a location from 10:00:00 read at 10:00:20 gives -20,000 ms; with
                // maximumAge 30,000 the sum is 10,000 and the cache is usable, while maximumAge
                // 10,000 gives -10,000 and a new request.
                if (((lastLocation.getTime() - now) + maximumAge) >= 0) {
                    Integer desiredAccuracy = null;
                    if (options.has(ActivityRecognitionService.TSLog.t(""))) {
                        desiredAccuracy = options.getInt(ActivityRecognitionService.TSLog.t(""));
                    }
                    // With no desiredAccuracy any cached accuracy passes; otherwise it must not
                    // exceed the limit. For example, 12 m passes a limit of 20 and 35 m fails it.
                    if ((desiredAccuracy == null) || (lastLocation.getAccuracy() <= desiredAccuracy)) {
                        List locations = new ArrayList();
                        locations.add(lastLocation);

                        LocationResult locationResult = LocationResult.create(locations);

                        // A collector is built around the cached location and registered under its
                        // instanceId before the result is fed synchronously to the LocationResult
                        // handler, which looks collectors up by that id.
                        LocationCollector task = new LocationCollector(lastLocation);
                        this.pendingLocationTasks.put(task.instanceId, task);

                        this.onEventBackgroundThread(locationResult);

                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.requestLocationUpdate(options);
    }

    /** Reset the odometer */
    private void resetOdometer() {
        odometer = 0.0f;
        Settings.setOdometer(odometer);
    }
    /** Reset the odometer and post the result */
    private void handleResetOdometer() {
        // The in-memory and persisted odometer are both zeroed before the reply, so a following
        // odometer request reads 0.
        this.resetOdometer();

        Bundle result = new Bundle();
        result.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        result.putBoolean(ActivityRecognitionService.TSLog.t(""), true);

        EventBus.getDefault().post(result);
    }

    /** Play a tone for one second */
    private void playSound(int soundId) {
        // Tone length is 1000 ms; the generator is created on first use.
        getToneGenerator().startTone(soundId, 1000);
    }

    /** Track accuracy, odometer, best-accuracy and last location */
    private void processLocation(Location location) {
        Float accuracy = location.getAccuracy();

        updateMedianAccuracy(accuracy);

        boolean ignoreGps = false;

        Bundle locationExtras = location.getExtras();

        // When the provider extra matches this name, the location counts toward the odometer even
        // while stationary.
        if (locationExtras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            String providerName = locationExtras.getString(ActivityRecognitionService.TSLog.t(""));
            if (providerName != null) {
                ignoreGps = providerName.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""));
            }
        }

        // updateOdometer measures against the previous bestAccuracyLocation, so it must run before
        // that reference is replaced below; swapping the steps would measure the location against
        // itself and add 0.
        if (this.isTrackingMoving()||ignoreGps) {
            updateOdometer(location);
        }
        // An inaccurate location still becomes the reference while nothing better exists yet.
        if ((bestAccuracyLocation == null) || (accuracy <= Settings.MAXIMUM_LOCATION_ACCURACY)) {
            bestAccuracyLocation = location;
        }

        // lastLocation is updated for every processed location; heartbeats, position requests and
        // duplicate filtering read it.
        this.lastLocation = location;
    }

    /**
     * Keeps the newest 11 accuracies and takes the median of a sorted copy, leaving the history in
     * arrival order for the next removal. [5, 10, 20] gives index 1, so 10; [5, 10, 20, 40]
     * averages indices 2 and 1, so 15. The median is the same whichever way the comparator sorts.
     */
    private void updateMedianAccuracy(float accuracy) {
        this.accuracyHistory.add(accuracy);
        int historySize = 11;
        // When a twelfth value arrives, the oldest at index 0 is dropped.
        if (this.accuracyHistory.size() > historySize) {
            this.accuracyHistory.remove(0);
        }
        ArrayList<Float> sorted = new ArrayList<>(this.accuracyHistory);

        Collections.sort(sorted, new AccuracyComparator(this));
        int index = sorted.size() / 2;

        if (sorted.size() == 1) {
            this.medianAccuracy = sorted.get(0);
        }
        else if ((sorted.size() % 2) > 0) {
            // odd count: median is the middle element
            this.medianAccuracy = sorted.get(index);
        }
        else {
            this.medianAccuracy = (sorted.get(index) + sorted.get(index-1)) / 2;
        }
        TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + this.medianAccuracy);
    }

    /**
     * Subscriber methods
     */
    @Subscribe
    public void onEventBackgroundThread(VolleyError error) {
        // A VolleyError on the bus ends a pending sync. Its reply gets a false success flag and is
        // posted and released. A disabled service then stops whether or not a sync was pending.
        TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + error);

        // Broadcast HTTP failure
        if (this.pendingSyncBundle != null) {
            this.pendingSyncBundle.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
            EventBus.getDefault().post(this.pendingSyncBundle);
            this.pendingSyncBundle = null;
        }

        if (!isEnabled) {
            this.stopSelf();
        }
    }

    /**
     * Alarm intents arrive here by action: one action runs handleHeartbeat and another runs
     * handleStopTimeout. Intents with no action or any other action are ignored.
     */
    @Subscribe
    public void onEventBackgroundThread(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                this.handleHeartbeat();
            } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                this.handleStopTimeout();
            }
        }
    }

    /**
     * Only one event action is handled. Its success flag, and on success the response text, are
     * copied into the pending sync reply, which is then posted and released. With no pending reply
     * nothing is posted, but a disabled service still stops.
     */
    @Subscribe
    public void onEventBackgroundThread(LocationEvent event) {
        if (event.eventAction.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            Bundle response = event.getBundle();
            Boolean success = response.getBoolean(ActivityRecognitionService.TSLog.t(""));

            // Broadcast HTTP response
            if (this.pendingSyncBundle != null) {
                this.pendingSyncBundle.putBoolean(ActivityRecognitionService.TSLog.t(""), success);
                if (success) {
                    this.pendingSyncBundle.putString(ActivityRecognitionService.TSLog.t(""), response.getString(ActivityRecognitionService.TSLog.t("")));
                }
                EventBus.getDefault().post(this.pendingSyncBundle);
                this.pendingSyncBundle = null;
            }
            if (!this.isEnabled) {
                this.stopSelf();
            }
        }
    }

    /** EventBus methods */
    @Subscribe
    public void onEventBackgroundThread(Bundle params) {
        // Every Bundle on the default bus reaches this subscriber, including the replies this
        // class posts itself. Bundles containing the key checked first are dropped at once, and
        // nothing is done while Settings are invalid.
        if (params.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            return;
        }

        // We must not continue with bad Settings!
        if (!Settings.isValid()) {
            return;
        }
        TSLog.logRaw(params.toString());

        // Dispatch runs in two separate chains: the first handles a config change and a restart
        // request, and the second all other actions. An action matching neither does nothing.
        String action = params.getString(ActivityRecognitionService.TSLog.t(""));

        if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleConfigChange(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            // The restart writes an extra into startIntent before resumeTracking reads it.
            // Clearing isBackgroundTaskRunning makes resumeTracking take its full start path and
            // post the started event again. Without a start intent only a warning is logged, but
            // tracking still resumes.
            if (this.startIntent != null) {
                this.startIntent.putExtra(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            } else {
                TSLog.logWarning(ActivityRecognitionService.TSLog.t("") + params);
            }

            this.isBackgroundTaskRunning = false;
            this.resumeTracking();
        }

        if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.postAllLocations();
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleSetMoving(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.syncPersistedLocations();
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.postOdometer();
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleResetOdometer();
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleAddGeofence(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleAddGeofences(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.removeGeofence(params.getString(ActivityRecognitionService.TSLog.t("")));
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.destroyAllGeofences();
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleGetGeofences(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.playSound(params.getInt(ActivityRecognitionService.TSLog.t("")));
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleGetCurrentPosition(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleHasRecords(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleInsertLocation(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleGetCount(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleStop(params);
        } else if (ActivityRecognitionService.TSLog.t("").equalsIgnoreCase(action)) {
            this.handleChangePace(params);
        }
    }

    /** Subscriber for detected-activity events from ActivityRecognitionService. */
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult result) {
        // We must not continue with bad Settings!
        if (!Settings.isValid()) {
            return;
        }

        // The most probable activity is stored before the later early returns, so JSON built
        // afterwards carries it even when this result changes nothing.
        detectedActivity = result.getMostProbableActivity();
        String activityName = getActivityName(detectedActivity.getType());
        int confidence = detectedActivity.getConfidence();

        TSLog.logMessage(ActivityRecognitionService.TSLog.t("") + activityName + ActivityRecognitionService.TSLog.t("") + confidence + ActivityRecognitionService.TSLog.t(""));

        // locationWasDenied must be read before checkLocationEnabled overwrites locationError. A
        // recovery reapplies the current motion state, which requests a new location. A new denial
        // posts the error once, not on every result.
        Boolean locationWasDenied = (locationError != null);
        Boolean locationIsDenied = !this.checkLocationEnabled();

        if (locationWasDenied && !locationIsDenied) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.t("") + locationError);
            this.applyMotionState(isTrackingMoving());
        } else if (!locationWasDenied && locationIsDenied) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
            this.postLocationError(locationError);
        }
        // app has requested a pause-by-time
        if ((pauseUntil != null) && new Date(result.getTime()).after(pauseUntil)) {
            TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));
            pauseUntil = null;
            this.stopSelf();

            return;
        }
        // In the background with stopOnTerminate, the next activity result stops the service. A
        // SecurityException from isInForeground propagates out of this handler.
        if (!isInForeground() && Settings.getStopOnTerminate()) {
            this.stopSelf();
            return;
        }

        boolean isCurrentlyMoving = isTrackingMoving();
        // A type outside Settings.getTriggerActivities() counts as stationary. Moving plus a
        // stationary activity starts stop detection; stationary plus a trigger activity ends the
        // stationary state.
        boolean shouldBeStationary = !Settings.getTriggerActivities().contains(detectedActivity.getType());
        boolean shouldStopDetectionStart = isCurrentlyMoving && shouldBeStationary;
        boolean shouldStopDetectionEnd = !isCurrentlyMoving && !shouldBeStationary;
        boolean shouldStartAcquireStationaryLocation = false;

        // With stop-detection disabled, remain in the moving state.
        if (Settings.getDisableStopDetection() && isCurrentlyMoving && shouldBeStationary) {
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        // Start the stop-detection timeout
        if (shouldStopDetectionStart && (stopTimeout > 0) && (stopTimeoutStart == 0)) {
            TSLog.logMessage(ActivityRecognitionService.TSLog.t("") + stopTimeout + ActivityRecognitionService.TSLog.t(""));
            this.startStopTimeout();
            return;
        }

        // A stop-timeout is running and the activity is still stationary: wait for it.
        if (shouldBeStationary && (stopTimeoutStart > 0)) {
            long timeSoFarInMillis = System.currentTimeMillis() - stopTimeoutStart;
            long timeSoFarInMinutes = TimeUnit.MILLISECONDS.toMinutes(timeSoFarInMillis);
            TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + stopTimeout + ActivityRecognitionService.TSLog.t("") + timeSoFarInMinutes);
            return;
        }

        // Cancel stop-timeout if we were still in the middle of one.
        this.cancelStopTimeout();

        // If the confidence is high enough, apply the new motion state
        if ((shouldStopDetectionStart || shouldStartAcquireStationaryLocation || shouldStopDetectionEnd) && (confidence >= Settings.getMinimumActivityRecognitionConfidence())) {
            // Reached when the activity is a trigger type or no timer is involved. The cancel
            // above ends any timer, so a trigger activity during stop detection keeps the service
            // moving. With stopTimeout 0, a stationary activity while moving switches straight to
            // stationary here. The switch needs enough confidence: a minimum of 75 rejects a
            // confidence of 60.
            this.applyMotionState(!shouldBeStationary);
        }
    }

    /** Handle a finished LocationCollector: dispatch its best location or report the failure. */
    @Subscribe
    public void onEventBackgroundThread(LocationCollector task) {
        // A finished collector arrives here. With a best location, its counters are zeroed and bus
        // publishing is turned off, and the location then goes through the LocationResult handler
        // as if freshly delivered.
        Location location = task.getBestLocation();
        if (location != null) {
            task.numUpdates = 0;
            task.publishToBus = false;

            List locations = new ArrayList();
            locations.add(location);

            this.onEventBackgroundThread(LocationResult.create(locations));

            return;
        }
        // Handle location-collection failure:
        TSLog.logWarning(ActivityRecognitionService.TSLog.t("") + task.instanceId + ActivityRecognitionService.TSLog.t(""));

        // Failure path: the collector leaves the map, the started event is posted if it is still
        // missing, and a timeout error bundle is built.
        this.pendingLocationTasks.remove(task.instanceId);

        // Ensure service started event is broadcast even if collector failed
        if (this.isEnabled && !this.isBackgroundTaskRunning) {
            this.postServiceStarted();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), false);
        bundle.putInt(ActivityRecognitionService.TSLog.t(""), LOCATION_ERROR_TIMEOUT);
        bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));

        // For a single-location collector, the last known location is dispatched synchronously
        // through requestLastLocation before the timeout error itself is posted.
        if (task.mode == LocationCollector.MODE_SINGLE) {
            bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));

            // Fall back to the last known location.
            this.requestLastLocation();
        }
        else if (task.mode == LocationCollector.MODE_CONFIGURED) {
            bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
        }
        // A moving service with no continuous request retries: resetting isMoving to null makes
        // applyMotionState(true) take its full path and start a new single-location collector.
        if (this.isEnabled && this.isTrackingMoving() && (this.locationRequest == null)) {
            isMoving = null;

            this.applyMotionState(true);
        }

        EventBus.getDefault().post(bundle);

        if (!this.isEnabled) {
            this.stopSelf();
        }
    }

    /**
     * Handler for LocationResult from LocationService
     */
    @Subscribe
    public void onEventBackgroundThread(LocationResult result) {
        // We must not continue with bad Settings!
        if (!Settings.isValid()) {
            return;
        }

        // The first location of a run also triggers the started event if it has not been posted.
        if (!isBackgroundTaskRunning) {
            this.postServiceStarted();
        }

        // Clear location-error state.
        this.locationError = null;

        Location location = result.getLastLocation();
        // Extras are created when missing, so the puts below and in dispatchLocation have a bundle
        // to write to.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }

        // Locations tagged with a task id belong to a collector and are counted toward it.
        if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            Integer taskId = extras.getInt(ActivityRecognitionService.TSLog.t(""));

            LocationCollector task = this.pendingLocationTasks.get(taskId);

            if (task != null) {
                task.addLocation(location);

                // Still need more locations.
                if (!task.hasEnoughLocations()) {
                    // Samples that arrive before the collector is satisfied are still dispatched,
                    // so each one is processed and may be persisted; only the final best location
                    // gets the mode-specific handling below.
                    this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
                    this.dispatchLocation(location);
                    return;
                }
                task.stop();
                this.pendingLocationTasks.remove(taskId);

                location = task.getBestLocation();
                Bundle locationExtras = location.getExtras();

                // A single-location collector completes a motion change. The motion-change
                // relaunch is considered first; then a moving service starts continuous fused
                // updates, while a stationary one records where it stopped.
                if (task.mode == LocationCollector.MODE_SINGLE) {
                    locationExtras.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
                    this.postMotionChange(location);

                    if (this.isTrackingMoving()) {
                        this.startLocationUpdates();
                        this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
                    } else {
                        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));
                        motionStartLocation = location;
                        this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
                    }
                } else if (task.mode == LocationCollector.MODE_CONFIGURED) {
                    TSLog.logMessage(ActivityRecognitionService.TSLog.t("") + this.isEnabled);
                    TSLog.logRaw(ActivityRecognitionService.TSLog.t("") + location);
                    this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
                }
                // The best location is dispatched again even though earlier samples were
                // dispatched already. A disabled service stops here and skips the
                // stationary-radius and prune checks.
                this.dispatchLocation(location);
                if (!this.isEnabled) {
                    this.stopSelf();
                    return;
                }
            } else {
                // An unknown task id is only logged. The location is not dispatched, but the
                // checks below still run.
                TSLog.logError(ActivityRecognitionService.TSLog.t("") + taskId);
            }
        }
        // Received independent location update not from LocationCollector
        else {
            // An independent update with exactly the same latitude and longitude as lastLocation
            // is dropped before any other processing.
            if ((lastLocation != null) && (location.getLatitude() == lastLocation.getLatitude()) && (location.getLongitude() == lastLocation.getLongitude())) {
                TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
                return;
            }

            // Elasticity
            if (locationRequest != null) {
                Float accuracy = location.getAccuracy();

                // Elasticity recomputes the distance filter from speed only for accurate
                // locations, with elasticity enabled and a positive filter configured. A changed
                // value is applied by removing and re-requesting the fused updates.
                if ((accuracy <= Settings.MAXIMUM_LOCATION_ACCURACY) && !Settings.getDisableElasticity() && (Settings.getDistanceFilter() > 0)) {
                    float newDistanceFilter = Settings.calculateDistanceFilter(location.getSpeed());

                    if (newDistanceFilter != locationRequest.getSmallestDisplacement()) {
                        TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + locationRequest.getSmallestDisplacement() + ActivityRecognitionService.TSLog.t("") + newDistanceFilter + ActivityRecognitionService.TSLog.t(""));
                        locationRequest.setSmallestDisplacement(newDistanceFilter);

                        this.restartLocationUpdates();
                    }
                }
            }

            List<Location> locations = result.getLocations();
            // Disable autosync while dispatching a batch, then sync once.
            if ((locations.size() > 0) && Settings.getAutoSync() && Settings.getBatchSync()) {
                Settings.setDisableAutoSync(true);
            }
            for (Location update : locations) {
                this.dispatchLocation(update);
            }

            // After the loop, a set flag is cleared and one sync is started, here without a
            // network or token check.
            if (Settings.getDisableAutoSync()) {
                Settings.setDisableAutoSync(false);
                httpSyncManager.startSync();
            }

            this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
        }

        // Check if we moved outside the stationary radius during stop-detection.
        if ((stopTimeoutStart > 0) && (stationaryLocation != null)) {
            // With stationaryRadius 25, a location 40 m from the snapshot restarts the timer with
            // a new snapshot and deadline; a location 10 m away leaves the timer running.
            float distance = location.distanceTo(stationaryLocation);

            TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + distance);

            if (distance > Settings.getStationaryRadius()) {
                this.startStopTimeout();
            }
        }

        Calendar now = Calendar.getInstance();
        long deltaTime = now.getTimeInMillis() - lastPersistCheck.getTimeInMillis();

        // Whole days since the last prune: 30 hours gives 1, so the store is pruned and the clock
        // reset; 23 hours gives 0 and nothing happens.
        long days = deltaTime / AlarmManager.INTERVAL_DAY;

        // Destroy locations older than maxDaysToPersist once a day
        if (days >= 1) {
            locationStore.prune(Settings.getMaxDaysToPersist());
            lastPersistCheck = now;
        }
    }

    /** Persist and/or signal location to main activity */
    private void dispatchLocation(Location location) {
        // A maxRecordsToPersist of 0 turns off persistence on this path.
        boolean willPersist = true;
        if (Settings.getMaxRecordsToPersist() == 0) {
            willPersist = false;
        }

        Bundle extras = location.getExtras();
        // Each dispatched location is stamped with the current motion state before it is persisted
        // or posted.
        extras.putBoolean(ActivityRecognitionService.TSLog.t(""), this.isTrackingMoving());

        // Locations carrying this extra skip processLocation and are not persisted. Others update
        // the median, odometer, best and last locations, and another extra may override whether
        // they are persisted.
        if (!extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
            this.processLocation(location);
            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                willPersist = extras.getBoolean(ActivityRecognitionService.TSLog.t(""));
            }
        } else {
            willPersist = false;
        }

        // The odometer value is stamped after processLocation, so it includes this location's leg.
        extras.putFloat(ActivityRecognitionService.TSLog.t(""), odometer);

        if (isEnabled && willPersist) {
            this.persistLocation(location);
        }
        // While a relaunch is pending, locations are still persisted but are neither posted nor
        // used for another relaunch.
        if (isForceReloading) {
            return;
        }

        // Forces a reload of entire application, notifies application immediately.
        if (Settings.getForceReloadOnLocationChange() && !this.isInForeground()) {
            Bundle bundle = new Bundle();
            bundle.putString(ActivityRecognitionService.TSLog.t(""), locationToJson(location, detectedActivity).toString());

            this.forceReloadActivity(FORCE_RELOAD_LOCATION_CHANGE, bundle);

            if (this.startIntent != null) {
                this.startIntent.removeExtra(ActivityRecognitionService.TSLog.t(""));
            }

        } else {
            EventBus.getDefault().post(location);
        }
    }

    /** Received Geofencing-EventBus */
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent event) {
        // We must not continue with bad Settings!
        if (!Settings.isValid()) {
            return;
        }

        Location location = event.getTriggeringLocation();
        // A missing extras bundle is replaced and set back on the location below, so the id and
        // action puts are kept.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // A transition other than the three handled leaves the action null.
        String action = null;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = ActivityRecognitionService.TSLog.t("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = ActivityRecognitionService.TSLog.t("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = ActivityRecognitionService.TSLog.t("");
                break;
        }

        // Only the first triggering geofence is recorded, even when several triggered together.
        Geofence geofence = event.getTriggeringGeofences().get(0);

        extras.putString(ActivityRecognitionService.TSLog.t(""), geofence.getRequestId());
        extras.putString(ActivityRecognitionService.TSLog.t(""), action);
        location.setExtras(extras);

        // Skipped when maxRecordsToPersist is 0; persistLocation also refuses when
        // maxDaysToPersist is 0.
        if (Settings.getMaxRecordsToPersist() != 0) {
            this.persistLocation(location);
        }

        Log.i(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t("") + event);

        // This handler posts nothing on the bus. Apart from persisting, its only notification is
        // the relaunch, which is skipped while another relaunch is pending.
        if (Settings.getForceReloadOnGeofence() && !isInForeground() && !isForceReloading) {
            Bundle bundle = new Bundle();
            bundle.putString(ActivityRecognitionService.TSLog.t(""), geofencingEventToJson(event, detectedActivity).toString());
            bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));

            this.forceReloadActivity(FORCE_RELOAD_GEOLOCATION, bundle);
        }
        this.postDelayedEvent(ActivityRecognitionService.TSLog.t(""));
    }
    /**
     * Record the new motion-state and reconfigure heartbeat, location-updates and stop-timeout
     */
    private void applyMotionState(Boolean isMoving) {
        // We must not continue with bad Settings!
        if (!isEnabled || !Settings.isValid()) {
            // Ignored while disabled or while Settings are invalid.
            return;
        }

        // The new state is stored in memory and in Settings before anything else, so restarts and
        // isTrackingMoving see it.
        Boolean wasMoving = this.isMoving;
        this.isMoving = isMoving;
        Settings.setIsMoving(isMoving);

        TSLog.logDebug(ActivityRecognitionService.TSLog.t("") + this.isMoving + ActivityRecognitionService.TSLog.t("") + wasMoving);

        // isMoving didn't change, just request a location and return.
        if (wasMoving == this.isMoving) {
            // The comparison is by Boolean reference: values autoboxed from boolean are the shared
            // TRUE and FALSE, and null never equals a value. An unchanged state only requests one
            // configured location and leaves timers and updates alone.
            this.requestLocationUpdate(new JSONObject());
            return;
        }

        // Configure Heartbeat
        if (Settings.getHeartbeatInterval() > 0) {
            // Engage the heartbeat-timer when Location-tracking mode is on.
            if (Settings.isLocationTrackingMode()) {
                // Moving cancels the heartbeat alarm and stationary starts it; this applies only
                // in location-tracking mode with a positive interval.
                if (this.isMoving) {
                    this.cancelHeartbeat();
                } else {
                    this.startHeartbeat(Settings.getHeartbeatInterval());
                }
            }
        }

        // Continuous updates stop on every state change, including a change to moving. They
        // restart only when the single location from requestCurrentLocation arrives while moving,
        // and any stop-detection timer is cancelled here.
        this.stopLocationUpdates();

        this.cancelStopTimeout();

        this.requestCurrentLocation();
    }

    /**
     * Adds the straight-line distance from bestAccuracyLocation for locations within
     * Settings.MAXIMUM_LOCATION_ACCURACY and persists the total. processLocation then makes that
     * location the new reference, so accurate locations add leg by leg: A to B at 120 m plus B to
     * C at 80 m gives 200 m. Inaccurate locations, or a missing reference, add nothing.
     */
    private void updateOdometer(Location location) {
        if ((bestAccuracyLocation != null) && !(location.getAccuracy() > Settings.MAXIMUM_LOCATION_ACCURACY)) {
            float distance = location.distanceTo(bestAccuracyLocation);
            odometer += distance;
            // Persist distance to settings
            Settings.setOdometer(odometer);
            TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + odometer);
        }
    }

    private void postMotionChange(Location location) {
        // Only relaunches the app. In the foreground or with the setting off it does nothing, and
        // the motion state reaches the app through the stamp dispatchLocation puts on each posted
        // location.
        if (!this.isInForeground() && Settings.getForceReloadOnMotionChange()) {
            Bundle bundle = new Bundle();
            bundle.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
            bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), Settings.getIsMoving());
            bundle.putString(ActivityRecognitionService.TSLog.t(""), locationToJson(location, detectedActivity).toString());

            this.forceReloadActivity(FORCE_RELOAD_MOTION_CHANGE, bundle);
        }
    }

    /**
     * Converts the trigger-activities csv string to an ArrayList of DetectedActivity#integer's.
     * @param csv ActivityRecognition trigger-activities csv
     * @return ArrayList of DetectedActivity#integer
     */
    private ArrayList parseTriggerActivities(String csv) {
        ArrayList activitiesList = new ArrayList();
        String[] toks = csv.replaceAll(ActivityRecognitionService.TSLog.t(""), "").split(ActivityRecognitionService.TSLog.t(""));

        // Tokens match case-insensitively. Unknown tokens are logged and skipped, and repeated
        // tokens are added again.
        for (String tok : toks) {
            if (tok.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                activitiesList.add(DetectedActivity.IN_VEHICLE);
            } else if (tok.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                activitiesList.add(DetectedActivity.ON_BICYCLE);
            } else if (tok.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                activitiesList.add(DetectedActivity.ON_FOOT);
            } else if (tok.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                activitiesList.add(DetectedActivity.RUNNING);
            } else if (tok.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                activitiesList.add(DetectedActivity.WALKING);
            } else {
                Log.w(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t("") + tok);
            }
        }
        return activitiesList;
    }

    /**
     * Types other than the eight listed fall through to the default name. The result appears in
     * logs and in the activity part of location JSON.
     */
    public static String getActivityName(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.ON_BICYCLE:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.ON_FOOT:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.STILL:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.UNKNOWN:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.TILTING:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.WALKING:
                return ActivityRecognitionService.TSLog.t("");
            case DetectedActivity.RUNNING:
                return ActivityRecognitionService.TSLog.t("");
        }
        return ActivityRecognitionService.TSLog.t("");
    }

    /** Remove a Geofence from monitoring list */
    private void removeGeofence(String identifier) {
        TSGeofence.remove(identifier);
    }

    /** Remove all Geofences from monitoring list */
    private void destroyAllGeofences() {
        TSGeofence.destroyAll();
    }
    /** Store a location and start an automatic sync if configured */
    private boolean persistLocation(Location location) {
        // A maxDaysToPersist of 0 turns off storage here, in addition to the maxRecordsToPersist
        // checks callers make.
        if (Settings.getMaxDaysToPersist() == 0) {
            return false;
        }

        JSONObject json = locationToJson(location, detectedActivity);
        boolean result = locationStore.insert(json, Settings.getMaxRecordsToPersist());
        // After a successful insert, an automatic sync starts only with a non-null token, auto
        // sync on and a network. A rejected insert is logged and returns false.
        if (result) {
            String syncToken = this.getSyncToken();
            if ((syncToken != null) && Settings.getAutoSync() && this.httpSyncManager.isNetworkAvailable()) {
                this.httpSyncManager.startSync();
            }
            return true;
        }
        Log.w(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t("") + location);
        return false;
    }


    /** Determine if one of the application's tasks is running */
    private Boolean isInForeground() {
        ActivityManager am = (ActivityManager) this.getSystemService(ActivityRecognitionService.TSLog.t(""));

        try {
            // Integer.MAX_VALUE asks for all running tasks, and the method returns true when any
            // task's base activity belongs to this package. From Android 5.0 the platform limits
            // this list to the caller's own tasks. A SecurityException is logged and rethrown to
            // the caller.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (this.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));
            e.printStackTrace();
            throw e;
        }
        return false;
    }

    /**
     * Relaunch the application with the given reason and params.
     */
    private void forceReloadActivity(int reason, Bundle params) {
        // A service started with this action relaunches the app only when
        // Settings.getForceReloadOnBoot() allows it.
        if (this.getIntentAction().equalsIgnoreCase(ActivityRecognitionService.TSLog.t("")) && !Settings.getForceReloadOnBoot()) {
            return;
        }

        // Setting isForceReloading stops dispatchLocation from posting and the geofence handler
        // from relaunching until resumeTracking clears the flag.
        this.isForceReloading = true;

        TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));

        final Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // A relaunch marker and the reason code are added to params, and params ride in the launch
        // intent's extras.
        params.putBoolean(ActivityRecognitionService.TSLog.t(""), true);
        params.putInt(ActivityRecognitionService.TSLog.t(""), reason);

        launchIntent.putExtras(params);
        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(launchIntent);
    }
    /** ActivityRecognition */
    private void startActivityUpdates() {
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));
            return;
        }
        // The interval comes from Settings and is passed with activityPendingIntent. This runs
        // from resumeTracking and again on every config change.
        final long interval = Settings.getActivityRecognitionInterval();
        TSLog.logInfo(ActivityRecognitionService.TSLog.t("") + interval);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.googleApiClient, interval, this.activityPendingIntent);
    }

    /**
     * Needs a connected client and the same activityPendingIntent used for the request; otherwise
     * it returns silently.
     */
    private void stopActivityUpdates() {
        if ((this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityPendingIntent);
    }



    /** Dispatch the last known location, ours or the location provider's */
    private void requestLastLocation() {
        // Prefers this service's own lastLocation over the fused provider's. The location is
        // tagged through its extras and fed synchronously to the LocationResult handler; with no
        // location from either source only a warning is logged.
        Location lastKnownLocation = (this.lastLocation != null) ? this.lastLocation : LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
        if (lastKnownLocation != null) {
            TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));

            Bundle extras = lastKnownLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            lastKnownLocation.setExtras(extras);

            List locations = new ArrayList();
            locations.add(lastKnownLocation);
            this.onEventBackgroundThread(LocationResult.create(locations));
        } else {
            TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
        }
    }
    /** Start a new LocationCollector and fetch a single location */
    private void requestCurrentLocation() {
        // checkLocationEnabled here also records the denied state that the activity handler
        // compares against.
        if (!this.checkLocationEnabled()) {
            return;
        }
        if ((this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return;
        }
        LocationCollector collector = LocationCollector.newSingleRequest(this, googleApiClient);
        // Registered so that results tagged with its id reach it. When it completes while moving,
        // the result handler starts continuous updates.
        this.pendingLocationTasks.put(collector.instanceId, collector);
    }

    /**
     * Like requestCurrentLocation, but the collector is configured from the settings JSON. Used
     * for an unchanged motion state, outside location-tracking mode and for position requests.
     */
    private void requestLocationUpdate(JSONObject settings) {
        if (!this.checkLocationEnabled()) {
            return;
        }
        if ((this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return;
        }
        LocationCollector collector = LocationCollector.newConfiguredRequest(this, this.googleApiClient, settings);
        this.pendingLocationTasks.put(collector.instanceId, collector);
    }

    /**
     * Start requesting location updates from Google Play Services
     */
    private void startLocationUpdates() {
        // Returns early while continuous updates exist, when disabled, or when Settings are
        // invalid.
        if (!this.isEnabled || (this.locationPendingIntent != null) || !Settings.isValid()) {
            return;
        }
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }
        // With locations off and the app in the foreground an error is posted, but the request is
        // still set up.
        if (!this.checkLocationEnabled() && this.isInForeground()) {
            this.postLocationError(LOCATION_ERROR_DENIED);
        }

        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));

        if (this.locationPendingIntent != null) {
            this.stopLocationUpdates();
        }

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService.TSLog.t(""));
        // Request code 1 keeps this PendingIntent separate from the LocationService alarm intents,
        // which use code 0 with FLAG_CANCEL_CURRENT and would otherwise replace one another if
        // their intents matched.
        this.locationPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Both fields are set before the 500 ms delay below, so a second call during the delay
        // returns at the first guard.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(Settings.getDesiredAccuracy());
        this.locationRequest.setInterval(Settings.getLocationUpdateInterval());
        this.locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        this.locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        this.locationRequest.setMaxWaitTime(Settings.getDeferTime());

        // Request the updates after a short delay.
        handler.postDelayed(new LocationUpdatesRunnable(this), 500);
    }

    /**
     * Removes and then re-requests with the same PendingIntent so changed parameters take effect.
     * Without a live request it only warns.
     */
    private void restartLocationUpdates() {
        if ((locationRequest == null) || (locationPendingIntent == null)) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.t(""));
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.locationPendingIntent);
        LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.locationRequest, this.locationPendingIntent);
    }

    /**
     * Nulls both fields after removing, which lets startLocationUpdates run again and makes
     * loadSettings and elasticity leave the request alone. A disconnected client returns early and
     * leaves both fields set.
     */
    private void stopLocationUpdates() {
        TSLog.logMessage(ActivityRecognitionService.TSLog.t(""));
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            Log.i(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            return;
        }
        // Only remove locationUpdates if locationPendingIntent isn't null
        if (locationPendingIntent == null) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationPendingIntent);
        locationPendingIntent = null;
        locationRequest = null;
    }

    /**
     * Created on first use on the notification stream at maximum volume; releaseResources releases
     * it.
     */
    final ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    /**
     * Posts to the main handler at once, with no delay, and only when debug sounds are on.
     */
    private void postDelayedEvent(String tone) {
        if (this.debugSounds) {
            this.mainHandler.post(new ToneStartRunnable(this, tone));
        }
    }
    /**
     * Nothing is reset. While the connection is suspended, the isConnected guards make requests
     * no-ops.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // NOP
    }

    /**
     * isDestroyed is set before release, so an onConnected that arrives late disconnects instead
     * of tracking.
     */
    @Override
    public void onDestroy() {
        TSLog.logWrapped(ActivityRecognitionService.TSLog.t(""));

        isDestroyed = true;

        if (this.shutdownHandler != null) {
            this.shutdownHandler.removeCallbacksAndMessages(null);
        }
        this.releaseResources();

        super.onDestroy();
    }

    /**
     * Returning null makes the service start-only; all requests and replies go over EventBus.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Steps run in this order: clear instance, unregister from the bus under its lock, close the
     * store, release the tone generator (a RuntimeException there is only logged), stop
     * collectors, and cancel both timers. With a connected client it then stops activity updates,
     * location updates and geofence monitoring before disconnecting, because those removals need
     * the connection.
     */
    private void releaseResources() {
        instance = null;

        EventBus bus = EventBus.getDefault();

        synchronized (bus) {
            bus.unregister(this);
        }
        if (locationStore != null) {
            locationStore.close();
        }

        if (this.toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (RuntimeException e) {
                TSLog.logInfo(ActivityRecognitionService.TSLog.t(""));
            }
        }

        for (LocationCollector task : this.pendingLocationTasks.values()) {
            task.stop();
        }

        this.cancelStopTimeout();
        this.cancelHeartbeat();

        if (this.googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                this.stopActivityUpdates();
                this.stopLocationUpdates();

                TSGeofence.stopMonitoring();
                this.googleApiClient.disconnect();
            }
        }
    }

    /**
     * Builds location JSON from the Location, its extras, the activity and Settings extras. The
     * provider field ends up as the value from whichever of three extras was checked last among
     * those present. A missing extras bundle is treated as empty.
     */
    public static JSONObject locationToJson(Location l, DetectedActivity activity) {
        Bundle extras = l.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        JSONObject json = new JSONObject();
        JSONObject coords = new JSONObject();
        JSONObject activityJson = new JSONObject();

        try {
            String locationProvider = null;
            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                json.put(ActivityRecognitionService.TSLog.t(""), true);
            }

            coords.put(ActivityRecognitionService.TSLog.t(""), l.getLatitude());
            coords.put(ActivityRecognitionService.TSLog.t(""), l.getLongitude());
            coords.put(ActivityRecognitionService.TSLog.t(""), l.getAccuracy());
            coords.put(ActivityRecognitionService.TSLog.t(""), l.getSpeed());
            coords.put(ActivityRecognitionService.TSLog.t(""), l.getBearing());
            coords.put(ActivityRecognitionService.TSLog.t(""), l.getAltitude());

            if (activity != null) {
                activityJson.put(ActivityRecognitionService.TSLog.t(""), BackgroundGeolocationService.getActivityName(activity.getType()));
                activityJson.put(ActivityRecognitionService.TSLog.t(""), activity.getConfidence());
                json.put(ActivityRecognitionService.TSLog.t(""), activityJson);
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                String providerName = extras.getString(ActivityRecognitionService.TSLog.t(""));
                if ((providerName != null) && providerName.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
                    locationProvider = ActivityRecognitionService.TSLog.t("");
                }
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                json.put(ActivityRecognitionService.TSLog.t(""), extras.getFloat(ActivityRecognitionService.TSLog.t("")));
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                JSONObject sensorsJson = new JSONObject();
                sensorsJson.put(ActivityRecognitionService.TSLog.t(""), extras.getBoolean(ActivityRecognitionService.TSLog.t("")));
                sensorsJson.put(ActivityRecognitionService.TSLog.t(""), extras.getFloat(ActivityRecognitionService.TSLog.t("")));

                json.put(ActivityRecognitionService.TSLog.t(""), sensorsJson);
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                JSONObject gpsJson = new JSONObject();
                gpsJson.put(ActivityRecognitionService.TSLog.t(""), extras.getString(ActivityRecognitionService.TSLog.t("")));
                gpsJson.put(ActivityRecognitionService.TSLog.t(""), extras.getString(ActivityRecognitionService.TSLog.t("")));
                json.put(ActivityRecognitionService.TSLog.t(""), gpsJson);
                locationProvider = ActivityRecognitionService.TSLog.t("");
            }

            // Assemble [app-] extras
            JSONObject locationDataJson = null;
            // A malformed extras string throws a JSONException, caught below. The provider, uuid,
            // coords and timestamp fields are then never added, and the partial object is
            // returned.
            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                JSONObject extraJson = new JSONObject(extras.getString(ActivityRecognitionService.TSLog.t("")));
                if (extraJson.has(ActivityRecognitionService.TSLog.t(""))) {
                    locationDataJson = extraJson.getJSONObject(ActivityRecognitionService.TSLog.t(""));
                }
            }
            // Settings extras are merged first and per-location data second, so a later value
            // wins: {a:1, b:2} plus {b:3} gives {a:1, b:3}. The merged object is omitted when
            // neither source exists.
            JSONObject mergedExtras = new JSONObject();
            List<JSONObject> extrasSources = new ArrayList<>();

            if (Settings.has(ActivityRecognitionService.TSLog.t(""))) {
                extrasSources.add(Settings.getExtras());
            }
            if (locationDataJson != null) {
                extrasSources.add(locationDataJson);
            }
            if (!extrasSources.isEmpty()) {
                for (JSONObject source : extrasSources) {
                    Iterator<String> keys = source.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object val = source.get(key);
                        mergedExtras.put(key, val);
                    }
                }
                json.put(ActivityRecognitionService.TSLog.t(""), mergedExtras);
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.t(""))) {
                json.put(ActivityRecognitionService.TSLog.t(""), true);
                locationProvider = ActivityRecognitionService.TSLog.t("");
            }

            json.put(ActivityRecognitionService.TSLog.t(""), locationProvider);
            json.put(ActivityRecognitionService.TSLog.t(""), extras.getBoolean(ActivityRecognitionService.TSLog.t("")));
            // Reuses a stored id extra. Without one, each call makes a new random UUID, so
            // converting the same location twice yields different ids.
            json.put(ActivityRecognitionService.TSLog.t(""), extras.getString(ActivityRecognitionService.TSLog.t(""), String.valueOf(UUID.randomUUID())));
            json.put(ActivityRecognitionService.TSLog.t(""), coords);
            json.put(ActivityRecognitionService.TSLog.t(""), Settings.formatDate(l.getTime()));
        } catch (JSONException e) {
            Log.e(ActivityRecognitionService.TSLog.t(""), ActivityRecognitionService.TSLog.t(""));
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Wraps the first triggering geofence's id, an action name and the location's JSON.
     * Transitions other than enter and exit keep the default action name, and a JSON failure is
     * logged and returns what was built so far.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity) {
        JSONObject json = new JSONObject();

        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);
        int transition = event.getGeofenceTransition();
        String action = ActivityRecognitionService.TSLog.t("");

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action = ActivityRecognitionService.TSLog.t("");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action = ActivityRecognitionService.TSLog.t("");
        }
        try {
            json.put(ActivityRecognitionService.TSLog.t(""), locationToJson(location, activity));
            json.put(ActivityRecognitionService.TSLog.t(""), geofence.getRequestId());
            json.put(ActivityRecognitionService.TSLog.t(""), action);
        } catch (JSONException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.t(""));
            e.printStackTrace();
        }
        return json;
    }
}
