/*
 * Shows one participant's survey results for a single month as a line graph. Red pins mark missed
 * items, and a horizontal strip shows the daily check-ins. onCreateView resets the shared
 * "checked" preferences and starts GraphData, which fetches the graph JSON off the main thread.
 * formatGraphData parses that JSON into allPoints, dailyCheckinModels and scrollPins, then calls
 * plotData. plotData rebuilds every series for the month held in the static monthView; the arrow
 * taps, pin-list taps and the customization dialog all lead back to it. graphPoints and monthView
 * are static so that the static drawDetailGraphs can read them without an instance.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.DailyCheckinModel;
import com.lorlavio.android.models.GraphModels.CheckboxModel;
import com.lorlavio.android.models.GraphModels.GraphModel;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.DataPointBAM;
import com.lorlavio.android.util.DataPointComparator;
import com.lorlavio.android.util.DataPointPin;
import com.lorlavio.android.util.DateFormatter;
import com.lorlavio.android.util.ExpandableHeightGridView;
import com.lorlavio.android.util.HelperFunctions;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the Participant Graph View for the Participant Profile Page
 */

public class ParticipantGraph extends Fragment implements GraphPinsRecycleAdapter.ListAdapterListener, View.OnClickListener {

    //Listener Vars
    private ImageView forwardNav;
    private ImageView backNav;
    private TextView prevMonth;
    private TextView nextMonth;
    private TextView prevYear;
    private TextView nextYear;
    private Button graphCustomization;
    private TextView graphTitleText;

    private TextView locTitle;
    private TextView locDate;

    /**
     * The shared "checked" preferences hold one boolean per detail line, and refreshLines draws
     * only the lines whose flag is true. onCreateView turns every flag off each time the view is
     * made.
     */
    private SharedPreferences sp;

    //Daily Checkin Model, and Additional List Components
    private ArrayList<DailyCheckinModel> dailyCheckinModels = new ArrayList<>();
    private DailyCheckingRecycleAdapter dailyCheckinAdapter;
    private RecyclerView dailyGraph;

    //View References
    private GraphView graph;
    private ProgressDialog progress;
    private MainActivity mActivity;
    private TextView no_pins;
    private TextView surveyEmpty;

    //Graph Plotting References
    private PatientModel participant;
    /**
     * Rebuilt by every plotData call as copies of allPoints tied to the current monthView, sorted
     * newest first. drawDetailGraphs and its score tap listener read it statically.
     */
    private static ArrayList<GraphModel> graphPoints = new ArrayList<>();
    /**
     * Every survey point from the latest response, in response order. The back arrow treats index
     * 0 as the first survey when deciding whether it can go further back.
     */
    private ArrayList<GraphModel> allPoints;
    private GraphData graphData;
    private RelativeLayout rlChangeMonth;
    private RelativeLayout rlDailyCheckin;

    //Line Graph Series
    private LineGraphSeries<DataPointBAM> score = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> sleep = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> depression = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> urges = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> risks = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> relationships = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> confidence = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> meetings = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> religion = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> activities = new LineGraphSeries<>();
    private LineGraphSeries<DataPointBAM> support = new LineGraphSeries<>();

    //The Red Pins
    private PointsGraphSeries<DataPointPin> pins = new PointsGraphSeries<>();
    /**
     * Red pins from the response. When there are any, they are sorted by GraphModel's own
     * ordering. They feed both the scrolling pin list and the pin series on the graph.
     */
    ArrayList<GraphModel> scrollPins;

    //Month Graph View Reference
    private static Calendar monthView;

    //Used for the pin list
    private RecyclerView list;
    private GraphPinsRecycleAdapter adapter;

    private ExpandableHeightGridView checkGrid;
    /**
     * Legend entries for the detail lines on the graph. refreshLines adds one per drawn line and
     * skips colors already present, and onCreateView empties it when the view is made again.
     */
    private ArrayList<CheckboxModel> checkboxes = new ArrayList<>();

    private CheckboxGridAdapter gridAdapter;

    public ParticipantGraph() {
        // Required empty public constructor
    }

    /**
     * The location views are held directly and filled from current_loc when the response marks it
     * current. formatGraphData looks them up again in the parent's view, which is new after the
     * parent's view is made again, and which a fragment restored by the system is not handed.
     */
    public static ParticipantGraph newInstance(TextView locTitle, TextView locDate) {
        ParticipantGraph fragment = new ParticipantGraph();
        fragment.locTitle = locTitle;
        fragment.locDate = locDate;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity; any other activity makes this cast throw a
        // ClassCastException.
        mActivity = (MainActivity) getActivity();

        if (getArguments() != null) {
            // The guid arrives as a char array under "patient_guid" and is turned back into a
            // String here.
            String guid = new String(getArguments().getCharArray("patient_guid"));

            // The key carries only the guid and an empty id. indexOf returns the entry of the
            // activity's patients list that equals it. With no match, indexOf gives -1 and get
            // throws.
            PatientModel searchKey = new PatientModel();
            searchKey.setGuid(guid);
            searchKey.setId("");

            participant = mActivity.patients.get(mActivity.patients.indexOf(searchKey));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment. A view made again for this fragment (back from the
        // back stack) starts over like the first: its legend is emptied along with the flags below.
        if (graphData != null) {
            checkboxes.clear();
        }

        // These flags are written in one commit before the fetch starts. Every detail line
        // therefore starts hidden, the empty-survey flag starts false, and the weekly choice is
        // restored whenever the view is made.
        sp = mActivity.getSharedPreferences("checked", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("surveyIsEmpty", false);
        editor.putBoolean("radWeekly", true);
        editor.putBoolean("radDaily", false);
        removeColors(editor);
        editor.commit();
        final View view = inflater.inflate(R.layout.fragment_participant_graph, container, false);

        // The dialog must exist before GraphData.execute, because onPreExecute runs inside execute
        // and shows it. It is not cancelable, so it stays until the response handling dismisses
        // it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.loading_profile));
        progress.setCancelable(false);

        // Both lists are new for each view. formatGraphData also clears them before filling, so a
        // reload never stacks old points on new ones.
        allPoints = new ArrayList<>();
        scrollPins = new ArrayList<>();

        // onPostExecute runs later on the main thread, which is busy in this method. The view
        // lookups below therefore finish before any response is handled.
        graphData = new GraphData();
        graphData.execute();

        list = (RecyclerView) view.findViewById(R.id.graph_pin_list);

        //Find Daily Checkin RecycleView
        dailyGraph = (RecyclerView) view.findViewById(R.id.dailyGraph);
        dailyGraph.setHasFixedSize(true);

        no_pins = (TextView) view.findViewById(R.id.graph_no_pins);

        prevMonth = (TextView) view.findViewById(R.id.prevMonth);
        nextMonth = (TextView) view.findViewById(R.id.nextMonth);
        prevYear = (TextView) view.findViewById(R.id.prevYear);
        nextYear = (TextView) view.findViewById(R.id.nextYear);
        graphCustomization = (Button) view.findViewById(R.id.graphCustomization);
        graphTitleText = (TextView) view.findViewById(R.id.graphTitleText);
        rlChangeMonth = (RelativeLayout) view.findViewById(R.id.rlChangeMonth);
        rlDailyCheckin = (RelativeLayout) view.findViewById(R.id.rlDailyCheckin);

        graphCustomization.setOnClickListener(this);

        // The year labels stay hidden until plotData shows a December, the only month that needs
        // them.
        nextYear.setVisibility(View.GONE);
        prevYear.setVisibility(View.GONE);

        // Midnight on the first of the month. formatGraphData replaces this with the current
        // moment once data arrives.
        monthView = Calendar.getInstance();
        monthView.set(Calendar.HOUR_OF_DAY, 0);
        monthView.set(Calendar.MINUTE, 0);
        monthView.set(Calendar.SECOND, 0);
        monthView.set(Calendar.MILLISECOND, 0);
        monthView.set(Calendar.DAY_OF_MONTH, monthView.getActualMinimum(Calendar.DAY_OF_MONTH));
        backNav = (ImageView) view.findViewById(R.id.graph_nav_back);
        backNav.setOnClickListener(ParticipantGraph.this);
        // The back arrow appears only after formatGraphData finds at least one survey. The forward
        // arrow appears only after the user steps back a month.
        backNav.setVisibility(View.GONE);

        forwardNav = (ImageView) view.findViewById(R.id.graph_nav_forward);
        forwardNav.setVisibility(View.GONE);
        forwardNav.setOnClickListener(ParticipantGraph.this);

        graph = (GraphView) view.findViewById(R.id.pin_graph);

        checkGrid = (ExpandableHeightGridView) view.findViewById(R.id.gridCheck);
        surveyEmpty = (TextView) view.findViewById(R.id.surveyEmpty);

        gridAdapter = new CheckboxGridAdapter(getContext(), checkboxes);

        checkGrid.setExpanded(true);

        checkGrid.setAdapter(gridAdapter);

        // This is only a notice; the fetch started above still runs, and its failure is handled in
        // onPostExecute.
        if (!HelperFunctions.isNetConnected(getContext())) {
            Toast.makeText(getContext(), "No internet Connection", Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A task cancelled by onPause cannot be run again, so a fresh one is started. On the first
        // resume the task from onCreateView is not cancelled, so no second fetch happens.
        if (graphData.isCancelled()) {
            graphData = new GraphData();
            graphData.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // formatGraphData appends check-ins without clearing this list. Emptying it here keeps a
        // reload from showing every check-in twice.
        dailyCheckinModels.clear();

        if (graphData != null) {
            graphData.cancel(true);
        }
    }

    /**
     * Fetches the graph JSON on a background thread and hands the string to formatGraphData on the
     * main thread.
     */
    private class GraphData extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
            progress.show();
        }

        @Override
        protected void onPostExecute(final String response) {
            super.onPostExecute(response);

            try {
                // The literal "[{}]" counts as "no data": the pin list gives way to the no-pins
                // message, and no surveys are plotted. A null response from a failed request
                // throws on equals, which sends it to the catch below.
                if (response.equals("[{}]")) {
                    no_pins.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);

                    progress.dismiss();
                } else {
                    formatGraphData(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The request path combines the signed-in user's stored "user_guid" with the
                // participant's guid.
                String url = "https://api2.health-app.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/" + participant.getGuid() + "/graph";
                return HelperFunctions.APIRequestGET(getActivity(), url);
            } catch (Exception e) {
                // The null result is reported on the main thread by onPostExecute.
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Parses the graph response into survey points, daily check-ins and red pins, fills the
     * location views and then plots the current month. Any parse failure is logged and reported with
     * the server-error toast, and the progress dialog is dismissed either way.
     */
    public void formatGraphData(String JSONResponse) {
        try {
            JSONObject res = new JSONObject(JSONResponse);

            // All three arrays must be present. A missing key throws a JSONException, which
            // reaches the catch below and shows the server-error toast.
            JSONArray points = res.getJSONArray("surveys");
            JSONArray reds = res.getJSONArray("redpins");
            JSONArray dailyCheckins = res.getJSONArray("daily_checkin");
            // A reload after a pause parses a whole new response, so the earlier points and pins go.
            allPoints.clear();
            scrollPins.clear();

            // isNull is true both when the key is absent and when its value is JSON null, so
            // either case skips the location update.
            if (!res.isNull("current_loc")) {
                JSONObject current = res.getJSONObject("current_loc");

                if (current.has("Is_Current") && current.getBoolean("Is_Current")) {
                    locTitle = getParentFragment().getView().findViewById(R.id.pp_loc);
                    locDate = getParentFragment().getView().findViewById(R.id.pp_date);
                    locTitle.setText(current.getString("Level_Of_Care"));
                    Date locDateStampDate = HelperFunctions.parseDate((String) current.get("Start_Date"), true, true, false);
                    locDate.setText("Start Date: " + new SimpleDateFormat("MM/dd/yy").format(locDateStampDate));
                }
            }

            for (int index = 0; index < points.length(); index++) {
                JSONObject jObj = points.getJSONObject(index);

                Date date = HelperFunctions.parseDate((String)jObj.get("Posted_On"), true);
                // A null or missing NumberUsed is stored as zero days used.
                int numUsed = 0;
                if (!jObj.isNull("NumberUsed")) {
                    numUsed = jObj.getInt("NumberUsed");
                }

                // Values are scaled to the graph's -3.5 to 3.5 range. Score is divided by ten, so
                // 35 becomes 3.5. The first five items are centred and negated, so a raw 6 plots
                // at -(6 - 3.5) = -2.5. The last five are only centred, so a raw 6 plots at 2.5.
                GraphModel model = new GraphModel(date,
                        monthView,
                        jObj.getDouble("Score") / 10,
                        -(jObj.getDouble("Sleep") - 3.5),
                        -(jObj.getDouble("Depression") - 3.5),
                        -(jObj.getDouble("Urges") - 3.5),
                        -(jObj.getDouble("Risks") - 3.5),
                        -(jObj.getDouble("Relationships") - 3.5),
                        jObj.getDouble("Confidence") - 3.5,
                        jObj.getDouble("Meetings") - 3.5,
                        jObj.getDouble("Religion") - 3.5,
                        jObj.getDouble("Activities") - 3.5,
                        jObj.getDouble("SupportivePeople") - 3.5,
                        jObj.getBoolean("Did_Use_Flag"),
                        numUsed);

                // allPoints keeps the response order; plotData sorts only its copies.
                allPoints.add(model);

                Log.i("GRAPH", "index: " + index + " Date: " + date +
                        ", Score: " + model.getScore() + "    " + jObj.getDouble("Score") +
                        ", Sleep: " + model.getSleep() +
                        ", Depression:" + model.getDepression() +
                        ", Urges: " + model.getUrges() +
                        ", Risks: " + model.getRisks() +
                        ", Relationships: " + model.getRelationships() +
                        ", Confidence: " + model.getConfidence() +
                        ", Meetings: " + model.getMeetings() +
                        ", Religion: " + model.getReligion() +
                        ", Activities: " + model.getActivities() +
                        ", Support: " + model.getSupportive_people());
            }

            for (int index = 0; index < dailyCheckins.length(); index++) {
                JSONObject jObj = dailyCheckins.getJSONObject(index);

                String dateStr = (String) jObj.get("Posted_On");
                Log.i("DATE", "this is the date before formatting: " + jObj.get("Posted_On"));

                // Drop fractional seconds before parsing
                if (dateStr.contains(".")) {
                    dateStr = dateStr.substring(0, dateStr.indexOf("."));
                }

                // The trimmed timestamp is read as UTC in year-month-day T hour:minute:second
                // form. A timestamp in any other form throws ParseException, which ends the whole
                // parse with the server-error toast.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = sdf.parse(dateStr);

                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTime(date);

                date = cal.getTime();

                Log.i("DATE", "this is the date after formatting: " + date.toString());

                // A null checkbox response is stored as false rather than skipped, so every
                // check-in still appears in the strip.
                if (jObj.isNull("Response_Checkbox")) {
                    dailyCheckinModels.add(new DailyCheckinModel(date, false));
                } else {
                    dailyCheckinModels.add(new DailyCheckinModel(date, jObj.getBoolean("Response_Checkbox")));
                }
            }

            // Oldest first, so the horizontal check-in strip reads left to right in time. Equal
            // dates compare as 0 and keep their order.
            Collections.sort(dailyCheckinModels, new Comparator<DailyCheckinModel>() {
                @Override
                public int compare(DailyCheckinModel o1, DailyCheckinModel o2) {
                    if (o1.getDate().after(o2.getDate())) {
                        return 1;
                    } else if (o2.getDate().after(o1.getDate())) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // A new adapter is built on every parse, so the strip always shows the current
            // contents of dailyCheckinModels.
            dailyCheckinAdapter = new DailyCheckingRecycleAdapter(getContext(), dailyCheckinModels);
            dailyGraph.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            dailyGraph.setAdapter(dailyCheckinAdapter);

            for (int index = 0; index < reds.length(); index++) {
                JSONObject jObj = reds.getJSONObject(index);

                // Data_Type_Code is swapped for its abbreviation from Constants.RP_ABBREVIATIONS,
                // and that becomes the pin's title in the list and dialogs.
                Date date = HelperFunctions.parseDate((String) jObj.get("Missed_Date"), true, true, false);
                String abrvTitle = jObj.getString("Data_Type_Code");
                abrvTitle = Constants.RP_ABBREVIATIONS.get(abrvTitle);

                GraphModel model = new GraphModel(date, abrvTitle, monthView);

                scrollPins.add(model);
            }

            // The graph opens on the month of the current moment, not on the
            // midnight-first-of-month value set in onCreateView.
            monthView = Calendar.getInstance();

            // With no surveys the back arrow stays hidden, which also keeps onClick from reading
            // allPoints.get(0) on an empty list.
            if (allPoints.size() > 0) {
                backNav.setVisibility(View.VISIBLE);
            }

            if (scrollPins.size() > 0) {
                Collections.sort(scrollPins);

                adapter = new GraphPinsRecycleAdapter(getContext(), scrollPins, ParticipantGraph.this);

                // With five or more pins, the list is capped at 240dp so it scrolls inside its own
                // area. On a screen of density 2.0 that is 480 pixels.
                if (adapter.getItemCount() > 4) {
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
                    ViewGroup.LayoutParams params = list.getLayoutParams();
                    params.height = height;
                    list.setLayoutParams(params);
                }

                list.setLayoutManager(new LinearLayoutManager(getContext()));
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                no_pins.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            plotData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
        }

        // Runs after a parse failure too, so the loading dialog never stays up.
        progress.dismiss();
    }

    /**
     * Redraws everything for monthView. It clears all series, sets the month labels, rebuilds
     * graphPoints and the pins, adds the score line and any chosen detail lines, and then fixes
     * the axes.
     */
    public void plotData() {
        // Each call starts from an empty graph, so series from the previous month or draw never
        // pile up.
        graph.removeAllSeries();

        graphPoints = new ArrayList<>();

        ArrayList<Integer> m_GraphPointToAdd = new ArrayList<>();

        ArrayList<DataPointPin> dataPoints = new ArrayList<>();
        Calendar graphPointCal = Calendar.getInstance();
        Calendar scrollPointCal = Calendar.getInstance();

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

        surveyEmpty.setVisibility(View.GONE);

        // Only December needs year labels. For December, the label under the previous side shows
        // this year and the one under the next side shows the following year.
        if (monthView.get(Calendar.MONTH) == Calendar.DECEMBER) {
            prevYear.setVisibility(View.VISIBLE);
            prevYear.setText(yearFormat.format(monthView.getTime()));

            nextYear.setVisibility(View.VISIBLE);
            nextMonth.setText("JAN");

            // monthView is shared, so it is moved forward a year only long enough to read the
            // label and then moved back.
            monthView.add(Calendar.YEAR, 1);
            nextYear.setText(yearFormat.format(monthView.getTime()));
            monthView.add(Calendar.YEAR, -1);
        } else {
            prevYear.setVisibility(View.GONE);
            nextYear.setVisibility(View.GONE);
        }

        prevMonth.setText(monthFormat.format(monthView.getTime()).toUpperCase());

        // Calendar.add clamps the day. Starting from the 31st, this round trip can leave monthView
        // on the 28th to 30th, still in the same month.
        monthView.add(Calendar.MONTH, 1);
        nextMonth.setText(monthFormat.format(monthView.getTime()).toUpperCase());
        monthView.add(Calendar.MONTH, -1);

        for (int i = 0; i < m_GraphPointToAdd.size(); i++) {
            graphPoints.add(allPoints.get(m_GraphPointToAdd.get(i)));
        }

        // Each survey is copied with the current monthView, so its data point is placed relative
        // to the month now shown.
        for (int i = 0; i < allPoints.size(); i++) {
            graphPoints.add(new GraphModel(allPoints.get(i).getDate(),
                    monthView,
                    allPoints.get(i).getScore(),
                    allPoints.get(i).getSleep(),
                    allPoints.get(i).getDepression(),
                    allPoints.get(i).getUrges(),
                    allPoints.get(i).getRisks(),
                    allPoints.get(i).getRelationships(),
                    allPoints.get(i).getConfidence(),
                    allPoints.get(i).getMeetings(),
                    allPoints.get(i).getReligion(),
                    allPoints.get(i).getActivities(),
                    allPoints.get(i).getSupportive_people(),
                    allPoints.get(i).isUsed(),
                    allPoints.get(i).getNumberDaysUsed()));
        }

        // Newest first. The score tap listener relies on this order, taking index i + 1 as the
        // survey just before the tapped one.
        Collections.sort(graphPoints, new Comparator<GraphModel>() {
            public int compare(GraphModel o1, GraphModel o2) {
                if (o1.getDate().before(o2.getDate())) {
                    return 1;
                } else if (o1.getDate().after(o2.getDate())) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // Adds the two dashed lines that mark where the month begins and ends on the x axis.
        setMonthLines(graph, monthView);

        for (int i = 0; i < graphPoints.size(); i++) {
            graphPointCal.setTime(graphPoints.get(i).getDate());
        }

        /**
         * Check it is in the current month. Each pin is taken once, whether or not there are surveys.
         */
        for (int j = 0; j < scrollPins.size(); j++) {
            scrollPointCal.setTime(scrollPins.get(j).getDate());

            // Every pin is re-tied to the shown month before its data point is made. A null result
            // is left out of the series.
            scrollPins.get(j).setMonthView(monthView);

            DataPointPin dp = scrollPins.get(j).newDataPointPin();

            if (dp != null) {
                dataPoints.add(dp);
            }
        }

        DataPointPin[] pinArray = new DataPointPin[dataPoints.size()];
        for (int i = 0; i < dataPoints.size(); i++) {
            pinArray[i] = dataPoints.get(i);
        }

        // pinArray can still be empty here when no pin falls in the shown month. The series is
        // then added with no points.
        if (scrollPins.size() > 0) {
            // Arrays.asList writes through to the array, so this sorts pinArray in place by
            // ascending x before it becomes the pin series.
            Collections.sort(Arrays.asList(pinArray), new Comparator<DataPointPin>() {
                @Override
                public int compare(DataPointPin o1, DataPointPin o2) {
                    if (o1.getX() > o2.getX()) {
                        return 1;
                    } else if (o1.getX() < o2.getX()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            pins = new PointsGraphSeries<>(pinArray);
            pins.setSize(10);
            // A tap collects every pin on the same calendar day as the tapped one, compared by
            // year and day of year. Two pins on one day both appear in the dialog.
            pins.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    Calendar clicked = Calendar.getInstance();
                    Calendar pinDay = Calendar.getInstance();

                    ArrayList<DataPointPin> list = new ArrayList<DataPointPin>();

                    clicked.setTime(((DataPointPin) dataPoint).getDate());

                    for (int i = 0; i < scrollPins.size(); i++) {
                        pinDay.setTime(scrollPins.get(i).getDate());

                        boolean same = (clicked.get(Calendar.YEAR) == pinDay.get(Calendar.YEAR) &&
                                clicked.get(Calendar.DAY_OF_YEAR) == pinDay.get(Calendar.DAY_OF_YEAR));

                        if (same) {
                            list.add(scrollPins.get(i).newDataPointPin());
                        }
                    }

                    PinDialog pinDialog = PinDialog.newInstance(list);
                    pinDialog.show(getActivity().getFragmentManager(), "dialog");
                    getFragmentManager().executePendingTransactions();
                }
            });

            // The pin bitmap is decoded on each draw. With inSampleSize 5 it is about a fifth of
            // its width and height. Its left edge sits at x and it is centred on y.
            pins.setCustomShape(new PointsGraphSeries.CustomShape() {
                @Override
                public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 5;

                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_pin_on_graph, options);

                        canvas.drawBitmap(bmp, x, y - bmp.getHeight() / 2, paint);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            graph.addSeries(pins);
        }

        // The score line is always drawn. The detail lines depend on the preference flags read in
        // refreshLines.
        drawDetailGraphs(score, ContextCompat.getColor(getContext(), R.color.score), "score", getActivity(), graph);

        // Replaces the listener set in onCreateView. The dialog receives every series, the legend
        // adapter and its list so it can change the graph in place.
        graphCustomization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GraphDialog graphDialog = GraphDialog.newInstance(mActivity,
                        graph,
                        sleep,
                        depression,
                        urges,
                        risks,
                        relationships,
                        confidence,
                        meetings,
                        religion,
                        activities,
                        support,
                        score,
                        pins,
                        monthView,
                        gridAdapter,
                        checkboxes);
                graphDialog.show(mActivity.getSupportFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
            }
        });

        // Runs after the score line, so the chosen detail lines are drawn over it and their legend
        // entries are refreshed.
        refreshLines();

        graph.getGridLabelRenderer().setLabelFormatter(new DateFormatter());
        graph.getGridLabelRenderer().setNumVerticalLabels(4);
        graph.getGridLabelRenderer().setHighlightZeroLines(true);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);

        // A fixed y range matching the scaled survey values. Values outside -3.5 to 3.5 are cut
        // off.
        graph.getViewport().setMinY(-3.5);
        graph.getViewport().setMaxY(3.5);
        graph.getViewport().setYAxisBoundsManual(true);

        // The x range is the month's day count plus 30; a 30-day month gives 0 to 60. The month
        // markers at 15 and 45 leave a margin of 15 on each side.
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(monthView.getActualMaximum(Calendar.DAY_OF_MONTH) + 30);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getGridLabelRenderer().setHumanRounding(false);

        // The empty-survey message is hidden at the top of every call and shown again only when
        // there are no surveys at all.
        if (allPoints.size() == 0) {
            surveyEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one line from graphPoints, using the value that getGraphValue returns for JSONName,
     * and adds it to s_graph. Because it reads the static graphPoints and monthView, it shows
     * whatever plotData last prepared.
     */
    public static void drawDetailGraphs(LineGraphSeries<DataPointBAM> line, int color, final String JSONName, final FragmentActivity activity, final GraphView s_graph) {
        DataPointBAM[] bamArray = new DataPointBAM[graphPoints.size()];

        for (int i = 0; i < graphPoints.size(); i++) {
            if (i == 0)
                graphPoints.get(i).setMonthView(monthView);

            bamArray[i] = graphPoints.get(i).newDataPoint(graphPoints.get(i).getGraphValue(JSONName));
        }

        // Arrays.asList writes through, so the points are sorted in place by DataPointComparator
        // before the series is built.
        Collections.sort(Arrays.asList(bamArray), new DataPointComparator());

        line = new LineGraphSeries<>(bamArray);
        line.setDrawDataPoints(true);
        line.setDataPointsRadius(10);
        line.setColor(color);

        // The score line alone gets a filled background, larger markers, a thicker stroke and a
        // tap listener that opens the detail dialog.
        if (JSONName.equalsIgnoreCase("score")) {
            line.setDrawBackground(true);
            line.setDataPointsRadius(13);
            line.setThickness(7);
            line.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    DataPointBAM dataPointBAM = (DataPointBAM) dataPoint;

                    DataPointBAM current = null, past = null;

                    // The loop runs from oldest to newest, so the last match it keeps is the
                    // newest equal point. The older neighbour becomes past, or past equals current
                    // when the oldest survey is tapped.
                    for (int i = graphPoints.size() - 1; i >= 0; i--) {
                        if (graphPoints.get(i).newDataPoint(graphPoints.get(i).getGraphValue(JSONName)).equals(dataPointBAM)) {
                            current = graphPoints.get(i).newDataPoint(graphPoints.get(i).getGraphValue(JSONName));

                            int next = i + 1;

                            if (next < graphPoints.size()) {
                                past = graphPoints.get(next).newDataPoint(graphPoints.get(next).getGraphValue(JSONName));
                            } else {
                                past = current;
                            }
                        }
                    }

                    // No matching point found: fall back to the first two points
                    if (current == null && past == null) {
                        current = graphPoints.get(0).newDataPoint(graphPoints.get(0).getGraphValue(JSONName));
                        past = graphPoints.get(1).newDataPoint(graphPoints.get(0).getGraphValue(JSONName));
                    }

                    // The dialog receives the tapped survey and the one before it.
                    BAMDialog bamDialog = BAMDialog.newInstance(current, past);
                    bamDialog.show(activity.getFragmentManager(), "dialog");
                    activity.getFragmentManager().executePendingTransactions();
                }
            });
        }

        s_graph.addSeries(line);
    }

    /**
     * Draws two dashed vertical lines: one at x = 15, and one at x = 15 plus the number of days in
     * the month. A 31-day month puts the second line at 46.
     */
    public static void setMonthLines(GraphView mainGraph, Calendar monthView) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);
        // An alpha of 75 out of 255 keeps the markers faint behind the data lines.
        paint.setColor(Color.argb(75, 229, 229, 229));
        paint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
        paint.setTextSize(20);

        LineGraphSeries<DataPoint> left = new LineGraphSeries<>();
        // The y ends at ±4.5 lie beyond the viewport's ±3.5, so each line spans the full height of
        // the graph.
        left.appendData(new DataPoint(15, -4.5), true, 2, true);
        left.appendData(new DataPoint(15, 4.5), true, 2, true);
        left.setDrawAsPath(true);
        left.setCustomPaint(paint);

        LineGraphSeries<DataPoint> right = new LineGraphSeries<>();
        right.appendData(new DataPoint(15 + monthView.getActualMaximum(Calendar.DAY_OF_MONTH), -4.5), true, 2, true);
        right.appendData(new DataPoint(15 + monthView.getActualMaximum(Calendar.DAY_OF_MONTH), 4.5), true, 2, true);
        right.setDrawAsPath(true);
        right.setCustomPaint(paint);

        mainGraph.addSeries(left);
        mainGraph.addSeries(right);
    }

    /**
     * Called when a pin in the list is tapped. It moves the graph to that pin's month, sets the
     * arrows and opens a dialog for that pin alone.
     */
    @Override
    public void listClicked(Date date, String title) {
        Calendar dateHolder = Calendar.getInstance();
        dateHolder.setTime(date);

        // The first of the month first, so that a day past the pin month's end does not roll over.
        monthView.set(Calendar.DAY_OF_MONTH, 1);
        monthView.set(Calendar.MONTH, dateHolder.get(Calendar.MONTH));
        monthView.set(Calendar.YEAR, dateHolder.get(Calendar.YEAR));
        plotData();

        // The arrows follow the shown month as after an arrow tap: forward hides at the current
        // month, back at the first survey (and stays hidden with no surveys).
        Calendar now = Calendar.getInstance();
        forwardNav.setVisibility(monthView.get(Calendar.MONTH) >= now.get(Calendar.MONTH) && monthView.get(Calendar.YEAR) >= now.get(Calendar.YEAR) ? View.GONE : View.VISIBLE);
        backNav.setVisibility(allPoints.size() > 0 && monthView.getTimeInMillis() > allPoints.get(0).getDate().getTime() ? View.VISIBLE : View.GONE);

        ArrayList<DataPointPin> list = new ArrayList<DataPointPin>();
        // The dialog gets a single pin built from the tapped date and title; its x and y are 0
        // because they are not plotted.
        list.add(new DataPointPin(0, 0, date, title));

        PinDialog pinDialog = PinDialog.newInstance(list);
        pinDialog.show(getActivity().getFragmentManager(), "dialog");
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Steps monthView one month back or forward, sets arrow visibility and replots.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.graph_nav_back:
                if (monthView.get(Calendar.MONTH) == Calendar.JANUARY) {
                    // Moving back from January goes to December of the previous year and keeps the
                    // day of the month.
                    monthView.set(monthView.get(Calendar.YEAR) - 1, Calendar.DECEMBER, monthView.get(Calendar.DAY_OF_MONTH));
                } else {
                    monthView.add(Calendar.MONTH, -1);
                }

                // The back arrow is visible only when allPoints has entries, so index 0 exists
                // here.
                Calendar firstSurvey = Calendar.getInstance();
                firstSurvey.setTime(allPoints.get(0).getDate());

                // The arrow hides once the shown month's moment is at or before the first survey's
                // moment, so users cannot step into months before any survey.
                if (monthView.getTimeInMillis() <= firstSurvey.getTimeInMillis())
                    backNav.setVisibility(View.GONE);

                plotData();

                forwardNav.setVisibility(View.VISIBLE);
                break;
            case R.id.graph_nav_forward:
                Calendar now = Calendar.getInstance();
                if (monthView.get(Calendar.MONTH) == Calendar.DECEMBER) {
                    // Moving forward from December goes to January of the next year.
                    monthView.set(monthView.get(Calendar.YEAR) + 1, Calendar.JANUARY, monthView.get(Calendar.DAY_OF_MONTH));
                } else {
                    monthView.add(Calendar.MONTH, 1);
                }

                // Hides forward at or after the current month. Today in March: from December of
                // last year, forward goes to January, where 0 >= 2 is false, so the arrow stays
                // visible.
                if (monthView.get(Calendar.MONTH) >= now.get(Calendar.MONTH) && monthView.get(Calendar.YEAR) >= now.get(Calendar.YEAR)) {
                    forwardNav.setVisibility(View.GONE);
                }

                plotData();

                backNav.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * For each preference flag that is on, draws that detail line and adds its legend entry once.
     * A preference key can differ from the name passed to drawDetailGraphs: "risk" draws "risks".
     */
    public void refreshLines() {
        if (sp.getBoolean("confidence", false)) {
            drawDetailGraphs(confidence, ContextCompat.getColor(getContext(), R.color.confidence), "confidence", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.confidence, false)) {
                checkboxes.add(new CheckboxModel(R.color.confidence, getString(R.string.bam_confidence)));
            }
        }
        if (sp.getBoolean("meetings", false)) {
            drawDetailGraphs(meetings, ContextCompat.getColor(getContext(), R.color.meetings), "meetings", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.meetings, false)) {
                checkboxes.add(new CheckboxModel(R.color.meetings, getString(R.string.bam_meetings)));
            }
        }
        if (sp.getBoolean("religion", false)) {
            drawDetailGraphs(religion, ContextCompat.getColor(getContext(), R.color.religion), "religion", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.religion, false)) {
                checkboxes.add(new CheckboxModel(R.color.religion,
                        "Spiritual Activity"));
            }
        }
        if (sp.getBoolean("activities", false)) {
            drawDetailGraphs(activities, ContextCompat.getColor(getContext(), R.color.activities), "activities", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.activities, false)) {
                checkboxes.add(new CheckboxModel(R.color.activities, getString(R.string.bam_activities)));
            }
        }
        if (sp.getBoolean("support", false)) {
            drawDetailGraphs(support, ContextCompat.getColor(getContext(), R.color.support), "support", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.support, false)) {
                checkboxes.add(new CheckboxModel(R.color.support, getString(R.string.bam_time)));
            }
        }
        if (sp.getBoolean("sleep", false)) {
            drawDetailGraphs(sleep, ContextCompat.getColor(getContext(), R.color.sleep), "sleep", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.sleep, false)) {
                checkboxes.add(new CheckboxModel(R.color.sleep, getString(R.string.bam_sleep)));
            }
        }
        if (sp.getBoolean("urges", false)) {
            drawDetailGraphs(urges, ContextCompat.getColor(getContext(), R.color.urges), "urges", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.urges, false)) {
                checkboxes.add(new CheckboxModel(R.color.urges, getString(R.string.bam_urges)));
            }
        }
        if (sp.getBoolean("risk", false)) {
            drawDetailGraphs(risks, ContextCompat.getColor(getContext(), R.color.risks), "risks", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.risks, false)) {
                checkboxes.add(new CheckboxModel(R.color.risks, getString(R.string.bam_risk)));
            }
        }
        if (sp.getBoolean("relationships", false)) {
            drawDetailGraphs(relationships, ContextCompat.getColor(getContext(), R.color.relationships), "relationships", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.relationships, false)) {
                checkboxes.add(new CheckboxModel(R.color.relationships, getString(R.string.bam_relationships)));
            }
        }
        if (sp.getBoolean("depression", false)) {
            drawDetailGraphs(depression, ContextCompat.getColor(getContext(), R.color.depression), "depression", getActivity(), graph);
            if (!GraphDialog.checkForDuplicate(checkboxes, R.color.depression, false)) {
                checkboxes.add(new CheckboxModel(R.color.depression, getString(R.string.bam_depression)));
            }
        }

        // The grid is told to refresh after all lines, so the legend shows every entry added in
        // this pass.
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Turns off the same ten keys that refreshLines reads. Each new view therefore starts with
     * only the score line drawn.
     */
    private void removeColors(SharedPreferences.Editor editor) {
        editor.putBoolean("confidence", false);
        editor.putBoolean("meetings", false);
        editor.putBoolean("religion", false);
        editor.putBoolean("activities", false);
        editor.putBoolean("support", false);
        editor.putBoolean("sleep", false);
        editor.putBoolean("urges", false);
        editor.putBoolean("risk", false);
        editor.putBoolean("relationships", false);
        editor.putBoolean("depression", false);
    }
}
