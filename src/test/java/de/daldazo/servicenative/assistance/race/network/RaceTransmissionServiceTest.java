/*
 * Drives RaceTransmissionService against the local AssistanceServer and asserts on the broadcasts
 * and stored preferences each start leaves. setUp builds a new server on port 18765 for every
 * test, keyed with the same race_key resource the service encrypts with, and tearDown stops it.
 * start runs onHandleIntent synchronously on the test thread, so its broadcasts are all sent by
 * the time it returns.
 */
package de.daldazo.servicenative.assistance.race.network;

import static de.daldazo.servicenative.assistance.race.network.RaceTransmissionService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.daldazo.servicenative.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.AssistanceServer;

/** A start that polls waits 30 s. */
@RunWith(RobolectricTestRunner.class)
public class RaceTransmissionServiceTest {

    private static final String VIN = "WVWZZZ1KZAW000001", PHONE = "+34600000001";

    private RaceTransmissionService service;
    private AssistanceServer server;
    private SharedPreferences prefs;
    /**
     * These hold the expected success and cancel broadcasts in start's "action message" form. They
     * are built in setUp because the dialog texts come from the service's resources.
     */
    private String assigned, cancelled;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(RaceTransmissionService.class);
        server = new AssistanceServer(18765, service.getString(R.string.race_key));
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        assigned = "ASSISTANCE_SUCCESS " + service.getString(R.string.assistance_dialog_race_assigned_message);
        cancelled = "ASSISTANCE_ERROR " + service.getString(R.string.assistance_dialog_race_cancelled_message);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Gives each ordered broadcast as "action message". */
    private List<String> start(String vin, String phone, float latitude, float longitude, boolean resume) {
        ShadowApplication app = shadowOf(service.getApplication());
        // Clearing first keeps each call's list limited to the broadcasts of that one start.
        app.clearBroadcastIntents();
        service.onHandleIntent(new Intent(service, RaceTransmissionService.class).putExtra(EXTRA_VIN, vin)
                .putExtra(EXTRA_PHONE, phone).putExtra(EXTRA_LATITUDE, latitude).putExtra(EXTRA_LONGITUDE, longitude)
                .putExtra(EXTRA_RESUME, resume));
        List<String> sent = new ArrayList<>();
        for (Intent intent : app.getBroadcastIntents()) {
            // Stripping the shared action prefix leaves names such as race.ASSISTANCE_PENDING or
            // ASSISTANCE_ERROR.
            sent.add(intent.getAction().replace("de.daldazo.service.", "") + " " + intent.getStringExtra(EXTRA_MESSAGE));
        }
        return sent;
    }

    @Test
    public void coveredCarNearATruckIsAssignedAndFollowedUpWhileTheTruckIsOnItsWay() {
        // the first status poll times out
        new Thread(() -> {
            try {
                // The stored request status marks that the request has already gone through, so
                // the stall below only hits the polling that follows.
                while (!prefs.contains(PREFS_REQUEST_STATUS)) {
                    Thread.sleep(100);
                }
                // This socket sends a single byte of a request and then holds the connection for
                // 60 s. Exceptions are swallowed so the helper thread ends quietly.
                Socket stall = new Socket("127.0.0.1", 18765);
                stall.getOutputStream().write('P');
                Thread.sleep(60000);
                stall.close();
            } catch (Exception e) {
            }
        }).start();
        assertEquals(List.of("race.ASSISTANCE_PENDING Assistance requested: service 1", assigned),
                start(VIN, PHONE, 40.4f, -3.75f, false));
        assertEquals("1", prefs.getString(PREFS_SERVICE_ID, null));

        // The request from the first start is still stored, so a second start broadcasts only the
        // assignment and no new pending message.
        assertEquals(List.of(assigned), start(VIN, PHONE, 40.4f, -3.75f, false));
    }

    @Test
    public void arrivedTruckClearsTheRequestAndANewOneGoesThrough() {
        start(VIN, PHONE, 41.375f, 2.125f, false);

        // The stub numbers a new service as one more than all the services it holds. "service 2"
        // therefore shows that the first request was closed rather than reused.
        assertEquals(List.of("race.ASSISTANCE_PENDING Assistance requested: service 2", assigned),
                start(VIN, PHONE, 41.375f, 2.125f, false));
        assertEquals("2", prefs.getString(PREFS_SERVICE_ID, null));
    }

    @Test
    public void requestThatNoTruckReachesIsCancelled() {
        // This relies on no truck in stubs/race-data.txt lying within the stub's 50 km reach of
        // 0,0. The stub then answers Anulado, and both stored keys must be gone.
        assertEquals(List.of("race.ASSISTANCE_PENDING Assistance requested: service 1", cancelled), start(VIN, PHONE, 0, 0, false));
        assertFalse(prefs.contains(PREFS_REQUEST_STATUS));
        assertFalse(prefs.contains(PREFS_SERVICE_ID));
    }

    @Test
    public void refusedOrUnreachableRequestsEndInTheirBroadcast() {
        // The stub answers an empty phone with error 1, which surfaces as ASSISTANCE_ERROR. It
        // answers an expired cover with error 2, which surfaces as race.ASSISTANCE_OUTDATED.
        assertEquals(List.of("ASSISTANCE_ERROR The VIN and the mobile phone are required"), start(VIN, "", 40.4f, -3.75f, false));
        assertEquals(List.of("race.ASSISTANCE_OUTDATED The cover of this car ended on 2021-06-30"),
                start("WVWZZZ1KZAW000003", PHONE, 40.4f, -3.75f, false));
        server.stop();
        // With the server stopped, the connection itself fails, and the result is a generic error
        // rather than a message from the server.
        assertEquals(List.of("ASSISTANCE_ERROR Could not connect"), start(VIN, PHONE, 40.4f, -3.75f, false));
    }

    @Test
    public void resumeAsksAgainWithoutRegistering() {
        // Resuming skips registration, and this test's new server has no phone on record, so the
        // stub refuses the request.
        assertEquals(List.of("ASSISTANCE_ERROR This car is not registered"), start(VIN, PHONE, 40.4f, -3.75f, true));
    }
}
