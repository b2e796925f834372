/*
 * Exercises the find sheet opened from the queue's top bar. A four-cell code is entered on an
 * on-screen keypad and looked up at the vendor, and a name tab lists the open orders; picking a
 * result closes the sheet and opens DetailActivity for that order. The helpers below drive and
 * read the sheet's views. The tests also stop and restart the vendor so that lookups fail and then
 * succeed.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Finding an order from the top bar, by its pickup code at the stand-in or by guest name. */
public class FindJobTest extends AtTheGrill {

    @Test
    public void anOrderIsFoundByCodeOrByNameAndOpensItsDetail() {
        // No service has run yet, so the queue store is still empty and the name tab has nothing
        // to list.
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class, signIn()).setup();
        Dialog sheet = openFind(queue);
        sheet.findViewById(R.id.findByName).performClick();
        assertEquals(app.getString(R.string.kds_find_no_open_orders), text(sheet.findViewById(R.id.findHint), R.id.findHint));
        sheet.findViewById(R.id.findClose).performClick();
        assertFalse(sheet.isShowing());

        // Running the started poll service fills the store. The wait ends when all four orders are
        // held.
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> QueueActivity.QueueHolder.store().getOrders().size() == 4);
        sheet = openFind(queue);
        ViewGroup keypad = sheet.findViewById(R.id.findKeypad);
        // The keypad has four rows; the first holds eight keys and the last holds seven.
        assertEquals(4, keypad.getChildCount());
        assertEquals(8, ((ViewGroup) keypad.getChildAt(0)).getChildCount());
        assertEquals(7, ((ViewGroup) keypad.getChildAt(3)).getChildCount());

        type(sheet, "K7Q");
        // Three keys fill three cells, and the empty fourth cell shows a dot.
        assertEquals("K7Q·", cells(sheet));
        // X completes the code as K7QX, which matches no order.
        type(sheet, "X");
        expectResults(sheet, app.getString(R.string.kds_find_no_match));
        sheet.findViewById(R.id.findDelete).performClick();
        // With the vendor stopped, the complete code K7Q2 cannot be looked up, so the sheet
        // reports the vendor as unreachable instead of reporting no match.
        stopVendorNow();
        type(sheet, "2");
        expectResults(sheet, app.getString(R.string.kds_find_unreachable));
        sheet.findViewById(R.id.findDelete).performClick();
        type(sheet, "72");
        // After the delete, 7 fills the fourth cell to give K7Q7, and the 2 typed after it is
        // ignored.
        assertEquals("a complete code takes no further keys", "K7Q7", cells(sheet));

        // The name tab hides the keypad and lists guest names alphabetically, from the polled
        // orders.
        sheet.findViewById(R.id.findByName).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.findKeypad).getVisibility());
        assertEquals(List.of("Lee", "Noor", "Priya", "Sam"), labels(sheet));
        ((ViewGroup) sheet.findViewById(R.id.findResults)).getChildAt(3).performClick();
        assertFalse(sheet.isShowing());
        // Choosing Sam, the fourth row, opens the detail screen for o-1001.
        Intent opened = shadowOf(queue.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("o-1001", opened.getStringExtra("orderId"));
    }

    @Test
    public void aCompleteCodeIsLookedUpAtTheStandIn() {
        // Here the vendor is up, so a complete code finds its order.
        ActivityController<QueueActivity> queue = polledQueue();
        Dialog sheet = openFind(queue);
        // Lower-case input works only because type upper-cases it before it looks for keys.
        type(sheet, "k7q2");
        // The lookup finishes asynchronously, so the test waits until the single result row is
        // labelled K7Q2.
        KdsHost.waitFor(() -> labels(sheet).equals(List.of("K7Q2")));
        assertEquals("Sam", text(((ViewGroup) sheet.findViewById(R.id.findResults)).getChildAt(0), R.id.menuRowValue));

        // A lookup still under way when the name tab opens does not replace the name list.
        sheet.findViewById(R.id.findDelete).performClick();
        // Typing 2 completes the code again and starts a second lookup.
        type(sheet, "2");
        sheet.findViewById(R.id.findByName).performClick();
        // The wait ends only when no thread named KdsFind is alive. Idling the main looper then
        // runs anything that thread posted back, so the assertion below sees the final state of
        // the name list.
        KdsHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "KdsFind".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Lee", "Noor", "Priya", "Sam"), labels(sheet));
    }

    private static Dialog openFind(ActivityController<QueueActivity> queue) {
        queue.get().findViewById(R.id.findOrder).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the keys for each character. */
    private static void type(Dialog sheet, String keys) {
        // Keys are matched by the first character of their label. Every key that matches is
        // clicked, and a character with no key is skipped without failing.
        ViewGroup keypad = sheet.findViewById(R.id.findKeypad);
        for (char wanted : keys.toUpperCase().toCharArray()) {
            for (int r = 0; r < keypad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keypad.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    TextView key = (TextView) row.getChildAt(k);
                    if (key.getText().charAt(0) == wanted) key.performClick();
                }
            }
        }
    }

    /**
     * Joins the text of every code cell in order, so that empty cells show as their dot.
     */
    private static String cells(Dialog sheet) {
        StringBuilder shown = new StringBuilder();
        ViewGroup cells = sheet.findViewById(R.id.findCells);
        for (int i = 0; i < cells.getChildCount(); i++) shown.append(((TextView) cells.getChildAt(i)).getText());
        return shown.toString();
    }

    /**
     * Waits until the results hold exactly one plain TextView whose text is the given message.
     */
    private static void expectResults(Dialog sheet, String message) {
        ViewGroup results = sheet.findViewById(R.id.findResults);
        KdsHost.waitFor(() -> results.getChildCount() == 1
                && message.equals(((TextView) results.getChildAt(0)).getText().toString()));
    }

    /**
     * Rows without a menuRowLabel, such as message rows, are left out, so an empty list means no
     * order rows are shown.
     */
    private static List<String> labels(Dialog sheet) {
        List<String> labels = new ArrayList<>();
        ViewGroup results = sheet.findViewById(R.id.findResults);
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (row.findViewById(R.id.menuRowLabel) != null) labels.add(text(row, R.id.menuRowLabel));
        }
        return labels;
    }
}
