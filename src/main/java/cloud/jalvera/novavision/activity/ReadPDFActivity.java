/*
 * Drives the home screen of a magazine reader. It shows a large cover of one issue with a download
 * or read button, and a horizontal gallery of one publication's issues for one year. At start it
 * draws from the catalog saved in riviste.json, then registers the device through a chain of API
 * calls whose replies arrive on the Handlers built in setHandler. When the server reports a higher
 * catalog version, it downloads the new catalog and redraws. Covers, PDFs, thumbnails and overlay
 * files are fetched in the background, and their results come back through getDownloadUrlHandler,
 * getPdfHandler, myHandler and the two result receivers, which refresh the large cover, the
 * progress bar and the gallery. The shared state is the static catalog in GeneralScopeVariable
 * plus publChoose, annoIssueChoose and idIssueVisibleLargeNow, which decide what is on screen, so
 * setHandler must run before any call that is handed one of the Handler fields.
 */
package cloud.jalvera.novavision.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.jalvera.novavision.R;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorbeRix.CatalogApi;
import com.lorbeRix.CatalogVersionApi;
import com.lorbeRix.GetConfigApi;
import com.lorbeRix.PushGeneralSubscriptionApi;
import com.lorbeRix.RegisterApi;
import com.lorbeRix.RegisterPushApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvedex.reader.AsyncAllMiniatureRetrieve;
import com.torvedex.reader.PDFActivity;
import com.torvedex.reader.overlay.GalleryContent;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.PageOverlay;
import com.zalratec.AsyncPdfRetrieve;
import com.services.IntentServiceFileOverlay;
import com.services.IntentServiceJsonOverlay;
import com.services.OverlayFileResultReceiver;
import com.services.OverlayJsonResultReceiver;
import com.solvaza.Asset;
import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;
import com.solvaza.Issue;
import com.solvaza.Publication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.UtilFunction;

public class ReadPDFActivity extends AppCompatActivity
        implements OverlayJsonResultReceiver.JsonReceiver, OverlayFileResultReceiver.FileReceiver {
    //region VARIABILI
    LanguagePubl languagePubl = LanguagePubl.it;
    //io
    private ArrayList<ProgressDialog> progressDialog = new ArrayList<>();
    //scaricamento issue, overla ed altri documenti
    private OverlayJsonResultReceiver mReceiverOverlayJson;
    /**
     * Both receivers are passed as intent extras to the overlay services, which report back
     * through onReceiveJsonResult and onReceiveFileResult on this activity.
     */
    private OverlayFileResultReceiver mReceiverOverlayFile;
    //elemnti grafici
    private ImageView imageViewCopertinaPrincipale = null;
    private RecyclerView galleryIssues;
    private ProgressBar progressBarScarica = null;
    private Button imageButtonScarica = null;
    private ImageView buttonPubblicationLanguage;
    private TextView textViewAnno;
    //riferimenti per servizi chiamati
    private ArrayList<Issue> issuesChoose;
    /**
     * Publication picked from the catalog by languagePubl. The field above holds its issues for
     * the chosen year, the same list the gallery adapter shows.
     */
    private Publication publChoose;
    /**
     * Catalog version reported by the server. It is kept here until the full catalog download
     * succeeds and only then saved; 0 means no version was received, and nothing is saved in that
     * case.
     */
    private int tmpVersion = 0;
    /**
     * Year shown in the gallery. The value 0 means no year has been chosen yet, and chooseIssues
     * then sets it from the newest issue of the publication.
     */
    private int annoIssueChoose = 0;
    /**
     * Newest year with issues, set together with the default year. The right arrow is hidden once
     * annoIssueChoose reaches it, and larger values are clamped back to it.
     */
    private int annoIssueMax = 0;
    /**
     * issueId of the issue on the large cover; 0 means none. setGraphicalContent and
     * setProgressBar do nothing unless the id they receive equals this one.
     */
    private int idIssueVisibleLargeNow;
    //handler for call api
    private Handler ConfigHandler, RegisterDeviceHandler, RegisterPushDeviceHandler, SubscribeGeneralPushHandler;
    /**
     * Each API call is given one of these handlers and answers with a Bundle whose int "status" is
     * 200 on success; some replies also carry "deviceId" or "version".
     */
    private Handler CatalogDeviceHandler, CatalogVersionHandler;


    /**
     * Carries "risposta" strings from background work to the UI thread: "KO" shows the
     * no-connection alert, while "indeterminateOpen" and "indeterminateClose" open and close
     * loading dialogs.
     */
    private Handler myHandler;
    /**
     * Receives the URL and token requested with getUrlFromApi for issue covers, publication covers
     * and issue PDFs, keyed by "assetId" and "assetType".
     */
    private Handler getDownloadUrlHandler;
    /**
     * Receives the id of an issue whose PDF download made progress, in the int "issuePdf".
     */
    private Handler getPdfHandler;
    //region CLASSI
    class IssueRVAdapter extends RecyclerView.Adapter<IssueRVAdapter.ViewHolder> implements Runnable {
        /**
         * Gallery adapter, one cover per issue, with a polling thread that keeps redrawing while
         * any issue is downloading. updateStart is true while that thread runs, so at most one
         * thread exists per adapter, and haveDownload keeps its loop going.
         */
        private Boolean updateStart = false;
        private Boolean haveDownload = false;
        /**
         * Holds the same Issue objects as the catalog, since chooseIssues copies references, so
         * flags such as isDownloading set by other code are seen on each redraw.
         */
        private ArrayList<Issue> riviste = null;
        /**
         * Built in the constructor, which runs on the UI thread from setIssueIntoGallery. A
         * Handler built with no Looper binds to that thread, so notifyDataSetChanged runs on the
         * UI thread even though the polling thread sends the messages.
         */
        private Handler hand;
        private Thread updateProgress;

        IssueRVAdapter(ArrayList<Issue> riv) {
            super();
            riviste = riv;

            hand = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getItemCount() {
            return riviste.size();
        }

        /**
         * Called whenever a PDF URL, PDF progress or cover URL arrives. It starts the polling
         * thread only when none is running, so repeated calls during a download add no threads.
         */
        void setProgress() {
            if (!updateStart) {
                updateStart = true;
                haveDownload = true;
                updateProgress = new Thread(this);
                updateProgress.start();
            }
        }

        @Override
        public void run() {
            // Each pass checks every issue for isDownloading, then sends four refresh messages one
            // second apart, so the gallery is redrawn about once a second. When a pass finds no
            // download, haveDownload turns false, but that pass still sends its refreshes, so the
            // final state gets drawn.
            boolean have;
            while (haveDownload) {
                have = false;
                for (int i = 0; i < riviste.size(); i++) {
                    if (riviste.get(i).isDownloading) {
                        have = true;
                    }
                }
                if (!have) {
                    haveDownload = false;
                }
                Message msg = hand.obtainMessage();
                Bundle b = new Bundle();
                b.putString("risposta", "OK");
                msg.setData(b);
                hand.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                msg = hand.obtainMessage();
                msg.setData(b);
                hand.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                msg = hand.obtainMessage();
                msg.setData(b);
                hand.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                msg = hand.obtainMessage();
                msg.setData(b);
                hand.sendMessage(msg);
            }
            // Clearing the flag lets a later setProgress start a new polling thread for this
            // adapter.
            updateStart = false;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View v = layoutInflater.inflate(R.layout.copertina_new, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int pos) {
            // The position is captured per bind. The issue id is stored first because
            // setGraphicalContent ignores any id other than idIssueVisibleLargeNow.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    idIssueVisibleLargeNow = riviste.get(pos).issueId;
                    setGraphicalContent(riviste.get(pos).issueId);
                }
            });

            //numero rivista
            viewHolder.textViewTitolo.setText(riviste.get(pos).number);
            viewHolder.textViewTitolo.setVisibility(View.VISIBLE);

            // A progress of 100 marks a finished PDF download. The issue leaves the downloading
            // state and the counter goes back to 0, so the thumbnail step just below can run on
            // this same bind.
            if (riviste.get(pos).getAssetPdf().progressDownload == 100) {
                riviste.get(pos).isDownloading = false;
                riviste.get(pos).getAssetPdf().progressDownload = 0;
            }


            if (riviste.get(pos).getFilePdf() != null) {

                viewHolder.textViewTitolo.setVisibility(View.VISIBLE);

                // Page thumbnails are built only when the PDF is on disk, no thumbnails exist yet
                // and the issue is not busy. isDownloading is set before the task starts, so later
                // binds do not start a second job for the same issue.
                if (!riviste.get(pos).getHaveMiniature(getApplicationContext()) && !riviste.get(pos).isDownloading) {

                    try {
                        MuPDFCore mupdfCore = new MuPDFCore(getApplicationContext(), riviste.get(pos).getFilePdf().toString());
                        // Thumbnail height in pixels. The width keeps the first page's aspect
                        // ratio: a 595 by 842 page gives 595 * 150 / 842 = 105 after the int cast.
                        int px = 150;


                        if (riviste.get(pos).getDirMiniature() != null) {

                            // A new task starts only when the issue has none or its last one is no
                            // longer running.
                            if (riviste.get(pos).asyncAllMiniatureRetrieve == null ||
                                    riviste.get(pos).asyncAllMiniatureRetrieve.getStatus() != AsyncTask.Status.RUNNING) {
                                // Opens a loading dialog through myHandler; the thumbnail task is
                                // handed myHandler as well.
                                miniatureProgress(true);
                                riviste.get(pos).isDownloading = true;
                                PointF pagine = mupdfCore.getPageSize(0);

                                int width = (int) (pagine.x * px / pagine.y);

                                riviste.get(pos).asyncAllMiniatureRetrieve =
                                        new AsyncAllMiniatureRetrieve(mupdfCore, width, px, riviste.get(pos), myHandler);
                                riviste.get(pos).asyncAllMiniatureRetrieve.execute(0);
                            }
                        }

                    } catch (Exception e) {
                        // If MuPDF could not open the file or the task could not start, the dialog
                        // is closed and the flag cleared, so a later bind can try again.
                        if (riviste.get(pos).isDownloading) {
                            miniatureProgress(false);
                            riviste.get(pos).isDownloading = false;
                        }
                    }
                }
            }

            // A cover URL is loaded only when it contains the string of the device's resolution
            // bucket. Otherwise, or when there is no URL, a new one is requested;
            // getDownloadUrlHandler stores it and starts the polling redraw that loads it here.
            String linkCopertina = riviste.get(pos).issueCover.url;
            if (linkCopertina != null && !linkCopertina.isEmpty()) {

                if (!linkCopertina.contains(GeneralScopeVariable.resolution.toString())) {

                    riviste.get(pos).issueCover.getUrlFromApi(ReadPDFActivity.this, getDownloadUrlHandler);

                } else {

                    GlideApp.with(getApplicationContext())
                            .load(linkCopertina)
                            .fitCenter()
                            .into(viewHolder.imageViewCopertina);

                }
            } else {

                riviste.get(pos).issueCover.getUrlFromApi(ReadPDFActivity.this, getDownloadUrlHandler);

            }
        }

        /**
         * Cancels any cover fetch still running for this adapter's issues. setLayoutIssue calls it
         * before replacing the adapter, so fetches for covers leaving the screen stop.
         */
        void cancelDownloadIssueCover() {
            for (Issue issue : riviste) {

                Asset asset = issue.issueCover;
                if (asset != null) {

                    if (asset.asyncImageRetrieve != null) {
                        if (asset.asyncImageRetrieve.getStatus() == AsyncTask.Status.RUNNING) {
                            asset.cancelAsyncImageRetrieve();
                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        @Override
        public long getItemId(int i) {
            // Item ids are simply positions.
            return i;
        }

        /**
         * Holds the issue number label and the cover image of one copertina_new item.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewTitolo;
            ImageView imageViewCopertina;

            ViewHolder(View itemView) {
                super(itemView);

                textViewTitolo = itemView.findViewById(R.id.textViewNumber);

                imageViewCopertina = itemView.findViewById(R.id.imageViewCopertina);

            }

        }
    }

    /**
     * Orders issues by start date, oldest first; chooseIssues reverses it so the newest comes
     * first.
     */
    private class DateComparator implements Comparator<Issue> {
        @Override
        public int compare(Issue arg0, Issue arg1) {
            return arg0.startDate.compareTo(arg1.startDate);
        }
    }

    /**
     * The order of the constants is both the index of each language's publication in the catalog
     * and the cycle order used by changeLanguagePublications.
     */
    public enum LanguagePubl {
        it, //italian
        en, //english
        zh  //china
    }

    //endregion
    //endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_read_pdf);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Firebase is initialised here because RegisterDeviceHandler later asks FirebaseMessaging
        // for a push token.
        FirebaseApp.initializeApp(getApplicationContext());

        // The receivers must exist before readCatalog, because drawing the gallery starts overlay
        // services that are handed them. Their Handlers bind to the UI thread, so results arrive
        // there.
        mReceiverOverlayJson = new OverlayJsonResultReceiver(new Handler());
        mReceiverOverlayJson.setReceiver(this);
        mReceiverOverlayFile = new OverlayFileResultReceiver(new Handler());
        mReceiverOverlayFile.setReceiver(this);


        // creo il file .nomedia
        try {
            // A .nomedia file keeps the Android media scanner out of the working directory.
            // createNewFile returns false when the file already exists, and that is only logged.
            File nomedia = new File(GeneralScopeVariable.dirLavoro, ".nomedia");
            boolean result = nomedia.createNewFile();
            Log.d("Lavoro", "file creato " + result);
        } catch (IOException e) {
            Log.d("Lavoro", e.getMessage());
        }

        // The resolution bucket must be set before any cover is drawn, because every cover URL is
        // checked against it.
        chooseResolution();

        // Handlers are created before RegisterApi and readCatalog, which hand them to background
        // calls and downloads.
        setHandler();

        chooseOrientation();

        buttonPubblicationLanguage = findViewById(R.id.buttonPublicationLanguage);
        languagePubl = LanguagePubl.it;

        galleryIssues = findViewById(R.id.galleryIssues);
        galleryIssues.setHasFixedSize(true);
        LinearLayoutManager linearLayoutIssueManager = new LinearLayoutManager(ReadPDFActivity.this);
        linearLayoutIssueManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryIssues.setLayoutManager(linearLayoutIssueManager);

        //crea i bottoni
        setButtonLeftArrow();
        setButtonRightArrow();
        setButtonColophon();
        setButtonWorld();
        setButtonSocial();

        // Called before RegisterApi, whose reply is compared with GeneralScopeVariable.deviceId.
        UtilFunction.getUserStatus(this);
        UtilFunction.getDeviceId(getApplicationContext());

        // First link of the registration chain; its reply is handled by RegisterDeviceHandler.
        RegisterApi regApi = new RegisterApi(RegisterDeviceHandler, this);
        regApi.execute();

        imageViewCopertinaPrincipale = findViewById(R.id.imageViewCopertina);
        imageButtonScarica = findViewById(R.id.buttonOpen);
        textViewAnno = findViewById(R.id.textViewAnno);
        // These views are looked up before readCatalog because it draws into them at once from the
        // saved catalog.
        progressBarScarica = findViewById(R.id.progressBarDownload);

        //leggi il catalogo
        readCatalog();

    }

    /**
     * Phones are locked to portrait; tablets keep the default rotation.
     */
    private void chooseOrientation() {
        // if device is a tablet, enable rotation of the screen
        if (!UtilFunction.isTablet(this)) {
            // if device is not a tablet, disable rotation of the screen:
            //set always portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Maps the screen density to the cover resolution bucket, whose string must appear in a cover
     * URL for it to be used. Densities not listed, including anything below low, fall back to
     * small.
     */
    private void chooseResolution() {
        // recupera informazioni sulle risoluzioni del device
        DisplayMetrics dm = new DisplayMetrics();
        // The screen size in pixels is stored in GeneralScopeVariable before the density is mapped
        // to a bucket.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        GeneralScopeVariable.screenHeight = dm.heightPixels;
        GeneralScopeVariable.screenWidth = dm.widthPixels;
        //controlla la risolzuione
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.small;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.medium;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.medium;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.medium;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.large;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.large;
                break;
            default:
                GeneralScopeVariable.resolution = GeneralScopeVariable.Resolution.small;
                break;
        }
    }
    //region BUTTON...
    //bottone informazioni generali
    private void setButtonColophon() {
        // Opens InformationActivity with the current language as the "language" extra, so it
        // matches the chosen publication.
        ImageView imageButton = findViewById(R.id.buttonInfo);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start new activity
                Intent intentInfo = new Intent(ReadPDFActivity.this, InformationActivity.class); //vado su Colophon
                intentInfo.putExtra("language", languagePubl.toString());
                startActivity(intentInfo);
            }
        });
    }

    private void setButtonSocial() {
        // The view with id buttonMail opens SocialActivity, also passing the current language as
        // "language".
        ImageView imageButton = findViewById(R.id.buttonMail);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start new activity
                Intent intentSocial = new Intent(ReadPDFActivity.this, SocialActivity.class); //vado su Social
                intentSocial.putExtra("language", languagePubl.toString());
                startActivity(intentSocial);
            }
        });
    }

    /**
     * Moves the gallery one year back. chooseIssues then clamps the year so it never goes below
     * 2009.
     */
    private void setButtonLeftArrow() {
        ImageView imageButton = findViewById(R.id.imageViewButtonLeft);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                annoIssueChoose--;

                setLayoutIssue();
            }
        });
    }


    /**
     * Rebuilds the large cover and the gallery for the current annoIssueChoose. Cover fetches of
     * the old adapter are cancelled first. If the chosen year has no issues, nothing is redrawn
     * and the previous gallery stays on screen.
     */
    private void setLayoutIssue() {
        IssueRVAdapter issueAdapter = (IssueRVAdapter) galleryIssues.getAdapter();
        if (issueAdapter != null) {
            issueAdapter.cancelDownloadIssueCover();
        }

        issuesChoose = chooseIssues(publChoose);

        if (issuesChoose != null) {
            if (issuesChoose.size() > 0) {

                idIssueVisibleLargeNow = issuesChoose.get(0).issueId;

                setGraphicalContent(issuesChoose.get(0).issueId);
                setIssueIntoGallery();
            }
        }
    }

    private void setButtonRightArrow() {
        ImageView imageButton = findViewById(R.id.imageViewButtonRight);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves the gallery one year forward; chooseIssues clamps it back to annoIssueMax.
                annoIssueChoose++;

                setLayoutIssue();
            }
        });
    }

    //imposta il bottone del sito dell'editore
    private void setButtonWorld() {
        ImageView imageButton = findViewById(R.id.buttonWorld);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null publisherURL does nothing, because openLinkIntoBrowser returns early.
                openLinkIntoBrowser(ConfigEditorial.publisherURL);
            }
        });
    }

    //bottone di invio email
    private void setButtonMail() {
        ImageView imageButton = findViewById(R.id.buttonMail);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an email intent to ConfigEditorial.email with two empty strings and
                // starts it.
                startActivity(UtilFunction.createEmailIntent(ReadPDFActivity.this, ConfigEditorial.email, "", ""));
            }
        });
    }

    //apre un url nel browser del dispositivo
    private void openLinkIntoBrowser(String linkSito) {
        // Null links are ignored; any other string is parsed and handed to whichever app handles
        // ACTION_VIEW.
        if (linkSito == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(linkSito));
        startActivity(i);
    }

    //endregion
    //region GRAPHIC_CONTENT
    private void readCatalog() {
        // Builds the catalog from riviste.json in the working directory and fills the screen.
        // Without that file nothing is drawn until a catalog download arrives through
        // CatalogDeviceHandler.
        File file = new File(GeneralScopeVariable.dirLavoro, "riviste.json");
        try {
            FileReader f = new FileReader(file);
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without separators, which JSON parsing does not need.
            try (BufferedReader reader = new BufferedReader(f)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the text is not valid JSON, the outer catch skips setPublAndIssue. A failure
            // inside examineJSONCatalog is only logged, and the screen is still filled from
            // whatever catalog exists.
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            try {
                UtilFunction.examineJSONCatalog(jsonObject); //crea un oggetto con il catalogo completo
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setPublAndIssue();//riempie la gui
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the publication, the large cover and the gallery from GeneralScopeVariable.catalog.
     * It runs after the local file is read, after each catalog download and after each language
     * change.
     */
    public void setPublAndIssue() {

        //if catalog is empty surely catalog is not downloaded in local directory
        if (GeneralScopeVariable.catalog == null) {
            return; //wait while catalog is dowloaded
        }
        //scrive sul menu le pubblicazioni
        if (GeneralScopeVariable.catalog.publications.size() > 0) {

            // Index by ordinal: it uses 0, en uses 1 and zh uses 2, so the catalog must list at
            // least ordinal + 1 publications in that order.
            publChoose = GeneralScopeVariable.catalog.publications.get(languagePubl.ordinal());//ordinal is index

            //imposto l'anno dell'issue visualizzato a 0
            annoIssueChoose = 0;

            //implement layout button flag chooser publication language
            buttonPubblicationLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLanguagePublications();

                    changeFlagButtonPublication();

                    publChoose = GeneralScopeVariable.catalog.publications.get(languagePubl.ordinal());//ordinal is index

                    //imposto l'anno dell'issue visualizzato a 0
                    annoIssueChoose = 0;

                    setPublAndIssue();
                }
            });

            // chooseIssues also fixes annoIssueChoose and the visibility of both arrows.
            issuesChoose = chooseIssues(publChoose);

            // The newest issue of the year becomes the large one. With no issues, the -1 case
            // shows the launcher icon and hides the button and the bar.
            if (issuesChoose != null && issuesChoose.size() > 0) {

                idIssueVisibleLargeNow = issuesChoose.get(0).issueId;

                setGraphicalContent(issuesChoose.get(0).issueId);
            } else {
                setGraphicalContent(-1);//nessuna issue
            }
        }
        // Runs even when the catalog has no publications; in that case issuesChoose keeps its
        // previous value.
        setIssueIntoGallery();
    }

    /**
     * A fresh adapter is built on every call, and every catalog issue with an overlay URL has its
     * overlay service started again. With no issues to show, the gallery is emptied.
     */
    private void setIssueIntoGallery() {
        //scrive sulle icone le copertine
        if (GeneralScopeVariable.catalog.issues.size() > 0 && issuesChoose != null && issuesChoose.size() > 0) {

            //verifico presenza di overlay
            getOverlay();

            //then create adapter cover
            IssueRVAdapter issuesAdapter = new IssueRVAdapter(issuesChoose);
            galleryIssues.setAdapter(issuesAdapter);
            return;
        }
        //altrimenti svuoto le icone
        galleryIssues.setAdapter(null);
    }

    //according enum choose flag publication layout
    private void changeFlagButtonPublication() {
        // Called after changeLanguagePublications, so it shows the flag of the newly chosen
        // language.
        switch (languagePubl) {
            case it:
                buttonPubblicationLanguage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flag_it));
                break;
            case en:
                buttonPubblicationLanguage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flag_en));
                break;
            case zh:
                buttonPubblicationLanguage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flag_zh));
                break;
        }
    }

    private void changeLanguagePublications() {
        // Cycles the language it, then en, then zh, then back to it.
        switch (languagePubl) {
            case it: //italian
                languagePubl = LanguagePubl.en;
                break;
            case en: //english
                languagePubl = LanguagePubl.zh;
                break;
            case zh:  //china
                languagePubl = LanguagePubl.it;
                break;
        }
    }

    //legge/scarica l'overlay su tutte le issue
    private void getOverlay() {
        //leggo l'overlay json se esiste, altrimenti non chiamo il service
        for (Issue t : GeneralScopeVariable.catalog.issues) {
            // jsonOverlay must be non-null here, since isEmpty is called on it. The receiver
            // travels in the intent, so the result reaches onReceiveJsonResult.
            if (!t.jsonOverlay.isEmpty()) {
                Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceJsonOverlay.class);
                intent.putExtra("url", t.jsonOverlay);
                intent.putExtra("receiver", mReceiverOverlayJson);
                startService(intent);
            }
        }
    }
    //endregion
    //region NETWORK
    private void setHandler() {
        //imposta handler catalogoDevice
        CatalogDeviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Reply to CatalogApi, which only CatalogVersionHandler starts. The server version
                // is saved only after a successful download, so a failed one is retried on the
                // next start: with 3 saved and 5 on the server, a 200 reply saves 5.
                if (msg.getData().getInt("status") == 200) {
                    if (tmpVersion != 0) {
                        UtilFunction.saveCatalogVersion(ReadPDFActivity.this, tmpVersion);//salva la versione del catologo
                    }
                    setPublAndIssue();
                } else {
                    alertNoConnection();
                }
            }
        };
        // Reply to RegisterApi, the call started in onCreate.
        RegisterDeviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getInt("status") == 200) {
                    //salvo lo stato di utente registrato
                    if (msg.getData().getString("deviceId").equals(GeneralScopeVariable.deviceId)) {
                        GeneralScopeVariable.userStatus = GeneralScopeVariable.UserStatus.registered;
                        UtilFunction.saveUserStatus(ReadPDFActivity.this, GeneralScopeVariable.userStatus);
                        // After registration, config and catalog version are requested, and the
                        // saved catalog is drawn at once without waiting for either reply.
                        if (!(GeneralScopeVariable.deviceId.equals(""))
                                && GeneralScopeVariable.userStatus == GeneralScopeVariable.UserStatus.registered) {

                            //chiedi il config
                            GetConfigApi confApi = new GetConfigApi(ConfigHandler, ReadPDFActivity.this);
                            confApi.execute();

                            //chiedi la versione riviste
                            CatalogVersionApi catVerApi = new CatalogVersionApi(CatalogVersionHandler, ReadPDFActivity.this);
                            catVerApi.execute();

                            //legge il riviste dal file se c'è
                            File file = new File(GeneralScopeVariable.dirLavoro, "riviste.json");
                            // When this returns null, nothing is redrawn here and the screen keeps
                            // what readCatalog drew.
                            JSONObject rivisteObject = UtilFunction.readRivisteObjectFromFile(file);

                            if (rivisteObject != null) {
                                try {
                                    UtilFunction.examineJSONCatalog(rivisteObject); //crea un oggetto con il catalogo completo
                                    //riempie la home con le riviste
                                    setPublAndIssue();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The push token is requested on every 200 reply, even one for another device
                    // id. A null or empty token skips push registration.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String token) {
                                    // Got the token
                                    if (token != null && !token.isEmpty()) {
                                        RegisterPushApi regPush = new RegisterPushApi(RegisterPushDeviceHandler, getApplicationContext());
                                        regPush.execute(token);
                                    }
                                }
                            });
                } else {
                    Toast.makeText(ReadPDFActivity.this, R.string.registration_failed, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Reply to RegisterPushApi. For this device it starts PushGeneralSubscriptionApi; replies
        // other than 200 are ignored.
        RegisterPushDeviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getInt("status") == 200) {
                    if (msg.getData().getString("deviceId").equals(GeneralScopeVariable.deviceId)) {

                        //chiama SubscriptionGeneralApi
                        PushGeneralSubscriptionApi pushGenSub = new PushGeneralSubscriptionApi(SubscribeGeneralPushHandler, getApplicationContext());
                        pushGenSub.execute();
                    }
                }

            }
        };
        SubscribeGeneralPushHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getInt("status") == 200) {
                    msg.getData().getString("deviceId").equals(GeneralScopeVariable.deviceId);
                }

            }
        };
        CatalogVersionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The version is kept in tmpVersion, and the full catalog is fetched only when it
                // is strictly higher than the saved one. With 5 saved, a server version of 5 or
                // lower keeps the local catalog.
                if (msg.getData().getInt("status") == 200) {
                    //versione del catalogo ricevuta
                    tmpVersion = msg.getData().getInt("version");
                    int version = UtilFunction.getSavedCatalogVersion(ReadPDFActivity.this);
                    //scarica il catalogo solo se più recente di quello salvato
                    if (tmpVersion > version) {
                        CatalogApi rivApi = new CatalogApi(CatalogDeviceHandler, ReadPDFActivity.this);
                        rivApi.execute();
                    }
                } else {
                    alertNoConnection();
                }
            }
        };
        ConfigHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // Built on the UI thread, so background tasks holding it can safely drive dialogs and
        // alerts.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message must carry a "risposta" string, because equals is called on it
                // directly.
                if (msg.getData().getString("risposta").equals("KO")) {
                    alertNoConnection();
                }

                if (msg.getData().getString("risposta").equals("indeterminateOpen")) {
                    try {
                        // Each open message adds a new dialog that is indeterminate and cannot be
                        // cancelled by the user.
                        progressDialog.add(ProgressDialog.show(ReadPDFActivity.this, "Magazine", "Loading...", true, false));
                    } catch (Exception ignored) {
                    }
                }

                if (msg.getData().getString("risposta").equals("indeterminateClose")) {
                    try {
                        // The i-- after a removal keeps the index on the element that slid into
                        // the freed slot. For example, with two showing dialogs both are dismissed
                        // at index 0. Dialogs no longer showing stay in the list.
                        for (int i = 0; i < progressDialog.size(); i++) {
                            if (progressDialog.get(i) != null && progressDialog.get(i).isShowing()) {
                                progressDialog.get(i).dismiss();
                                progressDialog.remove(i--);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        // Reply to getUrlFromApi; "assetType" selects which catalog entries are matched against
        // "assetId".
        getDownloadUrlHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.getData().getInt("status") == 200) {

                    int assetId = msg.getData().getInt("assetId");
                    String assetType = msg.getData().getString("assetType");
                    String assetUrl = msg.getData().getString("url");
                    String assetToken = msg.getData().getString("token");

                    // For a PDF, the issue with that asset id stores the URL and token and starts
                    // downloading, with progress sent to getPdfHandler. Polling starts so the
                    // gallery shows the download.
                    if (assetType.equals(Asset.AssetType.issue_pdf.toString())) {
                        for (Issue iss : GeneralScopeVariable.catalog.issues) {
                            if (iss.getAssetPdf().assetId == assetId) {
                                iss.getAssetPdf().url = assetUrl;
                                iss.getAssetPdf().token = assetToken;
                                iss.getAssetPdf().getAssetPdfFromUrl(getPdfHandler);
                                IssueRVAdapter issueAdapter = (IssueRVAdapter) galleryIssues.getAdapter();
                                if (issueAdapter != null) {
                                    issueAdapter.setProgress();
                                }
                            }
                        }
                    } else if (assetType.equals(Asset.AssetType.publication.toString())) {
                        // Publication covers are only flagged as having the right resolution;
                        // their URL is not stored here.
                        for (Publication pub : GeneralScopeVariable.catalog.publications) {
                            if (pub.coverAsset.assetId == assetId) {
                                pub.coverAsset.urlHasCorrectResolution = true;
                            }
                        }
                    } else if (assetType.equals(Asset.AssetType.adv.toString())) {
                        //nessuna azione per gli adv
                    } else if (assetType.equals(Asset.AssetType.issue_cover.toString())) {
                        // Issue covers store the new URL and token. The large cover is loaded only
                        // for the issue shown large and only if the URL now matches the
                        // resolution; otherwise another URL is requested. Polling then redraws the
                        // gallery so thumbnails pick up the URL.
                        for (Issue iss : GeneralScopeVariable.catalog.issues) {
                            if (iss.issueCover.assetId == assetId) {
                                iss.issueCover.urlHasCorrectResolution = true;

                                iss.issueCover.url = assetUrl;
                                iss.issueCover.token = assetToken;

                                if (iss.issueId == idIssueVisibleLargeNow) {

                                    String cover_issue_url = iss.issueCover.url;

                                    if (!cover_issue_url.contains(GeneralScopeVariable.resolution.toString())) {
                                        iss.issueCover.getUrlFromApi(ReadPDFActivity.this, getDownloadUrlHandler);
                                    } else {
                                        GlideApp.with(ReadPDFActivity.this).load(cover_issue_url).into(imageViewCopertinaPrincipale);
                                    }
                                }
                                IssueRVAdapter issueAdapter = (IssueRVAdapter) galleryIssues.getAdapter();
                                if (issueAdapter != null) {
                                    issueAdapter.setProgress();
                                }
                            }
                        }
                    }

                } else {
                    // Any reply other than 200, whatever its asset type, shows the no-connection
                    // alert.
                    alertNoConnection();
                }
            }
        };

        getPdfHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each progress message restarts gallery polling if needed, and updates the bar
                // and button only when the issue is the one shown large.
                int issuePdf = msg.getData().getInt("issuePdf");
                IssueRVAdapter issueAdapter = (IssueRVAdapter) galleryIssues.getAdapter();
                if (issueAdapter != null) {
                    issueAdapter.setProgress();
                }
                setProgressBar(issuePdf);
            }
        };
    }
    //endregion

    private void alertNoConnection() {
        // Shown for failed replies and "KO" messages; each failure opens its own dialog.
        new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("No Connection")
                .setPositiveButton(R.string.okNoConnection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    //region GRAPHIC CONTENT

    public void setGraphicalContent(int issueId) { //setta immagine principale e progress bar download

        // -1 means the publication has no issue in the chosen year.
        if (issueId == -1) { //nessuna issue

            imageViewCopertinaPrincipale.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.mipmap.ic_launcher));
            imageButtonScarica.setVisibility(View.INVISIBLE);
            progressBarScarica.setVisibility(View.INVISIBLE);

            return;

        } else {
            //ha un'issue

            imageButtonScarica.setVisibility(View.VISIBLE);
            progressBarScarica.setVisibility(View.VISIBLE);
        }

        // Nothing is drawn unless issueId is the issue already marked as the large one. Callers
        // therefore set idIssueVisibleLargeNow before calling this, as the gallery click and
        // setLayoutIssue do.
        if (idIssueVisibleLargeNow == 0 || idIssueVisibleLargeNow != issueId || GeneralScopeVariable.catalog == null ||
                GeneralScopeVariable.catalog.issues.size() <= 0) {
            return;
        }

        int positionChoose = -1;
        // Linear search over the whole catalog; if ids repeat, the last match wins.
        for (int x = 0; x < GeneralScopeVariable.catalog.issues.size(); x++) {
            if (GeneralScopeVariable.catalog.issues.get(x).issueId == issueId) {
                positionChoose = x;
            }
        }
        if (positionChoose == -1) {
            return;
        }

        final int finalPositionChoose = positionChoose;

        // The year label appears only once a year has been chosen.
        if (annoIssueChoose > 0) {
            textViewAnno.setVisibility(View.VISIBLE);
            textViewAnno.setText(String.valueOf(annoIssueChoose));
        } else {
            textViewAnno.setVisibility(View.INVISIBLE);
        }

        //CHECK DI issueCover
        String linkCopertina = GeneralScopeVariable.catalog.issues.get(positionChoose).issueCover.url;

        // Same resolution rule as the gallery: a matching URL loads directly, otherwise
        // getDownloadUrlHandler loads the new URL into this view.
        if (linkCopertina != null && !linkCopertina.isEmpty()) {

            if (!linkCopertina.contains(GeneralScopeVariable.resolution.toString())) {

                GeneralScopeVariable.catalog.issues.get(positionChoose).issueCover.getUrlFromApi(ReadPDFActivity.this,
                        getDownloadUrlHandler);

            } else {

                GlideApp.with(getApplicationContext())
                        .load(linkCopertina)
                        .fitCenter()
                        .into(imageViewCopertinaPrincipale);

            }
        } else {

            GeneralScopeVariable.catalog.issues.get(positionChoose).issueCover.getUrlFromApi(ReadPDFActivity.this,
                    getDownloadUrlHandler);
        }

        // With the PDF on disk, the button reads the issue. Without a download task, it offers a
        // download with progress reset to 0. While a task exists, neither branch runs and
        // setProgressBar sets the label.
        if (GeneralScopeVariable.catalog.issues.get(positionChoose).getFilePdf() != null) {

            imageButtonScarica.setText(R.string.leggi);
            progressBarScarica.setVisibility(View.GONE);

        } else if (GeneralScopeVariable.catalog.issues.get(positionChoose).getAssetPdf().asyncPdfRetrieve == null) {

            imageButtonScarica.setText(R.string.scarica);
            GeneralScopeVariable.catalog.issues.get(positionChoose).getAssetPdf().progressDownload = 0;
            progressBarScarica.setProgress(GeneralScopeVariable.catalog.issues.get(positionChoose).getAssetPdf().progressDownload);
            progressBarScarica.setVisibility(View.GONE);

        }


        // The listener keeps the index found above and looks the issue up at that position of
        // catalog.issues when clicked.
        imageButtonScarica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //positionChoose
                int position = finalPositionChoose;

                // Three outcomes. If both the file and the thumbnail directory exist, the PDF
                // opens. If no download runs, one starts. Otherwise the running download is
                // cancelled.
                Issue e = GeneralScopeVariable.catalog.issues.get(position);

                //ulteriore controllo sull'esistenzaina dell'issue
                if (e == null) {
                    return;
                }

                //check per file pdf  e directory dell'issue
                if (e.getFilePdf() != null && e.getDirMiniature() != null) {

                    //apre il pdf
                    pdfView(e.getFilePdf(), e.getDirMiniature(), e.issueId, e.number);
                } else {

                    //nessun download del pdf in corso
                    if (e.getAssetPdf().asyncPdfRetrieve == null) {

                        //scarica
                        try {

                            //if token exists get pdf from url
                            if (e.getAssetPdf().getAssetPdfFromUrl(getPdfHandler)) {

                                progressBarScarica.setVisibility(View.VISIBLE);

                            } else {
                                //get Download URL from api Then recall this click

                                e.getAssetPdf().getUrlFromApi(ReadPDFActivity.this,
                                        getDownloadUrlHandler);

                                // When getAssetPdfFromUrl returns false, a URL is requested
                                // instead, and getDownloadUrlHandler starts the download when it
                                // arrives.
                                progressBarScarica.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e1) {
                            //download non riuscito
                            showMessageOnOutput("KO");
                        }

                    } else {
                        //cancella AsyncPdfRetrieve
                        e.getAssetPdf().cancelAsyncPdfRetrieve();

                        // The task reference is dropped only once it reports cancelled. A task
                        // still not cancelled keeps later clicks on this cancel branch.
                        if (e.getAssetPdf().asyncPdfRetrieve.isCancelled()) {
                            e.getAssetPdf().asyncPdfRetrieve = null;
                        }

                        imageButtonScarica.setText(R.string.scarica);
                        progressBarScarica.setVisibility(View.GONE);
                    }
                }
            }
        });

        //delete cache issue pdf
        imageButtonScarica.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder;
                // The Material alert theme exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(ReadPDFActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(ReadPDFActivity.this);
                }
                builder.setTitle(R.string.delete_issue)
                        .setMessage(R.string.delete_issue_explanation)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //positionChoose
                                int position = finalPositionChoose;

                                Issue e = GeneralScopeVariable.catalog.issues.get(position);
                                //ulteriore controllo sull'esistenzaina del file pdf
                                if (e == null) {
                                    return;
                                }

                                // Confirming deletes the PDF and its thumbnails and clears the
                                // task, so the next click starts a fresh download.
                                e.deleteFilePdf();
                                e.deleteDirMiniature();
                                imageButtonScarica.setText(R.string.scarica);
                                progressBarScarica.setVisibility(View.GONE);
                                e.getAssetPdf().asyncPdfRetrieve = null;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
    }

    //scrivo sulla home i numeri delle riviste
    private ArrayList<Issue> chooseIssues(Publication publicationChoose) {

        //if issues array list is null -> exit
        if (GeneralScopeVariable.catalog.issues == null) {
            //creo un arraylist vuoto
            return new ArrayList<>();
        }

        //issues array create
        ArrayList<Issue> issues = new ArrayList<>();

        //aggiungo tutti i numeri delle riviste per quella data publication
        for (Issue ii : GeneralScopeVariable.catalog.issues) {
            // Only issues of the chosen publication are kept. They are then sorted newest first by
            // start date.
            if (ii.publicationId == publicationChoose.publicationId) {
                issues.add(ii);
            }
        }

        //ordino maggiore -> minore

        Collections.sort(issues, Collections.reverseOrder(new DateComparator()));

        // With no issues, the year and arrows stay as they were.
        if (issues.size() == 0) {
            return issues;
        }

        //anno minimo disponibile
        if (annoIssueChoose == 0) {
            // When no year is chosen, the year ends as that of the newest issue, or the current
            // year if that issue has no start date, and it also becomes annoIssueMax. For example,
            // a newest issue from 2021 gives 2021 for both.
            Calendar c = Calendar.getInstance();
            if (issues.get(issues.size() - 1).startDate != null) {
                c.setTime(issues.get(issues.size() - 1).startDate);
            }
            annoIssueChoose = c.get(Calendar.YEAR);
            //anno massimo disponibile
            if (issues.get(0).startDate != null) {
                c.setTime(issues.get(0).startDate);
            }
            annoIssueChoose = c.get(Calendar.YEAR);
            annoIssueMax = annoIssueChoose;
        }
        // Clamps a year pushed past the newest one by the right arrow.
        if (annoIssueChoose > annoIssueMax) {
            annoIssueChoose = annoIssueMax;
        }

        // The right arrow shows only while the year is below annoIssueMax; with 2020 chosen and
        // 2021 as the maximum, it is visible.
        switchVisibilityRightArrow();

        //l'anno scelto non può essere precedente al 2009
        if (annoIssueChoose < 2009) {
            // 2009 is the lowest year allowed, and the left arrow shows only above it, so at 2009
            // it is hidden.
            annoIssueChoose = 2009;
        }
        switchVisibilityLeftArrow(2009);


        //se un anno ha delle issue allora fa l'array list con le issue di quell'anno
        ArrayList<Issue> riv = new ArrayList<>();
        // Keeps only issues whose start year equals the chosen one, still newest first. A year
        // without issues gives an empty list, and every startDate must be non-null here.
        for (Issue r : issues) {
            Calendar c = Calendar.getInstance();
            c.setTime(r.startDate);
            if (c.get(Calendar.YEAR) == annoIssueChoose) {
                riv.add(r);
            }
        }

        return riv;
    }

    private void switchVisibilityRightArrow() {
        // Returns silently if the layout has no right arrow.
        ImageView imageViewButtonR = findViewById(R.id.imageViewButtonRight);
        if (imageViewButtonR != null) {
            if (annoIssueChoose < annoIssueMax) {
                imageViewButtonR.setVisibility(View.VISIBLE);
            } else {
                imageViewButtonR.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void switchVisibilityLeftArrow(int annoIssueMin) {
        // Returns silently if the layout has no left arrow; annoIssueMin is the lowest year that
        // hides it.
        ImageView imageViewButtonL = findViewById(R.id.imageViewButtonLeft);
        if (imageViewButtonL != null) {
            if (annoIssueChoose > annoIssueMin) {
                imageViewButtonL.setVisibility(View.VISIBLE);
            } else {
                imageViewButtonL.setVisibility(View.INVISIBLE);
            }
        }
    }
    //endregion
    //region DOWNLOADNUMERO

    public void setProgressBar(int idIssue) {

        // Only the issue on the large cover drives the bar and the button. The checks also require
        // a non-empty catalog whose first issue has a PDF asset.
        if (idIssueVisibleLargeNow != 0 && idIssueVisibleLargeNow == idIssue) {

            if (progressBarScarica != null && GeneralScopeVariable.catalog != null &&
                    GeneralScopeVariable.catalog.issues.size() > 0 &&
                    GeneralScopeVariable.catalog.issues.get(0).getAssetPdf() != null) {

                int positionChoose = -1;
                for (int x = 0; x < GeneralScopeVariable.catalog.issues.size(); x++) {
                    if (GeneralScopeVariable.catalog.issues.get(x).issueId == idIssue) {
                        positionChoose = x;
                    }
                }

                if (positionChoose == -1) {
                    return;
                }

                // Shows the progressDownload value stored on the issue's PDF asset.
                progressBarScarica.setProgress(GeneralScopeVariable.catalog.issues.get(positionChoose).getAssetPdf().progressDownload);

                AsyncPdfRetrieve vRetrieve = GeneralScopeVariable.catalog.issues.get(positionChoose).getAssetPdf().asyncPdfRetrieve;
                if (vRetrieve != null) {
                    // A running download offers cancel, and a finished one offers read.
                    if (vRetrieve.getStatus() == AsyncTask.Status.RUNNING) {
                        imageButtonScarica.setText(R.string.cancella);
                    } else if (vRetrieve.getStatus() == AsyncTask.Status.FINISHED) {
                        imageButtonScarica.setText(R.string.leggi);
                    }
                }
                // Existing thumbnails on an issue that is not busy always mean read, and the bar
                // is hidden.
                if (GeneralScopeVariable.catalog.issues.get(positionChoose).getHaveMiniature(getApplicationContext()) &&
                        !GeneralScopeVariable.catalog.issues.get(positionChoose).isDownloading) {
                    imageButtonScarica.setText(R.string.leggi);
                    progressBarScarica.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    //endregion
    //region MINIATURA_E_LEGGI_PDF
    public void miniatureProgress(Boolean v) {
        // Routed through myHandler, so the dialog opens on the UI thread whatever thread calls
        // this.
        if (v) {
            showMessageOnOutput("indeterminateOpen");
        } else {
            showMessageOnOutput("indeterminateClose");
        }
    }
    //endregion
    //region INTERNET-STUFF
    public void showMessageOnOutput(String s) {
        // Does nothing before setHandler has created myHandler.
        if (myHandler != null) {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();

            b.putString("risposta", s);
            msg.setData(b);
            myHandler.sendMessage(msg);
        }
    }

    //load PDF
    public void pdfView(File PdfFile, File dirMiniature, int idIssue, String numberIssue) {

        // PDFActivity receives the PDF path, the thumbnail directory, the issue number and the
        // issue id as extras.
        Intent intent = new Intent(ReadPDFActivity.this, PDFActivity.class);
        intent.putExtra("nomeFile", PdfFile.toString());
        intent.putExtra("dirCache", dirMiniature.toString());
        intent.putExtra("numberIssue", numberIssue);
        intent.putExtra("idIssue", idIssue);
        this.startActivity(intent);
    }

    //endregion

    @Override
    public void onReceiveJsonResult(int resultCode, Bundle resultData) {
        // The overlay service reports 0 on start, 1 on success with the JSON in "jsonOverlayFile",
        // and 2 on error with text in EXTRA_TEXT.
        switch (resultCode) {
            case 0:
                setProgressBarIndeterminateVisibility(true);
                break;
            case 1:

                setProgressBarIndeterminateVisibility(false);

                String jsonOverlayContent = resultData.getString("jsonOverlayFile");
                // getOverlayFromJson returns the catalog index of the issue the overlay belongs
                // to, or a negative value on error.
                int posizioneOverlay = UtilFunction.getOverlayFromJson(jsonOverlayContent);
                if (posizioneOverlay < 0) {
                    //si è verificato un errore
                    return;
                }

                //avvia il service di download per ogni overlay
                Issue tmpIssue = GeneralScopeVariable.catalog.issues.get(posizioneOverlay);
                // For each overlay on each page, file services are started that save into the
                // issue's thumbnail directory and report to onReceiveFileResult. Overlay types not
                // listed below start nothing.
                for (Map.Entry<Integer, PageOverlay> entry : tmpIssue.pagesOverlay.entrySet()) {
                    for (Overlay overlay : entry.getValue().getOverlays()) {

                        switch (overlay.content.getTypeLink()) {
                            // A single image is sent with the overlay_gallery type and a
                            // one-element URL array.
                            case image:
                                Intent intServOverlayImage = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceFileOverlay.class);
                                intServOverlayImage.putExtra("assetId", overlay.id);
                                intServOverlayImage.putExtra("assetType", Asset.AssetType.overlay_gallery.toString());
                                intServOverlayImage.putExtra("dirSave", tmpIssue.getDirMiniature().toString());
                                ArrayList<String> image = new ArrayList<>();
                                image.add(overlay.content.contentUrl);
                                intServOverlayImage.putExtra("nomeFile", image.toArray(new String[0]));
                                intServOverlayImage.putExtra("receiver", mReceiverOverlayFile);
                                startService(intServOverlayImage);
                                break;
                            // For a web link, only its background image is downloaded.
                            case web:
                                Intent intServOverlayLink = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceFileOverlay.class);
                                intServOverlayLink.putExtra("assetId", overlay.id);
                                intServOverlayLink.putExtra("assetType", Asset.AssetType.overlay_link_image.toString());
                                intServOverlayLink.putExtra("dirSave", tmpIssue.getDirMiniature().toString());
                                ArrayList<String> link = new ArrayList<>();
                                link.add(overlay.content.contentUrlSfondo);
                                intServOverlayLink.putExtra("nomeFile", link.toArray(new String[0]));
                                intServOverlayLink.putExtra("receiver", mReceiverOverlayFile);
                                startService(intServOverlayLink);
                                break;
                            // A gallery sends all its image URLs in one service call; content that
                            // is not a GalleryContent is skipped.
                            case gallery:
                                //for gallery need to receive array with url of images
                                if (overlay.content instanceof GalleryContent) {
                                    GalleryContent gallery = (GalleryContent) overlay.content;
                                    Intent intServOverlayGallery = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceFileOverlay.class);
                                    intServOverlayGallery.putExtra("assetId", overlay.id);
                                    intServOverlayGallery.putExtra("assetType", Asset.AssetType.overlay_gallery.toString());
                                    intServOverlayGallery.putExtra("dirSave", tmpIssue.getDirMiniature().toString());
                                    intServOverlayGallery.putExtra("nomeFile", gallery.images.toArray(new String[0]));
                                    intServOverlayGallery.putExtra("receiver", mReceiverOverlayFile);
                                    startService(intServOverlayGallery);
                                }
                                break;
                            // Videos marked as web links are not downloaded. Offline ones start
                            // two services with the same assetId: one for the video file and one
                            // for its background image.
                            case video:
                                if (!overlay.content.getLinkWeb()) {
                                    Intent intServOverlayVideo = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceFileOverlay.class);
                                    intServOverlayVideo.putExtra("assetId", overlay.id);
                                    intServOverlayVideo.putExtra("assetType", Asset.AssetType.overlay_video_offline.toString());
                                    intServOverlayVideo.putExtra("dirSave", tmpIssue.getDirMiniature().toString());
                                    ArrayList<String> offline = new ArrayList<>();
                                    offline.add(overlay.content.contentUrl);
                                    intServOverlayVideo.putExtra("nomeFile", offline.toArray(new String[0]));
                                    intServOverlayVideo.putExtra("receiver", mReceiverOverlayFile);
                                    startService(intServOverlayVideo);
                                    Intent intServOverlaySfondoVideo = new Intent(android.content.Intent.ACTION_SYNC, null, this, IntentServiceFileOverlay.class);
                                    intServOverlaySfondoVideo.putExtra("assetId", overlay.id);
                                    intServOverlaySfondoVideo.putExtra("assetType", Asset.AssetType.overlay_video_image.toString());
                                    intServOverlaySfondoVideo.putExtra("dirSave", tmpIssue.getDirMiniature().toString());
                                    ArrayList<String> image_v = new ArrayList<>();
                                    image_v.add(overlay.content.contentUrlSfondo);
                                    intServOverlaySfondoVideo.putExtra("nomeFile", image_v.toArray(new String[0]));
                                    intServOverlaySfondoVideo.putExtra("receiver", mReceiverOverlayFile);
                                    startService(intServOverlaySfondoVideo);
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                // Handle the error;
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onReceiveFileResult(int resultCode, Bundle resultData) {
        // File results only toggle the title-bar progress indicator and show errors; success
        // changes nothing else on screen.
        switch (resultCode) {
            case 0:
                setProgressBarIndeterminateVisibility(true);
                break;
            case 1:

                setProgressBarIndeterminateVisibility(false);
                break;
            case 2:
                // Handle the error;
                String error = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                break;
        }

    }

}
