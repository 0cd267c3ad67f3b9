/*
 * Exercises the participant graph fragment inside a profile opened through ProfileTest. It covers
 * month navigation of the score line and red pins, and taps that open BAMDialog and PinDialog. It
 * also covers the customization dialog, which switches between the weekly graph and the daily
 * check-in strip and toggles detail lines, and the empty state of a patient with no data. Expected
 * values come from the backend seed: each entry's days_ago becomes a Date counted back from now,
 * and xOf maps that Date to the x the graph uses, so assertMonth can compare plotted points with
 * the seed. openGraph fills the fragment, view and graph fields, and every helper that reads them
 * needs it to have run first.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.fragment.ParticipantProfile.ProfileTest;
import com.lorlavio.android.models.GraphModels.CheckboxModel;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ParticipantGraphTest extends ProfileTest {
    /**
     * Milliseconds in one day, used to turn days_ago values and "yesterday" into Dates.
     */
    private static final long DAY = 86400000L;
    /**
     * Guid of the patient that starts with no graph data; the empty-data test later copies the
     * ALEX seed under this key.
     */
    private static final String SAM = "d1e2f3a4-0000-4000-8000-000000000103";
    /**
     * Set by openGraph at the start of each test and read by the helpers below.
     */
    private ParticipantGraph fragment;
    private View view;
    private GraphView graph;

    @Test
    public void scoreLineAndPinsOfEachMonthFollowTheArrows() {
        openGraph("Alex Carter");
        Calendar month = Calendar.getInstance();
        assertMonth(month);
        // The graph opens on the current month, so there is no later month to step forward to.
        assertEquals(View.GONE, view.findViewById(R.id.graph_nav_forward).getVisibility());

        // The back arrow hides once the shown month reaches the first survey, as the code steps months.
        Calendar first = Calendar.getInstance(), limit = Calendar.getInstance();
        // steps counts one-month moves back from now until the limit is at or before the first
        // survey. For example, if the first survey is 40 days back and today is the 20th, the
        // limit moves to the 20th of last month (still after it) and then two months back, so
        // steps is 2.
        first.setTime(date(seed("surveys").get(0)));
        int steps = 0;
        for (; limit.after(first); steps++) {
            limit.add(Calendar.MONTH, -1);
        }
        for (int i = 0; i < steps; i++) {
            // Before each back tap the back arrow must still be visible; after it the forward
            // arrow must be shown.
            assertEquals(View.VISIBLE, view.findViewById(R.id.graph_nav_back).getVisibility());
            view.findViewById(R.id.graph_nav_back).performClick();
            month.add(Calendar.MONTH, -1);
            assertMonth(month);
            assertEquals(View.VISIBLE, view.findViewById(R.id.graph_nav_forward).getVisibility());
        }
        // After exactly steps back taps the back arrow is gone.
        assertEquals(View.GONE, view.findViewById(R.id.graph_nav_back).getVisibility());
        // The same number of forward taps returns to the current month, where the forward arrow
        // hides again.
        for (int i = 0; i < steps; i++) {
            view.findViewById(R.id.graph_nav_forward).performClick();
            month.add(Calendar.MONTH, 1);
        }
        assertMonth(month);
        assertEquals(View.GONE, view.findViewById(R.id.graph_nav_forward).getVisibility());

        // The reload after a pause shows each survey and pin once.
        pauseAndResume();
        assertMonth(month);
        // Four pin rows is what the list shows before any reload, so pins added a second time by
        // the reload would make this count fail.
        assertEquals(4, ((RecyclerView) view.findViewById(R.id.graph_pin_list)).getAdapter().getItemCount());
    }

    @Test
    public void scorePointOpensBamDialogComparedWithTheSurveyBefore() {
        openGraph("Alex Carter");
        // The newest survey (score 20) against the one a week before (score 18).
        List<JsonObject> surveys = seed("surveys");
        Date newest = date(surveys.get(surveys.size() - 1)), before = date(surveys.get(surveys.size() - 2));
        // y 2.0 is the newest score 20 divided by 10, the scale assertMonth checks; x is where xOf
        // puts the newest survey within the current month.
        tap(xOf(newest, Calendar.getInstance()), 2.0);
        Dialog d = shown(BAMDialog.class);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yy");
        // startsWith leaves whatever follows the formatted date unchecked.
        assertTrue(text(d.getWindow().getDecorView(), R.id.answeredDate).startsWith("Answered: " + day.format(newest)));
        assertTrue(text(d.getWindow().getDecorView(), R.id.comparedSurvey).startsWith("Comparison Based on Survey: " + day.format(before)));
        ListView rows = d.findViewById(R.id.bamList);
        // The first adapter row, built without a recycled view, is the Overall row.
        View overall = rows.getAdapter().getView(0, null, rows);
        assertEquals("Overall", text(overall, R.id.bamText));
        assertEquals("2.0", text(overall, R.id.bamButtonText));
        // Made again by the system, as after a rotation, the dialog shows the same surveys.
        Dialog again = remade(BAMDialog.class);
        assertEquals(text(d.getWindow().getDecorView(), R.id.answeredDate), text(again.getWindow().getDecorView(), R.id.answeredDate));
        assertEquals(text(d.getWindow().getDecorView(), R.id.comparedSurvey), text(again.getWindow().getDecorView(), R.id.comparedSurvey));
        // Only the remade copy is closed here; the original dialog d stays open for the height
        // check and its own Close tap.
        again.findViewById(R.id.close).performClick();
        // On the 320x470 screen the list gives way and Close keeps its own height.
        assertTrue(d.findViewById(R.id.close).getHeight() >= d.findViewById(R.id.close).getMinimumHeight());
        d.findViewById(R.id.close).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void pinAndPinListRowOpenThePinDialogOfThatDay() {
        openGraph("Alex Carter");
        Date used = date(seed("redpins").get(0));
        // Pins are tapped at height 0, at the x that xOf gives the first seeded red pin in the
        // current month.
        tap(xOf(used, Calendar.getInstance()), 0);
        Dialog pin = shown(PinDialog.class);
        // The remade copy is checked first; assertPins closes each dialog it checks.
        assertPins(remade(PinDialog.class), "Used Drugs or Alcohol", used);
        assertPins(pin, "Used Drugs or Alcohol", used);

        // Rows are newest first; the oldest pin moves the graph to its month.
        RecyclerView list = view.findViewById(R.id.graph_pin_list);
        // The RecyclerView is read only after all four pin rows have been laid out as children.
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals("Used Drugs or Alcohol", text(list.getChildAt(0), R.id.graph_pin_type));
        assertEquals("Missed Medication", text(list.getChildAt(3), R.id.graph_pin_type));
        Date missed = date(seed("redpins").get(3));
        // The pin list formats dates without leading zeros, unlike the MM/dd/yy used in the
        // dialogs.
        assertEquals(new SimpleDateFormat("M/d/yy").format(missed), text(list.getChildAt(3), R.id.graph_pin_date));
        // Tapping a row opens that pin's dialog and also moves the graph to the pin's month, which
        // assertMonth checks next.
        list.getChildAt(3).performClick();
        assertPins(shown(PinDialog.class), "Missed Medication", missed);
        Calendar month = Calendar.getInstance();
        month.setTime(missed);
        assertMonth(month);
        // The arrows show as after an arrow tap to that month, so the later months can be reached again.
        assertEquals(View.VISIBLE, view.findViewById(R.id.graph_nav_forward).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.graph_nav_back).getVisibility());
    }

    @Test
    public void customizeSwitchesViewsAndDrawsChosenDetailLinesThatStayAcrossMonths() {
        openGraph("Alex Carter");
        // Colors are resolved from resources so they can be matched against each series' color.
        int risk = ContextCompat.getColor(main, R.color.risks), sleep = ContextCompat.getColor(main, R.color.sleep);
        AlertDialog d = customize();
        assertTrue(d.findViewById(R.id.close).getHeight() >= d.findViewById(R.id.close).getMinimumHeight());
        // Made again by the system, as after a rotation, the dialog has nothing of the graph's and closes.
        GraphDialog again = (GraphDialog) android.support.v4.app.Fragment.instantiate(main, GraphDialog.class.getName(), null);
        again.show(main.getSupportFragmentManager(), "remade");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("remade") == null);
        // Ticking detail boxes updates the legend at once, but the graph's series only change
        // after refresh.
        detail(d, "Risky Situations").performClick();
        detail(d, "Sleep").performClick();
        // Two ticked details give two legend entries while the risk color is still absent from the
        // series.
        assertEquals(2, legend().size());
        assertFalse(colors().contains(risk));
        // The neutral button applies the choices and closes the dialog.
        refresh(d);
        assertTrue(colors().contains(risk) && colors().contains(sleep));

        d = customize();
        // Unticking Sleep removes it from the legend at once; its line disappears only after
        // refresh.
        detail(d, "Sleep").performClick();
        assertEquals(List.of("Risky Situations"), legend());
        refresh(d);
        assertTrue(colors().contains(risk));
        assertFalse(colors().contains(sleep));
        // A month change redraws the lines from the stored choices, the risk line among them.
        view.findViewById(R.id.graph_nav_back).performClick();
        assertTrue(colors().contains(risk));
        assertEquals(List.of("Risky Situations"), legend());

        d = customize();
        // The Daily option hides both the graph and the legend grid and shows the check-in strip
        // instead.
        d.findViewById(R.id.radDaily).performClick();
        refresh(d);
        assertEquals(View.GONE, graph.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.gridCheck).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rlDailyCheckin).getVisibility());
        assertEquals("Daily Check-ins", text(view, R.id.graphTitleText));
        RecyclerView strip = view.findViewById(R.id.dailyGraph);
        // The strip has seven cells; the last one, position 6, is dated yesterday, that is now
        // minus DAY.
        assertEquals(7, strip.getAdapter().getItemCount());
        strip.scrollToPosition(6);
        // After scrolling, the test waits until both of the last two cells are bound before
        // reading them.
        waitUntil(() -> strip.findViewHolderForAdapterPosition(6) != null && strip.findViewHolderForAdapterPosition(5) != null);
        View newest = strip.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(new SimpleDateFormat("M/dd").format(new Date(System.currentTimeMillis() - DAY)), text(newest, R.id.tvDate));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.anchorLine).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.ivConfident).getVisibility());
        // The anchor line shows on the newest cell only, not on the one before it.
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.anchorLine).getVisibility());

        d = customize();
        // Choosing Weekly brings the graph back and hides the strip.
        d.findViewById(R.id.radWeekly).performClick();
        refresh(d);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rlDailyCheckin).getVisibility());
        assertEquals("Weekly survey", text(view, R.id.graphTitleText));
    }

    @Test
    public void patientWithoutDataShowsTheEmptyTextsAndAddsNoLegend() {
        // This patient starts with no surveys, pins or check-ins in the backend.
        openGraph("Sam Patel");
        assertEquals(View.VISIBLE, view.findViewById(R.id.surveyEmpty).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.graph_no_pins).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.graph_pin_list).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.graph_nav_back).getVisibility());
        assertEquals("No check-ins yet", text(view, R.id.tvPreviousCheckins));
        AlertDialog d = customize();
        // With no data, ticking a detail adds no legend entry, and after refresh the empty message
        // is still shown.
        detail(d, "Sleep").performClick();
        assertTrue(legend().isEmpty());
        refresh(d);
        assertEquals(View.VISIBLE, view.findViewById(R.id.surveyEmpty).getVisibility());

        // Surveys come by the reload after a pause: the weekly graph shows no empty message any more.
        backend.state.getAsJsonObject("graph").add(SAM, backend.state.getAsJsonObject("graph").get(ALEX).deepCopy());
        pauseAndResume();
        assertEquals(View.GONE, view.findViewById(R.id.surveyEmpty).getVisibility());
        // A refresh from the customization dialog must not bring the empty message back once
        // surveys exist.
        refresh(customize());
        assertEquals(View.GONE, view.findViewById(R.id.surveyEmpty).getVisibility());
    }

    private void openGraph(String fullName) {
        ParticipantProfileMain profile = openProfile(fullName);
        // The first wait needs the child fragment attached with a view; the second waits until the
        // graph has at least one series, which the helpers below read.
        waitUntil(() -> (fragment = (ParticipantGraph) profile.getChildFragmentManager().findFragmentById(R.id.pp_graph)) != null
                && fragment.getView() != null);
        view = fragment.getView();
        graph = view.findViewById(R.id.pin_graph);
        waitUntil(() -> !graph.getSeries().isEmpty());
    }

    /** The activity paused and resumed, as when the user leaves the app and comes back; the graph loads again. */
    private void pauseAndResume() {
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause().resume();
        // settle is called after the resume so the reloaded data has arrived before the next
        // assertion.
        settle();
    }

    /** The showing dialog of that class made again as the system makes it after a rotation: from its class and arguments. */
    private Dialog remade(Class<? extends DialogFragment> type) {
        // args stays null if no fragment of that type is found; if several match, the last one's
        // arguments are used.
        Bundle args = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) args = f.getArguments();
        }
        DialogFragment again = (DialogFragment) android.app.Fragment.instantiate(main, type.getName(), args);
        again.show(main.getFragmentManager(), "remade");
        waitUntil(() -> again.getDialog() != null && again.getDialog().isShowing());
        return again.getDialog();
    }

    private List<JsonObject> seed(String list) {
        List<JsonObject> l = new ArrayList<>();
        // Always reads the seed stored under ALEX, whichever patient the test opened.
        for (JsonElement e : backend.state.getAsJsonObject("graph").getAsJsonObject(ALEX).getAsJsonArray(list)) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    private static Date date(JsonObject seeded) {
        // days_ago may be fractional: 1.5 becomes 1.5 * 86400000 = 129600000 ms before now.
        return new Date(System.currentTimeMillis() - (long) (seeded.get("days_ago").getAsDouble() * DAY));
    }

    private static int dayOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Where GraphModel puts a date seen from the month: day + 30 per month apart + 15. */
    private static double xOf(Date d, Calendar month) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int offset = c.get(Calendar.MONTH) - month.get(Calendar.MONTH) + 12 * (c.get(Calendar.YEAR) - month.get(Calendar.YEAR));
        return c.get(Calendar.DAY_OF_MONTH) + offset * 30 + 15;
    }

    private static boolean inside(double x, Calendar month) {
        // A month's own days fall on x 16 to 15 plus its length, e.g. 16 to 45 for a 30-day month.
        return x > 15 && x <= 15 + month.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The month label; between the month's dashed lines each survey at score / 10 and the red pins. */
    private void assertMonth(Calendar month) {
        // The label is the month's short name in upper case, formatted with the default locale.
        assertEquals(new SimpleDateFormat("MMM").format(month.getTime()).toUpperCase(), text(view, R.id.prevMonth));
        List<String> plotted = new ArrayList<>(), expected = new ArrayList<>();
        // Points are compared as "x/y" strings in order, so both position and sequence must match
        // the seed.
        for (DataPointInterface p : inMonth(score(), month)) plotted.add(p.getX() + "/" + p.getY());
        for (JsonObject o : seed("surveys")) {
            double x = xOf(date(o), month);
            if (inside(x, month)) expected.add(x + "/" + o.get("Score").getAsDouble() / 10);
        }
        assertEquals(expected, plotted);
        // The surveys of the other months, which the line runs to, follow the same rule.
        List<Double> all = new ArrayList<>(), seededX = new ArrayList<>();
        // The wide range takes every point of the score line, so the line must hold each seeded
        // survey exactly once, in seed order.
        for (Iterator<? extends DataPointInterface> it = score().getValues(-1000, 1000); it.hasNext(); ) all.add(it.next().getX());
        for (JsonObject o : seed("surveys")) seededX.add(xOf(date(o), month));
        assertEquals(seededX, all);
        // Counted one by one, so a pin plotted twice shows.
        List<Double> pins = new ArrayList<>(), seeded = new ArrayList<>();
        for (Series<?> series : graph.getSeries()) {
            if (series instanceof PointsGraphSeries) {
                for (DataPointInterface p : inMonth(series, month)) pins.add(p.getX());
            }
        }
        for (JsonObject o : seed("redpins")) {
            double x = xOf(date(o), month);
            // The offset of 30 or less keeps pins at most one month from the shown one. A pin on
            // the 1st of the next month sits at 1 + 30 + 15 = 46, still inside a 31-day month.
            if (inside(x, month) && Math.abs(x - 15 - dayOf(date(o))) <= 30) seeded.add(x);
        }
        // The seeded x values are sorted to match the ascending x order of the plotted pins.
        Collections.sort(seeded);
        assertEquals(seeded, pins);
    }

    private static List<DataPointInterface> inMonth(Series<?> s, Calendar month) {
        List<DataPointInterface> l = new ArrayList<>();
        // The range -100 to 200 covers any x a neighbouring month can produce.
        Iterator<? extends DataPointInterface> it = s.getValues(-100, 200);
        while (it.hasNext()) {
            DataPointInterface p = it.next();
            if (inside(p.getX(), month)) l.add(p);
        }
        return l;
    }

    private LineGraphSeries<?> score() {
        for (Series<?> s : graph.getSeries()) {
            // The score line is the LineGraphSeries with its background filled; null is returned
            // if there is none.
            if (s instanceof LineGraphSeries && ((LineGraphSeries<?>) s).isDrawBackground()) return (LineGraphSeries<?>) s;
        }
        return null;
    }

    private Set<Integer> colors() {
        // A TreeSet collapses series that share a color, so the test checks only whether a color
        // is present.
        Set<Integer> s = new TreeSet<>();
        for (Series<?> series : graph.getSeries()) s.add(series.getColor());
        return s;
    }

    private List<String> legend() {
        GridView grid = view.findViewById(R.id.gridCheck);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each legend text is read by building that cell's view from the adapter without a
            // recycled view.
            l.add(text(grid.getAdapter().getView(i, null, grid), R.id.checkText));
        }
        return l;
    }

    /** A finger tap on the graph where the point (x, y) is drawn. */
    private void tap(double x, double y) {
        // The graph is drawn into an off-screen bitmap before its content area and viewport are
        // read for the mapping below.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        Viewport v = graph.getViewport();
        // Maps data to pixels linearly: minX lands on the content's left edge and maxX on its
        // right edge. The y mapping is inverted because screen y grows downward.
        float px = (float) (graph.getGraphContentLeft() + (x - v.getMinX(false)) / (v.getMaxX(false) - v.getMinX(false)) * graph.getGraphContentWidth());
        float py = (float) (graph.getGraphContentTop() + (v.getMaxY(false) - y) / (v.getMaxY(false) - v.getMinY(false)) * graph.getGraphContentHeight());
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the same pixel, 50 ms apart, make up the tap.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    private void assertPins(Dialog d, String name, Date date) {
        ListView rows = d.findViewById(R.id.lvPin);
        // Each pin dialog here is expected to list exactly one pin.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(name, text(row, R.id.pinType));
        assertTrue(text(row, R.id.pinDate).startsWith(new SimpleDateFormat("MM/dd/yy").format(date)));
        // Closing the dialog is part of the check, so a dialog passed here cannot be used
        // afterwards.
        d.findViewById(R.id.close).performClick();
        waitUntil(() -> !d.isShowing());
    }

    private AlertDialog customize() {
        view.findViewById(R.id.graphCustomization).performClick();
        // The customization dialog is found by its "dialog" tag and returned only once its dialog
        // is showing.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof GraphDialog
                && ((GraphDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
        return (AlertDialog) ((GraphDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static void refresh(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> !d.isShowing());
    }

    private static CheckBox detail(AlertDialog d, String name) {
        ListView rows = d.findViewById(R.id.lvCheckboxes);
        for (int i = 0; i < rows.getCount(); i++) {
            // setSelection scrolls the matching row into view so its checkbox is laid out; the
            // single-element array lets the lambda below store the found view.
            if (((CheckboxModel) rows.getItemAtPosition(i)).getText().equals(name)) rows.setSelection(i);
        }
        View[] row = new View[1];
        waitUntil(() -> (row[0] = child(rows, R.id.cbDetail, name)) != null);
        return (CheckBox) row[0];
    }
}
