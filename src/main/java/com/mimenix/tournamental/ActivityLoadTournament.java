/*
 * Lets the user pick tournaments from a downloaded list and load one into the shared application
 * state. Each onCreate starts a download of the list. onTaskCompleted ignores any result that does
 * not carry the newest request number, splits the rest into a status and a text, and then either
 * fills the list view from the parsed names or, for a single-tournament result, parses and stores
 * it and opens the splash screen. The two ArrayLists keep names and ids at matching indexes, which
 * the list clicks and the broadcast receiver rely on. A failed download shows a toast and, when
 * online, an error label with a reload button that restarts the list download.
 */
package com.mimenix.tournamental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.OnTaskCompletedString;
import com.mimenix.tournamental.util.XmlDownloaderTaskString;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityLoadTournament extends ActionBarActivity implements OnTaskCompletedString {

    public final static String EXTRA_MESSAGE = "Tournament Index";
    ReceiverMessageNew receiverMessageNew = null;

    public ApplicationGlobals mGlobals;

    XmlDownloaderTaskString mTaskDownloadTournamentsCurrent;
    /**
     * Display names shown in the list; index i here and index i in mTournamentIdsExternal describe
     * the same tournament, so both lists must always be changed together.
     */
    private ArrayList<String> mTournamentNamesExternal = new ArrayList<>();
    /**
     * Ids used to build the details request for a clicked row; filled in step with
     * mTournamentNamesExternal.
     */
    private ArrayList<String> mTournamentIdsExternal = new ArrayList<>();
    /**
     * Limits the offline toast to one per run of failures; a successful result clears it.
     */
    private boolean mBShownNetworkWarning = false;
    /**
     * Static, so the count keeps rising across activity instances; each new request takes the next
     * number and makes every earlier request stale.
     */
    static int mCountRequest = 0;
    /**
     * Appended to each error label so repeated failures show a different text.
     */
    private static int mCountErrors = 0;
    Context mContext;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per instance.
     */
    Boolean bIsReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_tournament);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        mGlobals = (ApplicationGlobals) getApplicationContext();
        receiverMessageNew = new ReceiverMessageNew();
        if (bIsReceiverRegistered == false) {
            // Registers for the "RELOAD_TOURNAMENT" broadcast; onDestroy must unregister it, or
            // the activity leaks the receiver.
            registerReceiver(receiverMessageNew, new IntentFilter("com.mimenix.tournamental.RELOAD_TOURNAMENT"));
            bIsReceiverRegistered = true;
        }

        // Runs on every creation, including recreation after rotation, so the list is fetched
        // again each time.
        startTaskDownloadTournamentsList();
    }
    void startTaskDownloadTournamentsList() {
        try {
            // The pre-increment gives this task the new number before it starts; e.g. if a details
            // request holding 4 is still running, the list task gets 5 and the details result is
            // then dropped by onTaskCompleted.
            mTaskDownloadTournamentsCurrent = new XmlDownloaderTaskString("http://tournaments.example/tournamentscurrent.json", "Tournaments List", ++mCountRequest, this);
            mTaskDownloadTournamentsCurrent.execute();
        } catch (Exception e) {
            Log.e("XmlDownloaderTask Error", "IOException Exception", e);
        }
    }

    public class ReceiverMessageNew extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            try {
                // Requests details for the first id in the list; if no list has arrived yet,
                // get(0) throws and the catch only logs, so nothing is downloaded. URLEncoder
                // turns characters such as spaces (into "+") into a form that fits the URL.
                String strUrlTournamentsSingle = "http://tournaments.example/tournamentdetails" + URLEncoder.encode(mTournamentIdsExternal.get(0), "ISO-8859-1");
                XmlDownloaderTaskString xdTournamentsSingle = new XmlDownloaderTaskString(strUrlTournamentsSingle, "Single Tournament", ++mCountRequest, ActivityLoadTournament.this);
                xdTournamentsSingle.execute();
            } catch (Exception e) {
                Log.e("Tournament", "Unknown exception - Failed to parse tournaments list text", e);
            }
        }
    }
    @Override
    public View onCreateView(String name, Context aContext, AttributeSet attrs) {

        View viewCreated;
        viewCreated = super.onCreateView(name, aContext, attrs);
        // Keeps the Context of the latest view creation; getContext returns it and gives null
        // until the first view has been created.
        mContext = aContext;
        return viewCreated;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_load_tournament, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onTaskCompleted(XmlDownloaderTaskString task, String strRead, int aCountRequest) {
        // Only the newest request is handled: with mCountRequest at 3, a late result tagged 2
        // falls through and is discarded.
        if (aCountRequest == mCountRequest) {
            if (strRead == null)
                strRead = "ERROR:Unknown";
            if (strRead.startsWith("ERROR:")) {
                // Splits the text into a fixed six-character status and the rest, e.g.
                // "ERROR:Timeout" gives key "ERROR:" and value "Timeout"; a null result becomes
                // "ERROR:Unknown" first.
                AbstractMap.SimpleEntry<String, String> status = new AbstractMap.SimpleEntry<String, String>(strRead.substring(0, 6), strRead.substring(6));
                onTaskCompleted(task, status);
            }
            else {
                AbstractMap.SimpleEntry<String, String> status = new AbstractMap.SimpleEntry<String, String>("OK:", strRead);
                onTaskCompleted(task, status);
            }
        }
        // else a newer request has been started since, and only its result is shown
    }


    /**
     * Any key except "ERROR:" counts as success. A result is treated as the list only if its task
     * is the one stored in mTaskDownloadTournamentsCurrent; any other task is taken as a
     * single-tournament download.
     */
    public void onTaskCompleted(XmlDownloaderTaskString task, Map.Entry entryDownloaded) {
        String strStatus = (String)entryDownloaded.getKey();
        String strTextDownloaded = (String)entryDownloaded.getValue();
        if (strStatus != null && strStatus.equals("ERROR:") == false) {
            mBShownNetworkWarning = false;
            if (task == mTaskDownloadTournamentsCurrent) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutLoadTournamentButtons);
                if (layout != null) {
                    // The checks short-circuit, so parsing runs only on non-empty text; empty text
                    // or a failed parse shows the error label instead of the list.
                    if (strTextDownloaded != null && strTextDownloaded.length() != 0 && parseListTournamentsJson(strTextDownloaded)) {
                        removeErrorTextAndReloadButton(layout);
                        addButtons();
                    }
                    else {
                        addErrorTextAndReloadButton(layout, "Downloading Error", "Reload List");
                    }
                }
            }
            else {
                LoadTournament(strTextDownloaded);

                // Rebuilding the adapter refreshes the row icons, so the tournament just loaded
                // now shows as already present.
                addButtons();
                Intent intentSplash = new Intent(this, ActivitySplash.class);
                intentSplash.putExtra("DontLoadPrefs", true);
                startActivity(intentSplash);
            }
        }
        else {
            // When offline, only the first failure shows a toast and no error label is added; once
            // online, every failure shows a toast and replaces the label.
            if (isNetworkAvailable() == false) {
                if (mBShownNetworkWarning == false) {
                    Toast.makeText(getApplicationContext(), "Not connected to Internet, so cannot update", Toast.LENGTH_SHORT).show();
                    mBShownNetworkWarning = true;
                }
            }
            else {
                // A null text is reported as "Unknown", so the message always has a reason.
                String textError = "Cannot download. Reason:" + (strTextDownloaded == null ? "Unknown" : strTextDownloaded);
                Log.d("ActivityLoadTournament", textError);
                Toast.makeText(getApplicationContext(), textError, Toast.LENGTH_SHORT).show();
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutLoadTournamentButtons);
                if (layout != null) {
                    addErrorTextAndReloadButton(layout, textError, "Reload List");
                }
            }
        }
    }
    void addErrorTextAndReloadButton (LinearLayout layout, String textError, String labelButtonReload) {
        // Clearing the old pair first keeps at most one error label and reload button in the
        // layout.
        removeErrorTextAndReloadButton(layout);

        TextView textViewNew;
        textViewNew = new TextView(this);
        // The fixed ids 3998 and 3999 let removeErrorTextAndReloadButton find these views later
        // with findViewById.
        textViewNew.setId(3998);
        // mCountErrors increases after it is read, so the first label ends in "#0" and the next in
        // "#1".
        textViewNew.setText(textError + " #" + Integer.toString(mCountErrors++));
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(textViewNew);

        Button buttonReload = new Button(this);
        buttonReload.setId(3999);
        buttonReload.setText(labelButtonReload);
        buttonReload.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTaskDownloadTournamentsList();
            }
        });
        layout.addView(buttonReload);
    }
    void removeErrorTextAndReloadButton (LinearLayout layout) {
        TextView textViewNew;
        textViewNew = (TextView)findViewById(3998);
        layout.removeView(textViewNew);
        Button buttonReload;
        buttonReload = (Button)findViewById(3999);
        layout.removeView(buttonReload);
    }

    /**
     * Parses one tournament and, if parsing fails (null), only shows a toast. Otherwise the raw
     * text is written locally, and the tournament either replaces the loaded entry whose
     * strNameTournament matches or is added, and is made current. The toast text depends on
     * setCurrentTournamentIndex: true gives the "is over" message, false the loaded or replaced
     * message.
     */
    void LoadTournament (String strTextDownloaded) {
        Tournament tournamentRead = Tournament.parseJsonSingleTournament(strTextDownloaded);

        if (tournamentRead != null) {
            tournamentRead.writeLocallyDetailsTournament(getApplicationContext(), strTextDownloaded);
            // The presence check compares nice names, while the loop below matches on
            // strNameTournament; when the loop finds no match, nothing is replaced and no toast
            // appears.
            if (haveTournament(tournamentRead.niceName())) {
                for (int iTournament=0; iTournament<mGlobals.numCurrentTournaments(); iTournament++) {
                    Tournament tournamentAlreadyLoaded = mGlobals.getTournament(iTournament);
                    if (tournamentAlreadyLoaded.strNameTournament.equals(tournamentRead.strNameTournament)) {
                        mGlobals.setTournament(iTournament, tournamentRead);
                        if (mGlobals.setCurrentTournamentIndex(iTournament) == false) {
                            Toast.makeText(getApplicationContext(), "Tournament " + tournamentRead.strNameTournament + " was already loaded, details replaced", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else {
                            Toast.makeText(getApplicationContext(), ("Please note that Tournament " + tournamentRead.strNameTournament + " is over"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
            else {
                int indexTournament = mGlobals.addTournament(tournamentRead);
                if (mGlobals.setCurrentTournamentIndex(indexTournament) == false)
                    Toast.makeText(getApplicationContext(), "Tournament " + tournamentRead.strNameTournament + " details loaded", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), ("Please note that Tournament " + tournamentRead.strNameTournament + " is over"), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Access Error loading Tournament", Toast.LENGTH_SHORT).show();
        }
    }
    


    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_load_tournament, container, false);
            return rootView;
        }
    }

    /**
     * Expects a JSON object with a "tournaments" array whose objects each have a "tournamentname"
     * string. Entries are merged by id: if a later download lists a name whose id is already at
     * index 2, index 2 is overwritten instead of a new row being added, so repeated reloads do not
     * grow the list. Any exception returns false, and entries merged before the failure stay in
     * the lists.
     */
    public boolean parseListTournamentsJson(String strTextDownloaded) {
        try {
            JSONObject json = new JSONObject(strTextDownloaded);
            JSONArray jsonTournaments = json.getJSONArray("tournaments");
            for (int iTournament = 0; iTournament < jsonTournaments.length(); iTournament++) {
                String strTournamentName = jsonTournaments.getJSONObject(iTournament).getString("tournamentname");

                String idTournament = Tournament.id(strTournamentName);
                Boolean bReplaced = false;
                // The scan has no break, so every index holding the same id is updated.
                for (int iTournamentExisting = 0; iTournamentExisting < mTournamentIdsExternal.size(); iTournamentExisting++) {
                    if (mTournamentIdsExternal.get(iTournamentExisting).equals(idTournament)) {
                        mTournamentNamesExternal.set(iTournamentExisting, Tournament.niceName(strTournamentName));
                        mTournamentIdsExternal.set(iTournamentExisting, Tournament.id(strTournamentName));
                        bReplaced = true;
                    }
                }
                if (bReplaced == false) {
                    mTournamentNamesExternal.add(Tournament.niceName(strTournamentName));
                    mTournamentIdsExternal.add(Tournament.id(strTournamentName));
                }
            }
        } catch (Exception e) {
            Log.e("parseListTournamentsJson", "Unknown exception - Failed to parse tournaments list text", e);
            return false;
        }
        return true;
    }
    /**
     * XML form of the list: each start tag named "tournament" adds one entry per attribute called
     * "name", in any case. Entries are appended without the id merge that the JSON parser does,
     * and parse errors are only logged.
     */
    public void parseListTournamentsXml(String strTextDownloaded) {
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader ( strTextDownloaded ) );
            int eventType = xpp.getEventType();
            String nameTag = null;
            int nCount = 0;
            // At most 1000 parser events are processed
            while (eventType != XmlPullParser.END_DOCUMENT && nCount < 1000) {
                if(eventType == XmlPullParser.START_TAG) {
                    nameTag = xpp.getName();
                    if ("tournament".equals(nameTag)) {
                        int numAttributes = xpp.getAttributeCount();
                        for (int iAttribute=0; iAttribute<numAttributes; iAttribute++) {
                            String nameAttribute = xpp.getAttributeName(iAttribute);
                            String valueAttribute = xpp.getAttributeValue(iAttribute);
                            if ("name".equalsIgnoreCase(nameAttribute)) {
                                mTournamentNamesExternal.add(Tournament.niceName(valueAttribute));
                                mTournamentIdsExternal.add(Tournament.id(valueAttribute));
                            }
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    xpp.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                    if ("tournament".equals(nameTag)) {
                        xpp.getText();
                    }
                }
                // Moving to the next event and counting it together keeps the event limit in force
                // even for documents that never reach END_DOCUMENT.
                eventType = xpp.next();
                nCount++;
            }
        } catch (Exception e) {
            Log.e("Image", "Unknown exception - Failed to parse tournaments list text", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the same flag as onCreate so the receiver is never unregistered twice.
        if (bIsReceiverRegistered == true) {
            unregisterReceiver(receiverMessageNew);
            bIsReceiverRegistered = false;
        }
        super.onDestroy();
    }
    public void addButtons() {
        // Row positions follow the indexes of mTournamentNamesExternal, so aIndex in the click
        // handler below selects the matching id.
        ArrayAdapterTextAndIcon arrayAdapter = new ArrayAdapterTextAndIcon(this, mTournamentNamesExternal);
        ListView listView = (ListView)findViewById(R.id.listViewLoadTournamentButtons);
        if (listView != null) {
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int aIndex, long id) {
                    try {
                        // Each tap takes a new request number, so if the user taps twice quickly
                        // only the second tournament's result is used.
                        String strUrlTournamentsSingle = "http://tournaments.example/tournamentdetails" + URLEncoder.encode(mTournamentIdsExternal.get(aIndex), "ISO-8859-1");
                        XmlDownloaderTaskString xdTournamentsSingle = new XmlDownloaderTaskString(strUrlTournamentsSingle, "Single Tournament", ++mCountRequest, ActivityLoadTournament.this);
                        xdTournamentsSingle.execute();
                    } catch (Exception e) {
                        Log.e("Tournament", "Unknown exception - Failed to parse tournaments list text", e);
                    }
                }
            });
        }
    }

    /**
     * Linear scan over the globally loaded tournaments by nice name; stops at the first match and
     * returns false when none are loaded.
     */
    public boolean haveTournament(String strNameTournament) {
        boolean bHaveIt = false;
        for (int iTournament=0; iTournament<mGlobals.numCurrentTournaments(); iTournament++) {
            Tournament tournament = mGlobals.getTournament(iTournament);
            if (tournament.niceName().equals(strNameTournament)) {
                bHaveIt = true;
                break;
            }
        }
        return bHaveIt;
    }
    /**
     * List adapter that shows a name with an icon telling whether that tournament is already
     * loaded.
     */
    public class ArrayAdapterTextAndIcon extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;

        public ArrayAdapterTextAndIcon(Context context, ArrayList<String> values) {
            super(context, R.layout.listitem_tournament_external, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for each position, and the icon is chosen from
            // haveTournament when the row is built, so it reflects the state at that moment.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.listitem_tournament_external, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            textView.setText(values.get(position));
            // Sets the text size to 20 in density-independent units, which keeps it the same
            // visible size on any screen density.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            // Clears any background from the layout so only the chosen image resource shows.
            imageView.setBackground(null);
            String strTournamentName = values.get(position);
            if (haveTournament(strTournamentName)) {
                imageView.setImageResource(R.drawable.alreadysharper);
            }
            else {
                imageView.setImageResource(R.drawable.download);
            }

            return rowView;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // unavailable here, as does a network that exists but is not connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
