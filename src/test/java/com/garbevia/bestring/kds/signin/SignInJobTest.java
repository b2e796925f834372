package com.garbevia.bestring.kds.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.stubs.vendor.VendorStandIn;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in as a clerk runs it, against the vendor stand-in behind the configured URL. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

    private Application app;
    private VendorStandIn vendor;
    private boolean vendorRunning;

    @Before
    public void startVendor() throws IOException {
        app = RuntimeEnvironment.getApplication();
        vendor = new VendorStandIn(Paths.get("stubs/vendor/seed.json"));
        vendor.start(URI.create(app.getString(R.string.online_ordering_api_url)).getPort());
        vendorRunning = true;
        // SessionHolder and the stored credentials live outside the test instance, so they are
        // reset before each test.
        SessionHolder.clear();
        VendorApiHolder.credentials(app).clearAll();
    }

    @After
    public void stopVendor() {
        if (vendorRunning) vendor.stop();
    }

    @Test
    public void companyEventClerkAndLocationOpenTheQueueAndBindTheStation() throws IOException {
        SignInActivity signIn = launch();
        submit(signIn, "harbor", "harbor-pass");
        // Visible choices mark the end of the company request; the same choices view later holds
        // the locations.
        KdsHost.waitFor(() -> signIn.findViewById(R.id.choices).getVisibility() == View.VISIBLE);
        LinearLayout events = signIn.findViewById(R.id.choices);
        assertEquals(2, events.getChildCount());
        // The first event row from the seed shows its eyebrow, name and sub-line.
        assertEquals("SAT 12 DEC", text(events.getChildAt(0), R.id.rowEyebrow));
        assertEquals("Winter Market", text(events.getChildAt(0), R.id.rowName));
        assertEquals("Pier 4 · 10:00-18:00", text(events.getChildAt(0), R.id.rowSub));

        // Picking an event moves the form to the clerk step, showing "company · event" in both the
        // navbar and the bound label.
        events.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.kds_label_clerk), text(signIn, R.id.label1));
        assertEquals("Harbor Foods · Winter Market", text(signIn, R.id.navbarId));
        assertEquals("Harbor Foods · Winter Market", text(signIn, R.id.bound));

        submit(signIn, "ana", "1111");
        KdsHost.waitFor(() -> signIn.findViewById(R.id.choices).getVisibility() == View.VISIBLE);
        LinearLayout locations = signIn.findViewById(R.id.choices);
        assertEquals("Noodle Bar", text(locations.getChildAt(1), R.id.rowName));
        // Choosing the second location, Noodle Bar, puts 9002 in both the session and the bound
        // credentials, checked below.
        locations.getChildAt(1).performClick();
        KdsHost.waitFor(signIn::isFinishing);

        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), next.getComponent().getClassName());
        Session session = SessionHolder.get();
        assertEquals("7001", session.getClerkId());
        assertEquals("9002", session.getLocationId());
        CredentialStore credentials = VendorApiHolder.credentials(app);
        assertTrue(credentials.isEnrolled());
        assertEquals("9002", credentials.getBoundLocationId());

        // Started again, the tablet is bound: straight to the clerk step for that station.
        SignInActivity bound = launch();
        assertEquals(app.getString(R.string.kds_label_clerk), text(bound, R.id.label1));
        assertEquals("Harbor Foods · Winter Market", text(bound, R.id.bound));
        submit(bound, "ben", "2222");
        KdsHost.waitFor(() -> bound.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.kds_err_not_assigned, "Noodle Bar"), text(bound, R.id.error));
        assertFalse(bound.isFinishing());
    }

    @Test
    public void eachRefusalShowsItsOwnMessageAndTheFormStaysUsable() {
        SignInActivity signIn = launch();
        // A blank field is refused at once, before any request.
        submit(signIn, "harbor", "");
        assertEquals(app.getString(R.string.kds_err_company), text(signIn, R.id.error));

        expectError(signIn, "harbor", "wrong", R.string.kds_err_company);
        // After a refusal the secret field is emptied and focused, and submit stays enabled.
        EditText secret = signIn.findViewById(R.id.field2);
        assertEquals("", secret.getText().toString());
        assertTrue(secret.hasFocus());
        assertTrue(signIn.findViewById(R.id.submit).isEnabled());

        expectError(signIn, "offline", "offline-pass", R.string.kds_err_cannot_verify);

        submit(signIn, "harbor", "harbor-pass");
        KdsHost.waitFor(() -> signIn.findViewById(R.id.choices).getVisibility() == View.VISIBLE);
        ((LinearLayout) signIn.findViewById(R.id.choices)).getChildAt(1).performClick();
        expectError(signIn, "ana", "0000", R.string.kds_err_clerk);
        // Cara has no locations, so the error names "Harbor Lights".
        submit(signIn, "cara", "3333");
        KdsHost.waitFor(() -> signIn.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.kds_err_no_locations, "Harbor Lights"), text(signIn, R.id.error));

        vendor.stop();
        vendorRunning = false;
        expectError(signIn, "ana", "1111", R.string.kds_err_unreachable);
    }

    @Test
    public void callsCarryAMintedBearerAndARefusedCredentialEndsTheEnrolment() throws IOException {
        VendorApi api = VendorApiHolder.get(app);
        CredentialStore credentials = VendorApiHolder.credentials(app);
        // Enrols directly, without the activity, to test the credentials the api uses.
        api.enrol(101, 9001, 7001, "tablet-1");

        // The first fetch mints an access token and stores it.
        List<QueueOrder> orders = api.fetchQueue();
        assertEquals("o-1001", orders.get(0).getOrderId());
        String minted = credentials.getAccessToken();
        assertNotNull(minted);

        // With a revoked token the fetch still works and leaves a different token in the store.
        credentials.saveAccessToken("revoked-token");
        api.fetchQueue();
        assertNotEquals("revoked-token", credentials.getAccessToken());

        // A forged enrolment with no access token makes the fetch fail and ends the enrolment.
        credentials.saveEnrolment("forged-credential", "tablet-1", 101, 9001);
        credentials.clearAccessToken();
        try {
            api.fetchQueue();
            fail("a refused credential cannot fetch");
        } catch (IOException expected) {
            assertFalse(credentials.isEnrolled());
        }
    }

    /**
     * Finds the launcher activity from the app's manifest and builds SignInActivity from that
     * intent; setup runs it through to the resumed state.
     */
    private SignInActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        return (SignInActivity) Robolectric.buildActivity(SignInActivity.class, launcher).setup().get();
    }

    private void expectError(SignInActivity activity, String first, String second, int message) {
        submit(activity, first, second);
        KdsHost.waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(message), text(activity, R.id.error));
    }

    /**
     * Fills both fields and presses submit; the caller waits for any asynchronous answer.
     */
    private static void submit(SignInActivity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.field1)).setText(first);
        ((EditText) activity.findViewById(R.id.field2)).setText(second);
        activity.findViewById(R.id.submit).performClick();
    }

    /**
     * Accepts either a row view or the activity, so one helper reads text both from list rows and
     * from the screen.
     */
    private static String text(Object from, int id) {
        View view = from instanceof View ? ((View) from).findViewById(id)
                : ((SignInActivity) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
