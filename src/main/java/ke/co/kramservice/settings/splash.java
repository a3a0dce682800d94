package ke.co.kramservice.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ke.co.kramservice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class splash extends AppCompatActivity {

    public static String kra_Urls=System.getProperty("kra_Urls", "https://api.taxservice.example/m-service");
    public static String VersionMService="Ver 3.0.2";
    /**
     * Built once when the class is initialised, e.g. kra_Urls + "/county" gives
     * ".../m-service/county". Assigning kra_Urls later does not change these three URLs.
     */
    private static String countiesUrl = kra_Urls+"/county";
    private static String constituenciesUrl =kra_Urls+ "/county/sub";
    private static String wardsUrl = kra_Urls+ "/county/ward";
    TextView tvProgress;
    int pStatus = 0;
    private Handler handler = new Handler();


    Thread myThread = new Thread(){
        @Override
        public void run(){
            try {
                // Wait 2000 ms, open Agreement, then finish() so Back does not return to the
                // splash.
                sleep(2000);Intent intent = new Intent(getApplicationContext(),Agreement.class);
                startActivity(intent);
                finish();

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    };
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_splash);
        Drawable draw = getResources().getDrawable(R.drawable.circular);
        ProgressBar mProgress = (ProgressBar) findViewById(R.id.circularProgressbar);
        mProgress.setProgress(0);   // Main Progress
        mProgress.setSecondaryProgress(100); // Secondary Progress
        mProgress.setMax(100); // Maximum Progress
        mProgress.setProgressDrawable(draw);
        tvProgress = (TextView) findViewById(R.id.tv);

       //create the instance to the datatabasehandler class
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());

        //this if block prevents the data from being added to the db more than once
        if (db.getAllCounties().size()<1||db.getCountyConstituencies().size() < 1 || db.getConstituencyWards().size() < 1) {
                /*  If any of the tables has no items, the data isn't in the db yet,
                so it is fetched and inserted in the following block
                 */
            getJSON(countiesUrl);
            getJSON(constituenciesUrl);
            getJSON(wardsUrl);

        }
        else{
            myThread.start();

        }
        db.close();//close the database

        // Start lengthy operation in a background thread
        new Thread(new Runnable() {
            public void run() {
                // The progress bar is independent of loading: 100 steps of 450 ms take 45 s to
                // reach 100%, or it stops once splash is finishing. Each posted runnable shows
                // pStatus as it is when the runnable runs on the UI thread.
                while (pStatus < 100 && !isFinishing()) {
                    pStatus += 1;
                    // Update the progress bar and display the
                    //current value in the text view
                    handler.post(new Runnable() {
                        public void run() {
                            mProgress.setProgress(pStatus);
                            tvProgress.setText(pStatus+"%");
                        }
                    });
                    try {
                        // Sleep for 450 milliseconds.
                        //Just to display the progress slowly
                        Thread.sleep(450);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    private void getJSON(final String urlWebService) {
        class GetJSON extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                if (urlWebService.equals(countiesUrl)) {
                } else if (urlWebService.equals(constituenciesUrl)) {
                } else if (urlWebService.equals(wardsUrl)) {
                }
            }

            @Override
            protected void onPostExecute(String sjson) {
                super.onPostExecute(sjson);

                // A failed or timed-out fetch returns "". It still goes on to be populated; new
                // JSONArray("") throws a JSONException, which the populate task catches. So the
                // wards task still reaches onPostExecute and the splash still moves on.
                if (sjson.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.checkConnection), Toast.LENGTH_SHORT).show();
                }

                // The result is routed by comparing the URL text, so the three URLs must stay
                // distinct.
                if (urlWebService.equals(countiesUrl)) {
                    new PopulateCountiesAsync().execute(sjson);
                } else if (urlWebService.equals(constituenciesUrl)) {
                    new PopulateConstituenciesAsync().execute(sjson);
                } else if (urlWebService.equals(wardsUrl)) {
                    new PopulateWardsAsync().execute(sjson);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {

                HttpURLConnection con = null;
                try {
                    URL url = new URL(urlWebService);
                    con = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10 s; the exception then turns into an
                    // empty result.
                    con.setConnectTimeout(10 * 1000);
                    con.setReadTimeout(10 * 1000);
                    StringBuilder sb = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String json;
                    while ((json = bufferedReader.readLine()) != null) {
                        // Lines are rejoined with "\n" and the whole text is trimmed before
                        // parsing.
                        sb.append(json + "\n");
                    }
                    return sb.toString().trim();


                } catch (Exception e) {
                    return "";
                } finally {
                    // Closes the stream and the socket, whether the fetch worked or not.
                    if (con != null) con.disconnect();
                }
            }
        }

        GetJSON getJSON = new GetJSON();
        getJSON.execute();
    }

    private void initializeCountiesToDB(String sjson) throws JSONException {


        //Creating a json array from the json string
        JSONArray jsonArray = new JSONArray(sjson);

        //loop through the counties collecting their ids and names
        String[] id = new String[jsonArray.length()];
        String[] name = new String[jsonArray.length()];

        // getString throws if a key is missing. Parsing finishes before the database is opened, so
        // one bad element means nothing from this list is inserted.
        for (int i = 0; i < jsonArray.length(); i++) {

            //Getting json object
            JSONObject json = jsonArray.getJSONObject(i);
            id[i] = json.getString("county_id");
            name[i] = json.getString("county_name");


        }

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        // Rows already present mean this list was stored on an earlier run, so it is left
        // untouched.
        if (db.getAllCounties().size() >= 1) {
            //from here ignore the counties since they're already in the database
        } else {
            // id and name are parallel arrays; index i of each belongs to the same county.
            for (int i = 0; i <= id.length - 1; i++) {
                db.insertCounty(id[i], name[i]);

            }
        }
        db.close();
    }


    private void initializeConstituenciesToDB(String sjson) throws JSONException {


        //Creating a json array from the json string
        JSONArray jsonArray = new JSONArray(sjson);

        //loop through the constituencies collecting their ids, county ids and names
        String[] id = new String[jsonArray.length()];
        String[] countyid = new String[jsonArray.length()];
        String[] subcounty = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {

            //Getting json object
            JSONObject json = jsonArray.getJSONObject(i);
            id[i] = json.getString("district_id");
            countyid[i] = json.getString("county_id");
            subcounty[i] = json.getString("district_name");


        }

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());

        if (db.getCountyConstituencies().size() >= 1) {
            //from here ignore the constituencies since they're already in the database
        } else {
            for (int i = 0; i <= id.length - 1; i++) {

                // Each constituency row keeps the county_id of its parent county.
                db.insertConstituency(id[i], countyid[i], subcounty[i]);


            }
        }
        db.close();
    }





    private void initializeWardsToDB(String sjson) throws JSONException {


        //Creating a json array from the json string
        JSONArray jsonArray = new JSONArray(sjson);

        //loop through the wards collecting their ids, constituency ids and names
        String[] id = new String[jsonArray.length()];
        String[] subcountyid = new String[jsonArray.length()];
        String[] wards = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {

            //Getting json object
            JSONObject json = jsonArray.getJSONObject(i);
            id[i] = json.getString("taxarea_id");
            subcountyid[i] = json.getString("district_id");
            wards[i] = json.getString("taxarea_name");


        }

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());

        if (db.getConstituencyWards().size() >= 1) {
            //from here ignore the wards since they're already in the database
        } else {
            for (int i = 0; i <= id.length - 1; i++) {

                // Each ward row keeps the district_id of its parent constituency.
                db.insertWard(id[i], subcountyid[i], wards[i]);


            }
        }
        db.close();
    }

    /**
     * Parses and stores counties off the UI thread; parse errors are only printed.
     */
    private class PopulateCountiesAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            try {
                initializeCountiesToDB(strings[0]);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private class PopulateConstituenciesAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            try {
                initializeConstituenciesToDB(strings[0]);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private class PopulateWardsAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            try {
                initializeWardsToDB(strings[0]);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Start the delayed move to Agreement only after wards are stored. execute() runs
            // tasks one at a time on AsyncTask's serial executor, so by now the county and
            // constituency populate tasks have already finished. A Thread can be started only
            // once; this line and the else branch in onCreate never both run in one onCreate.
            myThread.start();


        }
    }

}
