/*
 * Drives voiding end to end under Robolectric. A ticket on the polled queue opens DetailActivity,
 * and its void button opens one dialog sheet. That sheet steps through line and reason choice,
 * confirmation, approval against the test vendor and a result page. Approval answers come back
 * asynchronously, so the tests wait for the result view with KdsHost.waitFor before reading it.
 * The last two tests go straight to approval through wholeOrderToApproval and differ only in what
 * happens after it.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Voiding an order from its detail, approved with the Grill's manager code (2468). */
public class VoidJobTest extends AtTheGrill {

    @Test
    public void aVoidIsPickedConfirmedApprovedAndTakesTheOrderOffTheQueue() throws IOException {
        // The ticket at position 2 is order o-1001, whose vendor status is checked at the end.
        DetailActivity detail = detailOf(2);
        Dialog sheet = openVoid(detail);
        // The title joins the ticket code and the customer name.
        assertEquals("Void K7Q2 · Sam", text(sheet.findViewById(R.id.voidTitle), R.id.voidTitle));
        assertEquals(2, ((ViewGroup) sheet.findViewById(R.id.voidLines)).getChildCount());
        // Reasons are laid out two to a row, which is the layout the reason helper indexes into.
        assertEquals("two reasons a row", 2, ((ViewGroup) reasons(sheet).getChildAt(1)).getChildCount());
        assertFalse(sheet.findViewById(R.id.voidContinue).isEnabled());

        ((ViewGroup) sheet.findViewById(R.id.voidLines)).getChildAt(0).performClick();
        // Tapping a single line gives the items-unavailable message.
        assertEquals(app.getString(R.string.kds_void_items_unavailable), message(sheet, R.id.voidMessage));
        reason(sheet, 1).performClick();
        // Even with reason 1 picked, Continue stays off until the whole-order row is chosen.
        assertFalse("a single line cannot be voided", sheet.findViewById(R.id.voidContinue).isEnabled());
        ((ViewGroup) sheet.findViewById(R.id.voidWholeRow)).getChildAt(0).performClick();
        assertTrue(sheet.findViewById(R.id.voidContinue).isEnabled());
        sheet.findViewById(R.id.voidContinue).performClick();

        // The confirmation lists both lines and records reason 1 under its name and the staff
        // member.
        assertEquals(app.getString(R.string.kds_void_confirm_whole), message(sheet, R.id.confirmTitle));
        assertEquals(2, ((ViewGroup) sheet.findViewById(R.id.confirmLines)).getChildCount());
        assertEquals("Recorded under Made in error · Ana Ruiz", message(sheet, R.id.confirmRecorded));
        sheet.findViewById(R.id.confirmDo).performClick();

        // An empty code is refused at once. A wrong code is refused after the vendor answers. With
        // the vendor stopped the right code reads unreachable. The same sheet keeps its approval
        // page, so each retry happens in place.
        approve(sheet, "");
        assertEquals(app.getString(R.string.kds_void_refused), approveMessage(sheet));
        approveAndWait(sheet, "1111", R.string.kds_void_refused);
        stopVendorNow();
        approveAndWait(sheet, "2468", R.string.kds_void_unreachable);
        startVendor();
        approve(sheet, "2468");
        KdsHost.waitFor(() -> sheet.findViewById(R.id.resultTitle) != null);
        assertEquals(app.getString(R.string.kds_void_requested), message(sheet, R.id.resultMessage));

        // The result closes itself after its dwell, the order leaves the queue and the void is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the dwell the sheet has closed and the detail is finishing. The store has one
        // order fewer and the vendor reports -1 for the voided order.
        assertFalse(sheet.isShowing());
        assertTrue(detail.isFinishing());
        assertEquals(3, QueueActivity.QueueHolder.store().getOrders().size());
        assertEquals(-1, statusAtVendor("o-1001"));
        // The void's telemetry goes out only when the next alarm fires and the started services
        // run. The wait ends once the vendor has an ORDER_VOIDED event.
        KdsHost.fireNextAlarm(app);
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> vendor.telemetry().stream().anyMatch(e -> "ORDER_VOIDED".equals(e.get("action"))));
    }

    @Test
    public void aVoidTheServerRejectsSaysSoAndLeavesTheOrder() throws IOException {
        // The ticket at position 3 is order o-1004, which is marked picked up at the vendor before
        // approval.
        DetailActivity detail = detailOf(3);
        Dialog sheet = wholeOrderToApproval(detail);
        // Handed over meanwhile at another till.
        VendorApiHolder.get(app).advance("o-1004", QueueOrder.PICKED_UP, 7001);
        // The vendor refuses the void, so the rejected title and message show. Closing them leaves
        // the detail open.
        approve(sheet, "2468");
        KdsHost.waitFor(() -> sheet.findViewById(R.id.resultTitle) != null);
        assertEquals(app.getString(R.string.kds_void_rejected_title), message(sheet, R.id.resultTitle));
        assertEquals(app.getString(R.string.kds_void_rejected), message(sheet, R.id.resultMessage));
        sheet.findViewById(R.id.resultClose).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aVoidWhoseSheetTheBackKeyClosedStillTakesTheOrderOffTheQueue() {
        DetailActivity detail = detailOf(3);
        Dialog sheet = wholeOrderToApproval(detail);
        approve(sheet, "2468");
        KdsHost.waitFor(() -> sheet.findViewById(R.id.resultTitle) != null);
        // Back closes the result before its dwell, yet the detail still finishes and the order
        // still leaves the store, so removal does not wait on the sheet.
        sheet.onBackPressed();
        assertFalse(sheet.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(detail.isFinishing());
        assertEquals(3, QueueActivity.QueueHolder.store().getOrders().size());
    }

    /** The detail of a polled ticket, with the network read so void is on offer. */
    private DetailActivity detailOf(int position) {
        ActivityController<QueueActivity> queue = polledQueue();
        KdsHost.readNetwork(app);
        // The ticket click only records the intent; the detail activity is built and set up from
        // that intent.
        ticket(queue.get(), position).findViewById(R.id.ticketBody).performClick();
        return Robolectric.buildActivity(DetailActivity.class,
                shadowOf(queue.get()).getNextStartedActivity()).setup().get();
    }

    private static Dialog openVoid(DetailActivity detail) {
        // The sheet is the latest dialog Robolectric saw shown.
        detail.findViewById(R.id.detailVoid).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the whole order as never collected and confirms, up to the approval. */
    private static Dialog wholeOrderToApproval(DetailActivity detail) {
        Dialog sheet = openVoid(detail);
        ((ViewGroup) sheet.findViewById(R.id.voidWholeRow)).getChildAt(0).performClick();
        // Reason 3 is the second row, second column.
        reason(sheet, 3).performClick();
        sheet.findViewById(R.id.voidContinue).performClick();
        sheet.findViewById(R.id.confirmDo).performClick();
        return sheet;
    }

    private static ViewGroup reasons(Dialog sheet) {
        return sheet.findViewById(R.id.voidReasons);
    }

    private static android.view.View reason(Dialog sheet, int index) {
        // Reason index n sits in row n / 2 and column n % 2, so index 3 is row 1, column 1.
        return ((ViewGroup) reasons(sheet).getChildAt(index / 2)).getChildAt(index % 2);
    }

    private static String message(Dialog sheet, int id) {
        // Reads the text of the view with that id on the sheet.
        return text(sheet.findViewById(id), id);
    }
}
