/*
 * Drives SignInPresenter through its company, clerk and location steps against a FakeGateway whose
 * fields each test sets before a submit, and a RecordingView that keeps only the last step, error
 * and session it was handed. One presenter, gateway and view live for a whole test, so each
 * assertion reads what the latest call left behind. That is why some tests set view.session back
 * to null before a new sign-in. restore seeds the presenter with a company, event and bound
 * location, so the clerk step can be tried on its own; it also hands the company id to the
 * gateway.
 */
package com.garbevia.bestring.kds.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The presenter's branches, against a gateway that answers what each case needs. */
public class SignInPresenterTest {

    /**
     * The ids are what assertions read back from the session (9001 or 9002), and the names are
     * what refusal messages quote, as in "no locations at Market" or "not assigned to Bar".
     */
    private static final SignInGateway.Choice EVENT = new SignInGateway.Choice("501", "", "Market", "");
    private static final SignInGateway.Choice GRILL = new SignInGateway.Choice("9001", "", "Grill", "");
    private static final SignInGateway.Choice BAR = new SignInGateway.Choice("9002", "", "Bar", "");

    private final FakeGateway gateway = new FakeGateway();
    private final RecordingView view = new RecordingView();
    /**
     * Each message is a fixed string so an assertion can tell which branch chose it; the two that
     * take an argument quote the event or location name they are given.
     */
    private final SignInPresenter presenter = new SignInPresenter(gateway, new SignInPresenter.Copy() {
        @Override public String cannotVerify() { return "cannot verify"; }
        @Override public String requestRejected() { return "rejected"; }
        @Override public String companyRefused() { return "company refused"; }
        @Override public String clerkRefused() { return "clerk refused"; }
        @Override public String noLocationsAt(String event) { return "no locations at " + event; }
        @Override public String notAssignedTo(String location) { return "not assigned to " + location; }
    });

    @Test
    public void oneEventSkipsTheEventStepAndSeveralShowIt() {
        // With a single event the presenter picks it itself and goes straight to CLERK, keeping
        // that choice as getEvent().
        gateway.company = new SignInGateway.Company(101, "Harbor", Collections.singletonList(EVENT));
        presenter.submitCompany("harbor", "pw", view);
        assertEquals(SignInPresenter.Step.CLERK, view.step);
        assertEquals(EVENT, presenter.getEvent());

        // Both entries are the same choice, so it is the count of events, not their distinctness,
        // that brings up the EVENT step.
        gateway.company = new SignInGateway.Company(101, "Harbor", Arrays.asList(EVENT, EVENT));
        presenter.submitCompany("harbor", "pw", view);
        assertEquals(SignInPresenter.Step.EVENT, view.step);
    }

    @Test
    public void eachFailureMapsToItsOwnMessageAtBothSteps() {
        // Two of the gateway's own exceptions map to their Copy messages, while a plain
        // IOException goes to showUnreachable instead of showError.
        gateway.failure = new SignInGateway.CannotVerifyException("");
        presenter.submitCompany("a", "b", view);
        assertEquals("cannot verify", view.error);
        gateway.failure = new SignInGateway.RequestRejectedException("");
        presenter.submitCompany("a", "b", view);
        assertEquals("rejected", view.error);
        gateway.failure = new IOException("down");
        presenter.submitCompany("a", "b", view);
        assertEquals("unreachable", view.error);
        // company was never set in this test, so with no failure the gateway returns null, which
        // is answered with companyRefused.
        gateway.failure = null;
        presenter.submitCompany("a", "b", view);
        assertEquals("company refused", view.error);

        // Seeds company 101, event 501 "Market" and location 9001 "Grill", so submitClerk runs
        // without the company step.
        presenter.restore(101, "Harbor", "501", "Market", "9001", "Grill");
        gateway.failure = new SignInGateway.NoLocationsException("");
        presenter.submitClerk("ana", "1", view);
        assertEquals("no locations at Market", view.error);
        // clerk is still null here, so the clerk step answers clerkRefused.
        gateway.failure = null;
        presenter.submitClerk("ana", "1", view);
        assertEquals("clerk refused", view.error);
        // A clerk with an empty location list gets the same message as NoLocationsException, and
        // no session is made.
        gateway.clerk = new SignInGateway.Clerk("7001", "Ana", false, new ArrayList<>());
        presenter.submitClerk("ana", "1", view);
        assertEquals("no locations at Market", view.error);
        assertNull(view.session);
    }

    @Test
    public void oneLocationSignsInAndSeveralAreOfferedUnlessTheStationIsBound() {
        gateway.company = new SignInGateway.Company(101, "Harbor", Collections.singletonList(EVENT));
        presenter.submitCompany("harbor", "pw", view);
        gateway.clerk = new SignInGateway.Clerk("7001", "Ana", true, Collections.singletonList(GRILL));
        presenter.submitClerk("ana", "1", view);
        assertEquals("9001", view.session.getLocationId());

        view.session = null;
        // The fake keeps this clerk, with both the Grill and the Bar, for the next two submits as
        // well.
        gateway.clerk = new SignInGateway.Clerk("7001", "Ana", true, Arrays.asList(GRILL, BAR));
        presenter.submitClerk("ana", "1", view);
        assertEquals(SignInPresenter.Step.LOCATION, view.step);
        presenter.pickLocation(BAR, view);
        assertEquals("9002", view.session.getLocationId());
        assertEquals(SignInPresenter.Step.DONE, presenter.getStep());

        // Bound to the Bar: a clerk with both locations signs in there without a choice.
        presenter.restore(101, "Harbor", "501", "Market", "9002", "Bar");
        // usedCompany holds what restore passed to useCompany.
        assertEquals(101L, gateway.usedCompany);
        view.session = null;
        presenter.submitClerk("ana", "1", view);
        assertEquals("9002", view.session.getLocationId());
        assertEquals("Harbor", view.session.getCompanyName());

        // A clerk with only the Grill is refused at the Bar, and may try again.
        presenter.restore(101, "Harbor", "501", "Market", "9002", "Bar");
        view.session = null;
        // Ben has only the Grill while the station is bound to the Bar. The refusal quotes the
        // bound location's name, returns to CLERK and clears the clerk, so a retry starts clean.
        gateway.clerk = new SignInGateway.Clerk("7002", "Ben", false, Collections.singletonList(GRILL));
        presenter.submitClerk("ben", "2", view);
        assertEquals("not assigned to Bar", view.error);
        assertEquals(SignInPresenter.Step.CLERK, presenter.getStep());
        assertNull(presenter.getClerk());
        assertNull(view.session);
    }

    /**
     * A set failure is thrown before anything is returned, so it masks company and clerk. Fields
     * persist between calls in a test, which is why each test clears failure before the next case.
     */
    private static final class FakeGateway implements SignInGateway {
        Company company;
        Clerk clerk;
        IOException failure;
        long usedCompany;

        @Override public Company authenticateCompany(String tablet, String password) throws IOException {
            if (failure != null) throw failure;
            return company;
        }

        @Override public Clerk authenticateClerk(String clerkId, String password, String eventId) throws IOException {
            if (failure != null) throw failure;
            return clerk;
        }

        @Override public void useCompany(long companyId) {
            usedCompany = companyId;
        }
    }

    /**
     * showUnreachable writes "unreachable" into the same error field showError uses, so one
     * assertion covers both paths.
     */
    private static final class RecordingView implements SignInPresenter.View {
        SignInPresenter.Step step;
        String error;
        Session session;

        @Override public void showStep(SignInPresenter.Step step) { this.step = step; }
        @Override public void showError(String message) { error = message; }
        @Override public void showUnreachable() { error = "unreachable"; }
        @Override public void signedIn(Session session) { this.session = session; }
    }
}
