package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Drives the pre-login flow: a store account, then an event, then a personal
 * account, then the location. Each submission steps forward on success and
 * shows the injected copy on failure. The location is asked for only
 * when more than one is on offer, and never at all once this unit is bound.
 */
public class SignInPresenter {

    /**
     * Steps run in this order, though EVENT is skipped when the company offers exactly one event
     * and LOCATION when the clerk has one location or the unit is bound.
     */
    public enum Step { COMPANY, EVENT, CLERK, LOCATION, DONE }

    public interface View {
        void showStep(Step step);
        void showError(String message);
        void showUnreachable();
        void signedIn(Session session);
    }

    /** User-facing copy. */
    public interface Copy {
        String cannotVerify();
        String requestRejected();
        String companyRefused();
        String clerkRefused();
        String noLocationsAt(String event);
        String notAssignedTo(String location);
    }

    private final SignInGateway gateway;
    private final Copy copy;

    private Step step = Step.COMPANY;
    private SignInGateway.Company company;
    private SignInGateway.Choice event;
    private SignInGateway.Clerk clerk;
    private SignInGateway.Choice boundLocation;

    /**
     * Starts at COMPANY with nothing chosen; restore() can jump ahead to CLERK.
     */
    public SignInPresenter(SignInGateway gateway, Copy copy) {
        this.gateway = gateway;
        this.copy = copy;
    }

    public Step getStep() { return step; }
    public SignInGateway.Company getCompany() { return company; }
    public SignInGateway.Choice getEvent() { return event; }
    public SignInGateway.Clerk getClerk() { return clerk; }

    public List<SignInGateway.Choice> getEvents() {
        // Empty until a company has authenticated, so a chooser can bind before the first
        // submission.
        return company == null ? Collections.<SignInGateway.Choice>emptyList() : company.events;
    }

    public List<SignInGateway.Choice> getLocations() {
        // Empty until a clerk has authenticated, and again after signOutClerk() or a
        // bound-location mismatch.
        return clerk == null ? Collections.<SignInGateway.Choice>emptyList() : clerk.locations;
    }

    /**
     * Resume a company, event and location already known, jumping straight to
     * the clerk step. The gateway is pointed back at that company, and the
     * location becomes bound.
     */
    public void restore(long companyId, String companyName, String eventId,
                        String eventName, String locationId, String locationName) {
        // The gateway must be pointed at the company before submitClerk(), which calls it without
        // re-authenticating the company.
        gateway.useCompany(companyId);
        // The restored company carries no events, so getEvents() is empty after a restore.
        company = new SignInGateway.Company(companyId, companyName,
                Collections.<SignInGateway.Choice>emptyList());
        // Only id and name are known here; the other fields stay null.
        event = new SignInGateway.Choice(eventId, null, eventName, null);
        boundLocation = new SignInGateway.Choice(locationId, null, locationName, null);
        clerk = null;
        step = Step.CLERK;
    }

    /** True once the location is already decided and no chooser will be shown. */
    public boolean isRestored() { return boundLocation != null; }

    public void submitCompany(String name, String password, View view) {
        SignInGateway.Company result;
        try {
            result = gateway.authenticateCompany(name, password);
        } catch (SignInGateway.CannotVerifyException e) {
            view.showError(copy.cannotVerify());
            return;
        } catch (SignInGateway.RequestRejectedException e) {
            view.showError(copy.requestRejected());
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }

        if (result == null) {
            view.showError(copy.companyRefused());
            return;
        }

        company = result;
        // Zero events falls into the EVENT step with an empty list, so the user cannot go forward
        // from there.
        if (company.events.size() == 1) {
            // Singular case: no choice to make, carry straight on.
            event = company.events.get(0);
            step = Step.CLERK;
        } else {
            step = Step.EVENT;
        }
        view.showStep(step);
    }

    public void pickEvent(SignInGateway.Choice chosen, View view) {
        event = chosen;
        step = Step.CLERK;
        view.showStep(step);
    }

    /** Authenticate the clerk against the chosen event. */
    public void submitClerk(String clerkId, String password, View view) {
        SignInGateway.Clerk result;
        try {
            // Needs an event; calling this before one is chosen or restored throws
            // NullPointerException.
            result = gateway.authenticateClerk(clerkId, password, event.id);
        } catch (SignInGateway.NoLocationsException e) {
            view.showError(copy.noLocationsAt(event.name));
            return;
        } catch (SignInGateway.CannotVerifyException e) {
            view.showError(copy.cannotVerify());
            return;
        } catch (SignInGateway.RequestRejectedException e) {
            view.showError(copy.requestRejected());
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }

        if (result == null) {
            view.showError(copy.clerkRefused());
            return;
        }
        // An empty list is reported the same way as NoLocationsException, so both cases show the
        // same copy.
        if (result.locations.isEmpty()) {
            view.showError(copy.noLocationsAt(event.name));
            return;
        }

        // Set before the bound check so finish() can read it; it is cleared again if the check
        // fails.
        clerk = result;

        if (boundLocation != null) {
            // A bound unit may only sign in somewhere it has been assigned.
            SignInGateway.Choice bound = matching(result.locations, boundLocation.id);
            if (bound == null) {
                view.showError(copy.notAssignedTo(boundLocation.name));
                // Leaves step at CLERK so the credentials can be entered again.
                clerk = null;
                return;
            }
            finish(bound, view);
            return;
        }

        if (clerk.locations.size() == 1) {
            finish(clerk.locations.get(0), view);
            return;
        }

        step = Step.LOCATION;
        view.showStep(step);
    }

    /**
     * The chosen location is not checked against the clerk's list.
     */
    public void pickLocation(SignInGateway.Choice chosen, View view) {
        finish(chosen, view);
    }

    /**
     * Needs company, event and clerk all set; a call from any earlier step throws
     * NullPointerException.
     */
    private void finish(SignInGateway.Choice location, View view) {
        step = Step.DONE;
        view.signedIn(new Session(
                company.companyId, company.displayName,
                event.id, event.name,
                clerk.id, clerk.name, clerk.admin,
                location.id, location.name));
    }

    private static SignInGateway.Choice matching(List<SignInGateway.Choice> choices, String id) {
        // Matches by id only, and a Choice with a null id never matches.
        if (choices == null || id == null) return null;
        for (SignInGateway.Choice c : choices) {
            if (id.equals(c.id)) return c;
        }
        return null;
    }

    /** Back to the credentials screen, the company kept. */
    public void signOutClerk(View view) {
        clerk = null;
        // Company, event and any bound location are kept, so the next clerk skips straight to
        // credentials.
        step = Step.CLERK;
        view.showStep(step);
    }
}
