/*
 * Background worker that runs the whole assistance exchange for one intent on the IntentService
 * worker thread. It first rechecks an earlier assigned request, then registers, sends the
 * assistance request itself, and polls every thirty seconds for up to ten minutes until the
 * request leaves the pending state. Every call goes through put, which serializes a request object
 * to XML, encodes it, sends it by HTTP PUT, then decodes and parses the reply. Outcomes go out as
 * ordered broadcasts with a message extra. Status, service id, message and timestamp are kept in
 * default shared preferences so that a later run can resume or recheck.
 */
package de.daldazo.servicenative.assistance.race.network;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.daldazo.servicenative.R;
import de.daldazo.servicenative.assistance.race.RaceEncrypter;

import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RaceTransmissionService extends IntentService {

    /**
     * The base address can be overridden through the race.url system property. All four endpoints
     * are built from it once, when the class loads.
     */
    private static final String BASE_URL = System.getProperty("race.url", "http://ws.race.es/raceServicesMobileApps");

    private static final String REGISTER_URL = BASE_URL + "/Acceso/registrar";
    private static final String ASSISTANCE_URL = BASE_URL + "/RaceSOS/solicitarAsistencia";
    private static final String STATUS_URL = BASE_URL + "/RaceSOS/servicioAsignado";
    private static final String TRACKING_URL = BASE_URL + "/RaceSOS/posicionarAsistencia";

    /**
     * Total polling window: 10 × 60 × 1000 = 600000 ms.
     */
    public static final long TEN_MINUTES = 10 * 60 * 1000;
    private static final long THIRTY_SECONDS = 30 * 1000;

    public static final String PREFS_REQUEST_MESSAGE = "de.daldazo.servicenative.race.REQUEST_MESSAGE";
    public static final String PREFS_REQUEST_TIMESTAMP = "de.daldazo.servicenative.race.REQUEST_TIMESTAMP";
    public static final String PREFS_REQUEST_STATUS = "de.daldazo.servicenative.race.REQUEST_STATUS";

    public static final String PREFS_SERVICE_ID = "de.daldazo.servicenative.race.SERVICE_ID";

    public static final String EXTRA_VIN = "vin";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_PHONE = "phone";
    /**
     * When true, the earlier-assignment check and registration are skipped, and the run goes
     * straight to a new assistance request.
     */
    public static final String EXTRA_RESUME = "resume";

    public static final String EXTRA_MESSAGE = "message";

    private RaceEncrypter mCrypter;
    private SharedPreferences mPrefs;

    public RaceTransmissionService() {
        super("RaceTransmissionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both are created per intent because they need a Context, and put relies on mCrypter
        // being set before it runs.
        mCrypter = new RaceEncrypter(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean resume = intent.getBooleanExtra(EXTRA_RESUME, false);

        // With nothing stored, the default CANCELLED means no earlier request counts as active.
        int prevRequestStatus = mPrefs.getInt(PREFS_REQUEST_STATUS, StatusResponse.CANCELLED);
        // An earlier request that reached ASSIGNED is rechecked through the tracking call first.
        // If it is still open, the user is told help is assigned and no new request is made.
        if (!resume && prevRequestStatus == StatusResponse.ASSIGNED) {
            String sidStr = mPrefs.getString(PREFS_SERVICE_ID, null);
            // Only a positive stored id is tracked. Otherwise the run falls through to
            // registration.
            if (sidStr != null && Integer.parseInt(sidStr) > 0) {
                TrackingRequest req = new TrackingRequest();
                req.serviceId = sidStr;
                try {
                    TrackingResponse resp = put(req, TRACKING_URL, TrackingResponse.class);
                    if (resp.status != TrackingResponse.COMPLETED) {
                        sendBroadcast("de.daldazo.service.ASSISTANCE_SUCCESS", getString(R.string.assistance_dialog_race_assigned_message));
                        return;
                    } else {
                        // The assignment is completed, so its stored state is cleared and this run
                        // goes on to register and request again.
                        mPrefs.edit()
                                .remove(PREFS_REQUEST_STATUS)
                                .remove(PREFS_SERVICE_ID)
                                .apply();
                    }
                } catch (Exception e) {
                    // A failed tracking call is only logged, and the run continues with a fresh
                    // request.
                    e.printStackTrace();
                }
            }
        }

        if (!resume) {
            RegisterRequest request = new RegisterRequest();
            request.group = "VOLKSWAGEN";
            request.vin = intent.getStringExtra(EXTRA_VIN);
            request.phone = intent.getStringExtra(EXTRA_PHONE);

            try {
                RegisterResponse response = put(request, REGISTER_URL, RegisterResponse.class);
                // Error 2 gets its own outdated broadcast, and any other non-zero code a generic
                // error. Either one stops the run.
                if (response.error != 0) {
                    if (response.error == 2) {
                        sendBroadcast("de.daldazo.service.race.ASSISTANCE_OUTDATED", response.message);
                    } else {
                        sendBroadcast("de.daldazo.service.ASSISTANCE_ERROR", response.message);
                    }
                    return;
                }
            } catch (Exception e) {
                // Network, encoding or parse failures end the run with fixed text instead of a
                // server message.
                sendBroadcast("de.daldazo.service.ASSISTANCE_ERROR", "Could not connect");
                return;
            }
        }

        AssistanceRequest request = new AssistanceRequest();
        request.group = "VOLKSWAGEN";
        request.vin = intent.getStringExtra(EXTRA_VIN);
        // A missing position extra is sent as 0.
        request.latitude = intent.getFloatExtra(EXTRA_LATITUDE, 0);
        request.longitude = intent.getFloatExtra(EXTRA_LONGITUDE, 0);
        request.phone = intent.getStringExtra(EXTRA_PHONE);

        try {
            AssistanceResponse response = put(request, ASSISTANCE_URL, AssistanceResponse.class);
            if (response.error != 0) {
                sendBroadcast("de.daldazo.service.ASSISTANCE_ERROR", response.message);
                return;
            }
            // The message and send time are saved so that the pending request can be shown after
            // this run ends.
            mPrefs.edit()
                    .putString(PREFS_REQUEST_MESSAGE, response.message)
                    .putLong(PREFS_REQUEST_TIMESTAMP, System.currentTimeMillis())
                    .apply();
            sendBroadcast("de.daldazo.service.race.ASSISTANCE_PENDING", response.message);
        } catch (Exception e) {
            sendBroadcast("de.daldazo.service.ASSISTANCE_ERROR", "Could not connect");
            return;
        }

        // PENDING is stored before polling, so preferences show an open request while the loop
        // runs.
        int status = StatusResponse.PENDING;
        mPrefs.edit()
                .putInt(PREFS_REQUEST_STATUS, status)
                .apply();

        // Poll the assignment status until it changes or ten minutes have passed
        long start = System.currentTimeMillis();
        // Elapsed time is checked before each 30 s sleep. With the 600000 ms window that allows at
        // most about twenty polls: for example, a check at 570 s still enters the loop, but one at
        // 600 s does not.
        while (status == StatusResponse.PENDING && System.currentTimeMillis() - start < TEN_MINUTES) {
            try {
                // An interrupt only cuts the wait short; the poll still happens.
                Thread.sleep(THIRTY_SECONDS);
            } catch (InterruptedException e) {
                // No op
            }
            status = ping(intent);
        }

        // A status still PENDING when the window closes is treated like CANCELLED: an error
        // broadcast is sent and the stored state is cleared.
        if (status == StatusResponse.ASSIGNED) {
            sendBroadcast("de.daldazo.service.ASSISTANCE_SUCCESS", getString(R.string.assistance_dialog_race_assigned_message));
        } else {
            sendBroadcast("de.daldazo.service.ASSISTANCE_ERROR", getString(R.string.assistance_dialog_race_cancelled_message));
            mPrefs.edit()
                    .remove(PREFS_REQUEST_STATUS)
                    .remove(PREFS_SERVICE_ID)
                    .apply();
        }


    }

    /**
     * Stores the service id and status from every successful reply, which is what lets a later run
     * take the ASSIGNED recheck path.
     */
    private int ping(Intent intent) {
        StatusRequest request = new StatusRequest();
        request.group = "VOLKSWAGEN";
        request.vin = intent.getStringExtra(EXTRA_VIN);
        try {
            StatusResponse response = put(request, STATUS_URL, StatusResponse.class);
            mPrefs.edit()
                    .putString(PREFS_SERVICE_ID, response.serviceId)
                    .putInt(PREFS_REQUEST_STATUS, response.getIntStatus())
                    .apply();
            return response.getIntStatus();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed poll counts as still pending, so a passing error only uses up time in the
            // window.
            return StatusResponse.PENDING;
        }
    }

    private void sendBroadcast(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Ordered delivery with no required permission: receivers get the intent one at a time, in
        // priority order.
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Shared request path: the object is written to XML, passed through mCrypter.encode, sent as a
     * text/plain PUT body, and the reply is run through mCrypter.decode and parsed into
     * responseClass. Any failure reaches the caller as an exception.
     */
    private <T> T put(Object request, String url, Class<T> responseClass) throws Exception {
        StringWriter writer = new StringWriter();

        Serializer serializer = new Persister();

        serializer.write(request, writer);

        String xml = writer.getBuffer().toString();

        String encodedXml = mCrypter.encode(xml);

        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), encodedXml.getBytes());

        Request httpRequest = new Request.Builder()
                .url(url)
                .put(requestBody)
                .build();

        // This is a blocking call; it runs on the IntentService worker thread.
        Response response = client.newCall(httpRequest).execute();

        String responseBody = mCrypter.decode(response.body().byteStream());

        return serializer.read(responseClass, responseBody);
    }

}
