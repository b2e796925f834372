/*
 * Runs a dialog that voids a queued order. A kitchen user selects the whole order or single lines
 * plus a reason, confirms, enters an admin code, and then sees the vendor's answer. show builds a
 * Dialog and hands it to Controller, which keeps the selection, reason and current stage in a
 * VoidPresenter. Every click changes the presenter and then calls render, which inflates a fresh
 * layout for the stage. The request runs on a background thread, and its outcome or exception is
 * posted back to the UI thread, where renderResult or failed clear the sending flag. onVoided
 * fires through finish only for a REQUESTED outcome.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;

/**
 * The void flow: pick what is out and why, confirm, approve with an admin code, then show the
 * outcome. One dialog whose content is swapped per stage.
 *
 * <p>The admin code is passed straight to the request and never stored.
 */
public class VoidSheet {

    /** How long a successful result stays up before the sheet closes itself. */
    private static final long SUCCESS_DWELL_MS = 2_600;

    /**
     * Not instantiable; the flow is entered only through show.
     */
    private VoidSheet() {}

    /** Open the flow for an order. {@code onVoided} fires only when the order left the queue. */
    public static void show(Activity activity, QueueOrder order, OnVoided onVoided) {
        // A fresh Dialog and Controller are made on every call, so no selection from an earlier
        // void carries over; a tap outside the sheet does not close it.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        new Controller(activity, dialog, order, onVoided).start();
    }

    /** Called when the void was requested and the order left the queue. */
    public interface OnVoided {
        void voided();
    }

    /**
     * Owns the dialog and swaps its content between the four stages. Every stage is its own inflated
     * view.
     */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final VoidPresenter presenter;
        private final OnVoided onVoided;
        /**
         * Used only to schedule the automatic close after a successful result.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * True from the moment a void is sent until its outcome or failure has been handled on the
         * UI thread; submit returns early while it is set, so a second tap or editor action cannot
         * send twice.
         */
        private boolean sending;
        /**
         * Set by finish and read by the delayed auto-close, so onVoided is called at most once
         * from the result stage.
         */
        private boolean finished;

        Controller(Activity activity, Dialog dialog, QueueOrder order, OnVoided onVoided) {
            this.activity = activity;
            this.dialog = dialog;
            // The presenter lives as long as this controller, so moving back a stage keeps the
            // earlier selection and reason.
            this.presenter = new VoidPresenter(order);
            this.onVoided = onVoided;
        }

        void start() {
            KdsLog.info("void", "opened for " + presenter.getOrder().getPickupCode());
            // The content is set before show so the dialog first appears already at the pick
            // stage's size.
            render();
            dialog.show();
        }

        // ---- Stages ---------------------------------------------------------------------------

        private void render() {
            // The whole stage view is rebuilt from the presenter rather than patched in place. The
            // result stage is not reached through this switch; renderResult is called directly
            // with the outcome. Any stage other than CONFIRM or APPROVE, including PICK, draws the
            // pick stage.
            switch (presenter.getStage()) {
                case CONFIRM:
                    renderConfirm();
                    break;
                case APPROVE:
                    renderApprove();
                    break;
                default:
                    renderPick();
                    break;
            }
        }

        /** Host a stage view and size the sheet to it. */
        private void setContent(View content, int widthRes, boolean fixedHeight) {
            // The content is set before the window is sized so the layout below applies to it;
            // without a window the content is still set but keeps the default sizing.
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window == null) return;
            // A transparent window background lets the stage layout's own backgrounds form the
            // visible sheet.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width always comes from the given dimension resource; only the pick stage passes
            // fixedHeight and gets kds_void_sheet_height, while the other stages wrap their
            // content.
            window.setLayout(
                    activity.getResources().getDimensionPixelSize(widthRes),
                    fixedHeight
                            ? activity.getResources().getDimensionPixelSize(R.dimen.kds_void_sheet_height)
                            : WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Stage 1 — pick what is out.

        private void renderPick() {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void, null);
            setContent(content, R.dimen.kds_sheet_width, true);
            QueueOrder order = presenter.getOrder();

            ((TextView) content.findViewById(R.id.voidTitle)).setText(activity.getString(
                    R.string.kds_void_title, order.getPickupCode(), order.getGuestName()));
            // Close and cancel both only dismiss, and nothing is kept, so the next show starts
            // from an empty selection.
            content.findViewById(R.id.voidClose).setOnClickListener(cancel());
            content.findViewById(R.id.voidCancel).setOnClickListener(cancel());

            renderWholeRow(content.findViewById(R.id.voidWholeRow));
            renderLines(content.findViewById(R.id.voidLines));
            renderReasons(content.findViewById(R.id.voidReasons));

            TextView message = content.findViewById(R.id.voidMessage);
            Button next = content.findViewById(R.id.voidContinue);
            // A partial selection means some lines are ticked but the whole order is not chosen.
            boolean hasPartial = presenter.selectedCount() > 0 && !presenter.isWholeOrder();
            // Continue needs both the presenter's ready state and a whole-order selection, so a
            // selection of single lines never moves on to confirm from here.
            boolean ready = presenter.isReady() && presenter.isWholeOrder();

            // Precedence of the messages: a partial selection wins and shows the items-unavailable
            // text in the alert colour; next a whole order with no reason; then anything not
            // ready; otherwise the normal text.
            if (hasPartial) {
                message.setText(R.string.kds_void_items_unavailable);
                message.setTextColor(color(R.color.kds_alert_text));
            } else if (presenter.isWholeOrder() && presenter.getReason() == null) {
                message.setText(R.string.kds_void_all_picked);
                message.setTextColor(color(R.color.kds_ink2));
            } else if (!ready) {
                message.setText(R.string.kds_void_need_both);
                message.setTextColor(color(R.color.kds_ink2));
            } else {
                message.setText(R.string.kds_void_all_picked);
                message.setTextColor(color(R.color.kds_ink2));
            }

            next.setEnabled(ready);
            // The disabled button is also dimmed to 40% alpha so it looks unavailable.
            next.setAlpha(ready ? 1f : 0.4f);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        private void renderWholeRow(FrameLayout host) {
            // The host is cleared first because render rebuilds after every click; without this,
            // rows from earlier renders would pile up. The same holds in renderLines and
            // renderReasons.
            host.removeAllViews();
            // Inflating against the host without attaching gives the row the host's layout params;
            // addView attaches it once at the end.
            View row = LayoutInflater.from(activity).inflate(R.layout.item_void_row, host, false);
            boolean on = presenter.isWholeOrder();
            row.setBackgroundResource(on ? R.drawable.bg_void_row_all_selected : R.drawable.bg_void_row_all);
            paintBox(row.findViewById(R.id.voidRowBox), on);
            ((TextView) row.findViewById(R.id.voidRowName)).setText(R.string.kds_void_whole);
            TextView sub = row.findViewById(R.id.voidRowSub);
            sub.setVisibility(View.VISIBLE);
            sub.setText(R.string.kds_void_whole_sub);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // What this does to the line selection is up to the presenter; the redraw
                    // shows whatever state results.
                    presenter.toggleWholeOrder();
                    render();
                }
            });
            host.addView(row);
        }

        private void renderLines(LinearLayout host) {
            host.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final LineItem line : presenter.getOrder().getItems()) {
                View row = inflater.inflate(R.layout.item_void_row, host, false);
                // Selection is keyed by orderItemId, so two lines with the same name are ticked
                // separately.
                boolean on = presenter.isSelected(line.getOrderItemId());
                row.setBackgroundResource(on ? R.drawable.bg_void_row_selected : R.drawable.bg_void_row);
                paintBox(row.findViewById(R.id.voidRowBox), on);
                ((TextView) row.findViewById(R.id.voidRowName))
                        .setText(activity.getString(R.string.kds_void_line,
                                line.getQuantity(), line.getName()));
                TextView sub = row.findViewById(R.id.voidRowSub);
                // The second line of text is hidden for lines with no modifiers, so plain items
                // take one text line.
                if (line.getModifiers().isEmpty()) {
                    sub.setVisibility(View.GONE);
                } else {
                    sub.setVisibility(View.VISIBLE);
                    sub.setText(joinModifiers(line.getModifiers()));
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.toggle(line.getOrderItemId());
                        render();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap: with three items, the second and third
                // each get kds_sp1 above them.
                if (host.getChildCount() > 0) lp.topMargin = dimen(R.dimen.kds_sp1);
                host.addView(row, lp);
            }
        }

        private void paintBox(TextView box, boolean on) {
            box.setBackgroundResource(on ? R.drawable.bg_void_box_selected : R.drawable.bg_void_box);
            // A selected box shows a cross mark; an unselected box has empty text.
            box.setText(on ? "×" : "");
        }

        private void renderReasons(LinearLayout host) {
            host.removeAllViews();
            VoidPresenter.Reason[] reasons = VoidPresenter.Reason.values();
            // Two reason buttons per row.
            LinearLayout row = null;
            // An even index opens a new horizontal row and an odd index joins it with a left gap.
            // With four reasons: i=0 opens row one, i=1 joins it, i=2 opens row two with a top
            // margin, i=3 joins it. With an odd count the last button is alone and its weight
            // fills the row.
            for (int i = 0; i < reasons.length; i++) {
                if (i % 2 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) lp.topMargin = dimen(R.dimen.kds_sp1);
                    host.addView(row, lp);
                }
                row.addView(reasonButton(reasons[i], i % 2 > 0));
            }
        }

        private View reasonButton(final VoidPresenter.Reason reason, boolean gapBefore) {
            // Enum constants compare by reference, so exactly one button, or none before a reason
            // is picked, is drawn as selected.
            boolean on = presenter.getReason() == reason;
            TextView button = new TextView(activity);
            button.setBackgroundResource(on ? R.drawable.bg_reason_selected : R.drawable.bg_reason);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setTextColor(color(on ? R.color.kds_paper : R.color.kds_ink));
            button.setText(labelFor(reason));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.setReason(reason);
                    render();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dimen(R.dimen.kds_reason_height), 1f);
            if (gapBefore) lp.leftMargin = dimen(R.dimen.kds_sp1);
            button.setLayoutParams(lp);
            return button;
        }

        // Stage 2 — confirm.

        private void renderConfirm() {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void_confirm, null);
            // Confirm and the later stages use the narrow width and wrap their height.
            setContent(content, R.dimen.kds_sheet_narrow, false);
            QueueOrder order = presenter.getOrder();
            // The whole-order flag chooses both the title and the warning text, and the confirm
            // button label as well.
            boolean whole = presenter.isWholeOrder();

            ((TextView) content.findViewById(R.id.confirmTitle))
                    .setText(whole ? R.string.kds_void_confirm_whole : R.string.kds_void_confirm_items);
            ((TextView) content.findViewById(R.id.confirmSub)).setText(activity.getString(
                    R.string.kds_dot_sep, order.getPickupCode(), order.getGuestName()));
            ((TextView) content.findViewById(R.id.confirmWarning))
                    .setText(whole ? R.string.kds_void_warn_whole : R.string.kds_void_warn_items);

            LinearLayout lines = content.findViewById(R.id.confirmLines);
            // One bold line per selected item, in the same quantity-and-name format as the pick
            // rows.
            for (LineItem line : presenter.selectedLines()) {
                TextView tv = new TextView(activity);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setTextColor(color(R.color.kds_ink));
                tv.setText(activity.getString(R.string.kds_void_line, line.getQuantity(), line.getName()));
                lines.addView(tv);
            }

            // With no session the clerk slot gets an empty string, and labelFor returns empty text
            // when no reason is set, so this line still formats.
            Session session = SessionHolder.get();
            ((TextView) content.findViewById(R.id.confirmRecorded)).setText(activity.getString(
                    R.string.kds_void_recorded_under, labelFor(presenter.getReason()),
                    session == null ? "" : session.getClerkName()));

            Button confirm = content.findViewById(R.id.confirmDo);
            confirm.setText(whole ? R.string.kds_void_confirm_whole : R.string.kds_void_confirm_items);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.setStage(VoidPresenter.Stage.APPROVE);
                    render();
                }
            });
            content.findViewById(R.id.confirmCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back only changes the stage; the selection and reason stay in the
                    // presenter.
                    presenter.setStage(VoidPresenter.Stage.PICK);
                    render();
                }
            });
        }

        // Stage 3 — approve.

        private void renderApprove() {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(content, R.dimen.kds_sheet_narrow, false);
            final EditText code = content.findViewById(R.id.approveCode);
            final TextView message = content.findViewById(R.id.approveMessage);
            final Button go = content.findViewById(R.id.approveGo);

            // The button tap and the keyboard's editor action both submit the same trimmed code.
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(code.getText().toString().trim(), message, go);
                }
            });
            code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit(code.getText().toString().trim(), message, go);
                    // Returning true consumes the editor action, so the keyboard's default
                    // handling does not also run.
                    return true;
                }
            });
            content.findViewById(R.id.approveCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Backing out to confirm drops the typed code, because the approve view is
                    // inflated again on the next visit.
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        /** Send the void off the UI thread and show the result back on it. */
        private void submit(final String adminCode, final TextView message, final Button go) {
            // Repeat submits are ignored while one is in flight; an empty code shows the refusal
            // text locally and sends nothing.
            if (sending) return;
            if (adminCode.isEmpty()) {
                message.setText(R.string.kds_void_refused);
                return;
            }
            // The flag and the disabled button are set on the UI thread before the worker starts,
            // which closes the window for a double send.
            sending = true;
            go.setEnabled(false);
            go.setAlpha(0.5f);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            final QueueOrder order = presenter.getOrder();
            // The ids are read on the UI thread before the thread starts; the log line treats an
            // empty list as the whole order and records only the count and the reason, never the
            // admin code.
            final List<Long> ids = presenter.idsToSend();
            KdsLog.info("void", "sending " + order.getPickupCode()
                    + (ids.isEmpty() ? " whole order" : " " + ids.size() + " line(s)")
                    + ", reason " + presenter.getReason());

            // voidOrder is called on its own named thread; each path posts back through
            // runOnUiThread because views may only be touched there and sending must be cleared
            // there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final VendorApi.VoidOutcome outcome = VendorApiHolder.get(activity)
                                .voidOrder(order.getOrderId(), adminCode, ids);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                renderResult(outcome);
                            }
                        });
                    } catch (final Exception e) {
                        // Any exception from the call, not just the void-specific ones, ends up in
                        // failed.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                failed(e, message, go);
                            }
                        });
                    }
                }
            }, "KdsVoid").start();
        }

        private void failed(Exception e, TextView message, Button go) {
            // The approve button is re-enabled so the user can correct the code and retry; the
            // sheet stays on the approve stage.
            sending = false;
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));
            // Each of the three void-specific exceptions maps to its own message; anything else is
            // shown as the unreachable text.
            if (e instanceof VendorApi.VoidRefused) {
                message.setText(R.string.kds_void_refused);
            } else if (e instanceof VendorApi.VoidNotConfigured) {
                message.setText(R.string.kds_void_not_configured);
            } else if (e instanceof VendorApi.VoidItemsUnsupported) {
                message.setText(R.string.kds_void_items_unavailable);
            } else {
                message.setText(R.string.kds_void_unreachable);
            }
            KdsLog.warn("void", "not carried out for " + presenter.getOrder().getPickupCode(), e);
        }

        // Stage 4 — the outcome.

        private void renderResult(VendorApi.VoidOutcome outcome) {
            // sending is cleared here because this path replaces the approve view entirely.
            sending = false;
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void_result, null);
            setContent(content, R.dimen.kds_sheet_narrow, false);
            TextView title = content.findViewById(R.id.resultTitle);
            TextView message = content.findViewById(R.id.resultMessage);
            Button close = content.findViewById(R.id.resultClose);

            // REQUESTED and REJECTED have their own texts; any other outcome is shown as pending.
            switch (outcome) {
                case REQUESTED:
                    title.setText(R.string.kds_void_confirm_whole);
                    message.setText(R.string.kds_void_requested);
                    break;
                case REJECTED:
                    title.setText(R.string.kds_void_rejected_title);
                    message.setText(R.string.kds_void_rejected);
                    break;
                default:
                    title.setText(R.string.kds_void_pending_title);
                    message.setText(R.string.kds_void_pending);
                    break;
            }

            // Only REQUESTED counts as the order leaving the queue; rejected and pending outcomes
            // close through finish(false) without calling onVoided.
            final boolean removed = outcome == VendorApi.VoidOutcome.REQUESTED;
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(removed);
                }
            });
            // A successful request closes the sheet itself after a short dwell.
            if (removed) {
                // The delayed close checks finished because the user may already have closed
                // the sheet with the button, which would otherwise fire onVoided a second time. A
                // sheet the back key dismissed still reports the removal here.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) finish(true);
                    }
                }, SUCCESS_DWELL_MS);
            }
        }

        private void finish(boolean removed) {
            // finished is set before dismiss so a pending auto-close that runs later sees it and
            // does nothing.
            finished = true;
            dialog.dismiss();
            // A null callback is allowed; the dialog still closes.
            if (removed && onVoided != null) onVoided.voided();
        }

        // ---- Wiring ----------------------------------------------------------------------------

        private View.OnClickListener cancel() {
            // Cancelling only logs and dismisses; it is used on the pick stage, where no send has
            // started and no auto-close is scheduled.
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KdsLog.info("void", "cancelled for " + presenter.getOrder().getPickupCode());
                    dialog.dismiss();
                }
            };
        }

        private String labelFor(VoidPresenter.Reason reason) {
            // A null reason gives empty text, which renderConfirm relies on.
            if (reason == null) return "";
            switch (reason) {
                case OUT_OF_THIS_ITEM: return activity.getString(R.string.kds_reason_out_of_item);
                case MADE_IN_ERROR: return activity.getString(R.string.kds_reason_made_in_error);
                case GUEST_CHANGED_THEIR_MIND: return activity.getString(R.string.kds_reason_changed_mind);
                // Any reason not named in the cases above gets the never-came label.
                default: return activity.getString(R.string.kds_reason_never_came);
            }
        }

        /**
         * Joins the modifiers with comma and space, for example ["no onion", "extra cheese"] gives
         * "no onion, extra cheese"; an empty list gives an empty string.
         */
        private static String joinModifiers(List<String> mods) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < mods.size(); i++) {
                if (i > 0) out.append(", ");
                out.append(mods.get(i));
            }
            return out.toString();
        }

        private void post(Runnable runnable) {
            // runOnUiThread runs the task at once when already on the UI thread and queues it
            // otherwise, so the worker thread never touches views.
            activity.runOnUiThread(runnable);
        }

        private int color(int res) {
            // Resolves a colour resource against the activity's theme through ContextCompat.
            return ContextCompat.getColor(activity, res);
        }

        private int dimen(int res) {
            // Converts a dimension resource to whole pixels for layout params and margins.
            return activity.getResources().getDimensionPixelSize(res);
        }
    }
}
