/*
 * Runs the four-step sign-in screen as the View of a SignInPresenter. onCreate wires the views and
 * builds the presenter from this build's gateway and from messages backed by string resources. It
 * then opens at the company step, or at the clerk step when a station binding is saved. Submits
 * run the presenter on a background thread, and its replies are posted back to the UI thread
 * through the onMain wrapper, which also re-enables the button. showStep swaps between a form and
 * a list of choice rows. On success, signedIn records the session, enrols the device in the
 * background and opens the queue.
 */
package com.garbevia.bestring.kds.signin;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.util.List;

/**
 * The sign-in screen: company, event, clerk, then location, one step per screen.
 *
 * <p>The state machine and every message live in {@link SignInPresenter}; this class only shows it.
 * On success the {@link Session} goes into {@link SessionHolder} and the queue opens.
 */
public class SignInActivity extends AppCompatActivity implements SignInPresenter.View {

    /**
     * Looked up once in onCreate; every show method below assumes they are set.
     */
    private TextView navbarId;
    private ImageView brandMark;
    private TextView wordmark;
    private TextView headline;
    private TextView bound;
    private LinearLayout formColumn;
    private TextView nameLabel;
    private EditText nameField;
    private TextView secretLabel;
    private EditText secretField;
    private Button submit;
    private TextView error;
    private LinearLayout choices;
    private TextView build;

    private SignInPresenter presenter;
    /**
     * Touched only on the UI thread. It is true from a non-blank submit until a presenter reply
     * runs reEnable, so taps and keyboard actions in between are ignored.
     */
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        navbarId = findViewById(R.id.navbarId);
        brandMark = findViewById(R.id.brandMark);
        wordmark = findViewById(R.id.wordmark);
        headline = findViewById(R.id.headline);
        bound = findViewById(R.id.bound);
        formColumn = findViewById(R.id.formColumn);
        nameLabel = findViewById(R.id.label1);
        nameField = findViewById(R.id.field1);
        secretLabel = findViewById(R.id.label2);
        secretField = findViewById(R.id.field2);
        submit = findViewById(R.id.submit);
        error = findViewById(R.id.error);
        choices = findViewById(R.id.choices);
        build = findViewById(R.id.build);

        // Flavor, version name and version code; only the company step shows this line.
        build.setText(getString(R.string.kds_build_line,
                BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        // The Copy supplies every message the presenter shows from string resources; for example,
        // noLocationsAt fills the event name into kds_err_no_locations.
        presenter = new SignInPresenter(Gateways.forThisBuild(this), new SignInPresenter.Copy() {
            @Override public String companyRefused() { return getString(R.string.kds_err_company); }
            @Override public String clerkRefused() { return getString(R.string.kds_err_clerk); }
            @Override public String noLocationsAt(String eventName) {
                return getString(R.string.kds_err_no_locations, eventName);
            }
            @Override public String notAssignedTo(String locationName) {
                return getString(R.string.kds_err_not_assigned, locationName);
            }
            @Override public String cannotVerify() { return getString(R.string.kds_err_cannot_verify); }
            @Override public String requestRejected() { return getString(R.string.kds_err_request_rejected); }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        // Done, Go or Enter in the last field hides the keyboard and submits.
        secretField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A hardware Enter counts only on key down, so its matching key up does not submit
                // a second time. Any other action returns false and is left to the system.
                boolean done = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN);
                if (!done) {
                    return false;
                }
                hideKeyboard();
                onSubmit();
                return true;
            }
        });

        // A saved station binding restores company, event and location and goes straight to the clerk step.
        CredentialStore credentials = VendorApiHolder.credentials(this);
        if (credentials.isBound()) {
            // Must run before showStep, because the clerk step reads presenter.getCompany() and
            // getEvent().
            presenter.restore(
                    credentials.getBoundCompanyId(),
                    credentials.getBoundCompanyName(),
                    credentials.getBoundEventId(),
                    credentials.getBoundEventName(),
                    credentials.getBoundLocationId(),
                    credentials.getBoundLocationName());
            showStep(SignInPresenter.Step.CLERK);
        } else {
            showStep(SignInPresenter.Step.COMPANY);
        }
    }

    /**
     * Reads both fields and hands the step to the presenter on a background thread (every gateway
     * call is a network hop). A blank field is refused here without calling the presenter.
     */
    private void onSubmit() {
        if (submitting) {
            return;
        }
        submitting = true;
        clearError();

        // The name is trimmed, but the secret is used exactly as typed, so its leading or trailing
        // spaces are sent.
        final String first = nameField.getText().toString().trim();
        final String second = secretField.getText().toString();
        // Read on the UI thread before the thread starts, so the background call matches the step
        // that was on screen at the tap.
        final boolean companyStep = presenter.getStep() == SignInPresenter.Step.COMPANY;
        if (first.isEmpty() || second.isEmpty()) {
            // No presenter reply will come for a blank field, so the flag is reset here or every
            // later submit would be ignored.
            submitting = false;
            showError(getString(companyStep ? R.string.kds_err_company : R.string.kds_err_clerk));
            return;
        }
        submit.setEnabled(false);
        submit.setAlpha(0.6f);

        // A new thread is started per submit; the submitting flag stops a second one from starting
        // before a reply re-enables the button.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Presenter callbacks arrive on this background thread, so they go through the
                // wrapper and not the activity.
                SignInPresenter.View reply = onMain();
                if (companyStep) {
                    presenter.submitCompany(first, second, reply);
                } else {
                    presenter.submitClerk(first, second, reply);
                }
            }
        }, "KdsSignIn").start();
    }

    /** Marshals every presenter callback (already on the network thread) back to the UI thread. */
    private SignInPresenter.View onMain() {
        // Each callback is posted to the UI thread and re-enables the button before updating
        // views. signedIn skips the re-enable because this screen is about to close.
        return new SignInPresenter.View() {
            @Override
            public void showStep(SignInPresenter.Step step) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { reEnable(); SignInActivity.this.showStep(step); }
                });
            }
            @Override
            public void showError(String message) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { reEnable(); SignInActivity.this.showError(message); }
                });
            }
            @Override
            public void signedIn(Session session) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { SignInActivity.this.signedIn(session); }
                });
            }
            @Override
            public void showUnreachable() {
                runOnUiThread(new Runnable() {
                    @Override public void run() { reEnable(); SignInActivity.this.showUnreachable(); }
                });
            }
        };
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(secretField.getWindowToken(), 0);
        }
    }

    private void reEnable() {
        submitting = false;
        submit.setEnabled(true);
        submit.setAlpha(1f);
    }

    /**
     * Shows one step; the navbar carries the company and event breadcrumb.
     */
    @Override
    public void showStep(SignInPresenter.Step step) {
        // Every step change hides the old error and empties the secret field, so a typed password
        // or PIN never carries over to the next step.
        clearError();
        secretField.setText("");
        navbarId.setText(breadcrumb());
        switch (step) {
            // Company step: large lockup, no headline, the build line visible and an empty name
            // field.
            case COMPANY:
                showLockup(true);
                headline.setVisibility(View.GONE);
                bound.setVisibility(View.GONE);
                showForm(R.string.kds_label_company, R.string.kds_continue);
                build.setVisibility(View.VISIBLE);
                nameField.setText("");
                break;
            // Event step: the company's events as rows, under the company name.
            case EVENT:
                showLockup(false);
                showHeadline(getString(R.string.kds_which_event), presenter.getCompany().displayName);
                showChoices(presenter.getEvents(), true);
                break;
            // Clerk step: compact lockup, company and event joined by kds_dot_sep, an empty name
            // field and no build line.
            case CLERK:
                showLockup(false);
                showBoundOnly(getString(R.string.kds_dot_sep,
                        presenter.getCompany().displayName, presenter.getEvent().name));
                showForm(R.string.kds_label_clerk, R.string.kds_sign_in);
                build.setVisibility(View.GONE);
                nameField.setText("");
                break;
            // Location step: the clerk's locations, under the clerk name and event name.
            case LOCATION:
                showLockup(false);
                showHeadline(getString(R.string.kds_where_working),
                        getString(R.string.kds_dot_sep, presenter.getClerk().name,
                                presenter.getEvent().name));
                showChoices(presenter.getLocations(), false);
                break;
        }
    }

    /** Full lockup on the company step, the compact one on the others. */
    private void showLockup(boolean full) {
        int mark = getResources().getDimensionPixelSize(
                full ? R.dimen.kds_mark_lg : R.dimen.kds_mark_sm);
        brandMark.getLayoutParams().width = mark;
        brandMark.getLayoutParams().height = mark;
        brandMark.requestLayout();
        // The full lockup uses 76dp text with 0.08 letter spacing and the compact one 46dp with
        // 0.1. The mark's size comes from the matching dimen.
        wordmark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, full ? 76f : 46f);
        wordmark.setLetterSpacing(full ? 0.08f : 0.1f);
    }

    private void showHeadline(String question, String binding) {
        headline.setVisibility(View.VISIBLE);
        headline.setText(question);
        bound.setVisibility(View.VISIBLE);
        bound.setText(binding);
    }

    /** Bound-only for the clerk step, which needs no visible question but still shows the binding. */
    private void showBoundOnly(String binding) {
        headline.setVisibility(View.GONE);
        bound.setVisibility(View.VISIBLE);
        bound.setText(binding);
    }

    private void showForm(int label, int submitText) {
        formColumn.setVisibility(View.VISIBLE);
        choices.setVisibility(View.GONE);
        nameLabel.setText(label);
        // Clears the hint so only the label names the field.
        nameField.setHint(null);
        submit.setText(submitText);
    }

    private void showChoices(List<SignInGateway.Choice> items, final boolean isEvent) {
        formColumn.setVisibility(View.GONE);
        build.setVisibility(View.GONE);
        choices.setVisibility(View.VISIBLE);
        // Rows are rebuilt from scratch, so coming back to a step does not append a second copy.
        choices.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final SignInGateway.Choice item : items) {
            View row = inflater.inflate(R.layout.item_choice_row, choices, false);
            ((TextView) row.findViewById(R.id.rowEyebrow)).setText(item.eyebrow);
            ((TextView) row.findViewById(R.id.rowName)).setText(item.name);
            ((TextView) row.findViewById(R.id.rowSub)).setText(item.sub);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();
            // Only rows after the first get a gap: the first sees 0 children and gets no margin,
            // the second sees 1 and gets kds_sp2.
            if (choices.getChildCount() > 0) {
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isEvent is true for the event list and false for locations. The activity
                    // itself is passed, not the onMain wrapper, because the click already runs on
                    // the UI thread.
                    if (isEvent) {
                        presenter.pickEvent(item, SignInActivity.this);
                    } else {
                        presenter.pickLocation(item, SignInActivity.this);
                    }
                }
            });
            choices.addView(row, lp);
        }
    }

    /** Company, or company and event, for the navbar; empty before a company is known. */
    private String breadcrumb() {
        // Empty before a company is known, the company alone until an event is picked, then both
        // joined by kds_dot_sep.
        if (presenter == null || presenter.getCompany() == null) {
            return "";
        }
        if (presenter.getEvent() == null) {
            return presenter.getCompany().displayName;
        }
        return getString(R.string.kds_dot_sep, presenter.getCompany().displayName, presenter.getEvent().name);
    }

    @Override
    public void showError(String message) {
        error.setVisibility(View.VISIBLE);
        error.setText(message);
        // The secret field is wiped and focused so only that field is retyped; the name stays.
        secretField.setText("");
        secretField.requestFocus();
    }

    @Override
    public void showUnreachable() {
        // Uses its own message resource rather than a presenter message.
        showError(getString(R.string.kds_err_unreachable));
    }

    private void clearError() {
        error.setVisibility(View.GONE);
    }

    /**
     * Stores the session, tries to enrol this device at the chosen location, saves the station
     * binding only if enrolment worked, and then opens the queue either way.
     */
    @Override
    public void signedIn(final Session session) {
        // Stored first, so the queue screen finds the session in SessionHolder once it opens.
        SessionHolder.set(session);
        // Crash reports from here on say which company, station, clerk and tablet they came from.
        CrashReporting.setCompanyId(session.getCompanyId());
        // The location id is parsed as a long here on the UI thread, and again with the clerk id
        // in the enrol call below.
        CrashReporting.setLocationId(Long.valueOf(session.getLocationId()));
        CrashReporting.setClerkId(session.getClerkId());
        CrashReporting.setAssetId(VendorApiHolder.deviceId(this));
        // The button stays disabled; nothing re-enables it, because the activity finishes once the
        // queue opens.
        submit.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean enrolled = false;
                try {
                    VendorApiHolder.get(SignInActivity.this).enrol(
                            session.getCompanyId(),
                            Long.parseLong(session.getLocationId()),
                            Long.parseLong(session.getClerkId()),
                            VendorApiHolder.deviceId(SignInActivity.this));
                    // Set only when enrol returns without throwing.
                    enrolled = true;
                } catch (Exception notYetReachable) {
                    // Enrolment is best-effort; a failure leaves the saved binding untouched.
                }
                if (enrolled) {
                    // A saved binding makes the next onCreate restore these values and go straight
                    // to the clerk step.
                    VendorApiHolder.credentials(SignInActivity.this).saveStationBinding(
                            session.getCompanyId(), session.getCompanyName(),
                            session.getEventId(), session.getEventName(),
                            session.getLocationId(), session.getLocationName());
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The queue opens whether or not enrolment worked. finish removes this
                        // screen, so Back does not return to sign-in.
                        startActivity(new Intent(SignInActivity.this, QueueActivity.class));
                        finish();
                    }
                });
            }
        }, "KdsEnrol").start();
    }
}
