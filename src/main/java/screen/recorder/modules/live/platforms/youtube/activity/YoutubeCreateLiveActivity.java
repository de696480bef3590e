/*
 * Drives the YouTube live-start screen: it collects title, description and privacy, creates a
 * broadcast, obtains screen-capture permission and moves the broadcast to live. The start button
 * builds LiveBroadcastSettings and runs CreateLiveTask off the main thread. Results come back as
 * EventBus events handled on the main thread, and stream progress arrives through the
 * YoutubeManager.StreamListener callbacks. A created broadcast leads to requestRecordingPermission
 * and startWithProjection; onUploading runs CheckLiveStateTask, a YoutubeErrorDetails event runs
 * SwitchLiveStateTask, and a YoutubeErrorInfo event marks the stream LIVE and closes the screen.
 * Progress is shared through the YoutubeManager from getInstance, whose live status, pending id
 * and event data each step sets before the next.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import me.drakeet.support.toast.ToastCompat;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.base.BaseActivity;
import screen.recorder.location.LocationClientManager;
import screen.recorder.common.account.google.dialog.DialogFactory;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.config.Logger;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeAccountUtils;
import screen.recorder.modules.live.platforms.youtube.YoutubeLiveHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.live.platforms.youtube.entity.LiveBroadcastSettings;
import screen.recorder.modules.live.platforms.youtube.event.ApiErrorHolder;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorCodes;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorDetails;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorDomain;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorInfo;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ScreenRecordPermissionPromptActivity;

/**
 * Activity for creating a YouTube LiveStream.
 * 
 */
public class YoutubeCreateLiveActivity extends BaseActivity implements View.OnClickListener, YoutubeManager.StreamListener {

    /**
     * Holds the most recently created screen so that finishInstance can close it from outside; it
     * is set in onCreate and cleared when that screen is destroyed.
     */
    private static YoutubeCreateLiveActivity instance;

    /**
     * View references bound in onCreate; onClick tells the clicked view apart by comparing it
     * against these fields.
     */
    private ImageView settingView, closeView, coverView;
    private Button startButton, retryButton;
    private EditText titleEdit, privacyEdit, descriptionEdit;
    private TextView statusText;
    /**
     * Filled by buildBroadcastSettings each time a broadcast is created, from the edit fields or
     * the defaults.
     */
    private String title, description;
    private Dialog progressDialog;
    private CircleProgressBar progressBar;
    /**
     * Starts as "public", is changed only by the privacy dialog, and is copied into the broadcast
     * settings and shown in privacyEdit when that dialog closes.
     */
    private String privacyStatus = "public";
    /**
     * Shared live state: each step writes live status, pending id or event data here, and later
     * steps and other screens read it back.
     */
    private YoutubeManager youtubeManager;

    /**
     * OAuth2 credential built in onCreate with YoutubeAccountUtils.SCOPES and exponential
     * back-off; the selected account is set there, and every task builds its YouTube client from
     * it.
     */
    private GoogleAccountCredential credential;

    /**
     * Kept in a field, unlike the other two tasks, so that onStop can cancel a creation still in
     * progress.
     */
    private CreateLiveTask createTask = null;

    /**
     * Creates the broadcast in the background with the settings captured at construction. The
     * progress dialog is shown before the work and dismissed on both outcomes: after success in
     * onPostExecute, after failure in onCancelled.
     */
    private class CreateLiveTask extends AsyncTask<Void, Void, Void> {
        private YouTube youtube = null;
        private LiveBroadcastSettings settings;

        CreateLiveTask(GoogleAccountCredential credential, LiveBroadcastSettings settings) {
            // Each task builds its own YouTube client on the main thread, with the root URL from
            // YoutubeAccountUtils and the app name, so no client is shared between tasks.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            YouTube.Builder builder = new YouTube.Builder(transport, jsonFactory, credential);
            youtube = builder.setRootUrl(YoutubeAccountUtils.getRootUrl(getApplicationContext())).setApplicationName(getString(R.string.app_name)).build();
            this.settings = settings;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Success is not reported through this task's result; the event handlers below
                // take that role, and this task only closes the dialog.
                YoutubeLiveHelper.createLiveBroadcast(youtube, settings);
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute once this method returns, so the failure handling there runs on
                // the main thread.
                cancel(true);

                Logger.d("CaptureScreenRecorder", "create live exception : " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.d("CaptureScreenRecorder", "create live ---> onPostExecute()...");
            dismissProgressDialog();
        }

        /**
         * Runs after any exception in doInBackground and also after onStop cancels the task. It
         * marks the live status FAILED, clears the pending id to -1 and shows the network-error
         * message.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The try block keeps a late cancel from crashing the app when the screen is already
            // finishing.
            try {
                youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                youtubeManager.setPendingId(-1);

                ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();

                dismissProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }
    }

    /**
     * Asks the API to move the broadcast in the manager's event data to live; it runs once a
     * YoutubeErrorDetails event arrives. Success needs no action here because the resulting event
     * is handled below.
     */
    private class SwitchLiveStateTask extends AsyncTask<Void, Void, Void> {

        private YouTube youtube = null;

        /**
         * The status argument is accepted but not stored; the broadcast id to switch comes from
         * the manager's event data in doInBackground.
         */
        SwitchLiveStateTask(GoogleAccountCredential credential, String status) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            YouTube.Builder builder = new YouTube.Builder(transport, jsonFactory, credential);
            youtube = builder.setRootUrl(YoutubeAccountUtils.getRootUrl(getApplicationContext())).setApplicationName(getString(R.string.app_name)).build();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Null event data throws inside the try, which cancels the task just like an API
                // failure does.
                EventData eventData = youtubeManager.getEventData();
                Logger.d("CaptureScreenRecorder", "switch living id ---> "+eventData.getBroadcastId());

                YoutubeLiveHelper.transitionToLive(youtube, eventData.getBroadcastId());
            } catch (Exception e) {
                e.printStackTrace();

                cancel(true);

                Logger.d("CaptureScreenRecorder", "switchLiveStateTask  exception : " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.d("CaptureScreenRecorder", "switchLiveStateTask ---> onPostExecute()...");
        }

        /**
         * On failure the manager is set to FAILED with pending id 1003 and its data is reset
         * before the screen closes, so a new attempt must create a fresh broadcast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                ToastCompat.makeText(getApplicationContext(), R.string.live_failed, Toast.LENGTH_SHORT).show();

                dismissProgressDialog();
                if (youtubeManager != null) {
                    youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                    youtubeManager.setPendingId(1003);
                    youtubeManager.resetData();
                }
                finish();
                Logger.d("CaptureScreenRecorder", "switchLiveStateTask onCancelled...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Checks the state of the stream once the manager reports uploading. Any failure ends the
     * attempt in onCancelled the same way SwitchLiveStateTask does, except that it shows the
     * network-error message.
     */
    private class CheckLiveStateTask extends AsyncTask<Void, Void, Void> {

        private YouTube youtube = null;
        /**
         * Holds the string passed to checkLiveState; onUploading passes "active".
         */
        private String broadcastId;

        CheckLiveStateTask(GoogleAccountCredential credential, String broadcastId) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            YouTube.Builder builder = new YouTube.Builder(transport, jsonFactory, credential);
            youtube = builder.setRootUrl(YoutubeAccountUtils.getRootUrl(getApplicationContext())).setApplicationName(getString(R.string.app_name)).build();
            this.broadcastId = broadcastId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reads the event and stream ids from the manager's event data; if either is
                // missing, the exception cancels the task.
                LiveBroadcast liveBroadcast = youtubeManager.getEventData().getEvent();
                Logger.d("CaptureScreenRecorder", "checking -------> "+liveBroadcast);

                // The stored string is passed as the second argument, followed by the broadcast's
                // id and the stream id.
                YoutubeLiveHelper.checkLiveStatus(youtube, broadcastId, liveBroadcast.getId(), youtubeManager.getEventData().getStreamId());
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
                Logger.d("CaptureScreenRecorder", "check live state exception : " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.d("CaptureScreenRecorder", "check live state ---> onPostExecute()...");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                // The dialog is dismissed first, so it does not outlive the screen that finish
                // closes below.
                dismissProgressDialog();

                if (youtubeManager != null) {
                    youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                    youtubeManager.setPendingId(1003);
                    youtubeManager.resetData();
                }

                ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();

                finish();
                Logger.d("CaptureScreenRecorder", "check state onCancelled...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Reads the current form values at the moment of the click, so edits made before pressing
     * start are included.
     */
    private void createLive(){

        Logger.d("CaptureScreenRecorder", "createLiveTask()...");

        createTask = new CreateLiveTask(credential, buildBroadcastSettings());
        createTask.execute();
    }

    /**
     * The task is local and cannot be cancelled from outside, unlike createTask.
     */
    private void switchLiveState(String status){

        Logger.d("CaptureScreenRecorder", "switchLiveStateTask()...");

        SwitchLiveStateTask task = new SwitchLiveStateTask(credential, status);
        task.execute();
    }

    private void checkLiveState(String broadcastId){

        Logger.d("CaptureScreenRecorder", "checkLiveStateTask()...");

        CheckLiveStateTask task = new CheckLiveStateTask(credential, broadcastId);
        task.execute();
    }

    /**
     * Create the activity.
     * 
     * @param savedInstanceState previously saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs even when the screen is about to finish, so that onDestroy can still unregister and
        // detach the listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_create_live);

        instance = this;

        // Registered before any task can start, so no event posted by the creation flow is missed.
        registerEventBus();

        youtubeManager = YoutubeManager.getInstance(getApplicationContext());
        // Registering this screen as the stream listener routes connecting, uploading and failure
        // callbacks here. onDestroy removes it again.
        youtubeManager.setListener(this);

        settingView = findViewById(R.id.capture_live_setting);
        closeView = findViewById(R.id.capture_create_live_close);
        coverView = findViewById(R.id.capture_live_title_bg);

        startButton = findViewById(R.id.capture_live_start_button);
        startButton.setClickable(false);
        retryButton = findViewById(R.id.capture_live_retry_button);

        settingView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        startButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        statusText = findViewById(R.id.material_desc_text);
        statusText.requestFocus();

        progressBar = findViewById(R.id.progress_bar);
        loadCoverImage();

        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(YoutubeAccountUtils.SCOPES));
        // ExponentialBackOff lets the credential retry token requests with growing delays instead
        // of failing at once.
        credential.setBackOff(new ExponentialBackOff());

        LocationClientManager manager = LocationClientManager.getInstance(getApplicationContext());
        // Without a connected LocationClientManager the screen closes at once. finish does not
        // return, so the rest of onCreate still binds the fields.
        if (manager == null || !manager.isConnected()) {
            Logger.d("CaptureScreenRecorder", "create live failed -----------> because not login...");
            finish();
        }else{
            String accountName = YoutubeAccountUtils.getAccountName(getApplicationContext());
            Logger.d("CaptureScreenRecorder", "onCreate  accountName = "+accountName);
            // A missing saved account name sends the user to YoutubeLoginActivity and closes this
            // screen.
            if (!TextUtils.isEmpty(accountName)) {
                credential.setSelectedAccountName(accountName);
            } else {
                Logger.d("CaptureScreenRecorder", "create live failed -----------> because not account name...");
                openLoginActivity();
                finish();
            }
        }

        titleEdit = findViewById(R.id.capture_live_title);
        privacyEdit = findViewById(R.id.capture_live_privacy);
        descriptionEdit = findViewById(R.id.capture_live_description);
        privacyEdit.setOnClickListener(this);

        // Resets the stored "chat_count" preference to 0 whenever this screen is created.
        PrefsHelper.putPref(getApplicationContext(), "chat_count", 0);
    }

    /**
     * Loads the account cover into coverView. A missing profile leaves the default image,
     * and any failure is swallowed. The same drawable is used as the placeholder and the error
     * image.
     */
    private void loadCoverImage(){
        try{
            Person person = LocationClientManager.getInstance(getApplicationContext()).getCurrentPerson();
            if(person == null){
                return;
            }

            if(person.hasImage()){
                RequestOptions requestOpt = new RequestOptions();
                requestOpt.centerCrop();
                requestOpt.placeholder(R.drawable.live_avatar_default);
                requestOpt.error(R.drawable.live_avatar_default);

                RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();

                requestBuilder.load(person.getImage().getUrl());
                requestBuilder.apply(requestOpt);

                // Shows the cover as a circular bitmap once it is loaded
                requestBuilder.into(new BitmapImageViewTarget(coverView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                        drawable.setCircular(true);
                        coverView.setImageDrawable(drawable);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the settings from the form and preferences. An empty or absent title becomes
     * live_default_title. The description is cut to its first 5000 characters, so 6000 typed
     * characters send only the first 5000.
     */
    private LiveBroadcastSettings buildBroadcastSettings() {

        title = getString(R.string.live_default_title);
        if (titleEdit != null) {
            Editable editable = titleEdit.getEditableText();
            if (editable != null) {
                title = editable.toString();
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.live_default_title);
        }

        description = "";
        if (descriptionEdit != null) {
            Editable editable = descriptionEdit.getEditableText();
            if (editable != null) {
                description = editable.toString();
            }
        }
        if (description.length() > 5000) {
            description = description.substring(0, 5000);
        }

        // The width preference (720 when unset) is reused as both resolution and format; 720 gives
        // "720p" for each.
        String videoHeader = String.valueOf((int) PrefsHelper.getPref(getApplicationContext(), "pref_live_resolution_width_key", 720));
        String videoThumb = youtubeManager.getVideoThumb();
        // Latency falls back to "low" when no preference is stored; the thumbnail is whatever the
        // manager currently holds.
        String latency = (String) PrefsHelper.getPref(getApplicationContext(), "pref_live_latency_key", "low");

        LiveBroadcastSettings.SettingsBuilder builder = new LiveBroadcastSettings.SettingsBuilder();
        builder.setTitle(title);
        builder.setDescription(description);
        builder.setPrivacyStatus(privacyStatus);
        builder.setLatency(latency);
        builder.setThumbnail(videoThumb);
        builder.setResolution(videoHeader+"p");
        builder.setFormat(videoHeader+"p");

        LiveBroadcastSettings settings = builder.build();


        Logger.d("CaptureScreenRecorder", "title = "+title+"\ndesc = "+description+"\n" +
                "mLivePrivacyStatus = "+privacyStatus);
        Logger.d("CaptureScreenRecorder", "configuration = "+settings.toString());


        return settings;
    }

    private void openSettingActivity(){
        Intent intent = new Intent();
        intent.setClass(this, YoutubeSettingActivity.class);
        startActivity(intent);
    }

    private void openLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, YoutubeLoginActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog is created on first use and then reused, so repeated shows do not stack new
     * dialogs.
     */
    public void showProgressDialog(){
        if(progressDialog == null){
            progressDialog = DialogFactory.create(this);
        }

        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Safe to call before any show: with no dialog created yet it does nothing, which the many
     * error paths rely on.
     */
    public void dismissProgressDialog(){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the manager reports a created broadcast, or when there is no
        // manager, so the user cannot leave mid-setup by pressing back.
        if(youtubeManager != null && !youtubeManager.isCreated()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the progress bar animation that onConnecting starts, so it does not keep running
        // while the screen is hidden.
        if(progressBar != null) {
            progressBar.onAnimationEnd();
        }
        if (createTask != null) {
            // Cancelling a task that has not finished leads to its onCancelled, which marks the
            // attempt FAILED; a task already finished is unaffected.
            createTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static is cleared only while it still points to this screen, so a newer screen
        // created first stays reachable by finishInstance.
        if (instance == this) instance = null;
        unregisterEventBus();
        if(privacyEdit != null){
            privacyEdit.setOnClickListener(null);
        }
        // Detaching the listener stops stream callbacks from reaching a destroyed screen.
        if (youtubeManager != null) {
            youtubeManager.setListener(null);
        }
        if(youtubeManager != null){
            // Data is kept only when the stream went LIVE, since the live session carries on after
            // this screen closes; any other exit discards the prepared broadcast.
            if(youtubeManager.getLiveStatus() != YoutubeManager.LiveStatus.LIVE){
                youtubeManager.resetData();
            }
        }
    }

    /**
     * Marks failure 1001 and tears the manager down fully with destroy, rather than only
     * resetting data, before closing.
     */
    private void onRecordingPermissionFailed() {
        Logger.d("CaptureScreenRecorder", "recording permission request failed...");

        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
        youtubeManager.setPendingId(1001);

        youtubeManager.destroy();

        ToastCompat.makeText(getApplicationContext(), R.string.live_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Hands the projection to the manager, which starts streaming and then reports progress
     * through the StreamListener callbacks.
     */
    private void onProjectionReady(MediaProjection mediaProjection) {
        Logger.d("CaptureScreenRecorder", "recording permission request success...");

        youtubeManager.startWithProjection(mediaProjection);
    }

    private void requestRecordingPermission() {

        // An existing projection is reused and no prompt is shown; only when none exists is
        // ScreenRecordPermissionPromptActivity started with request code 10000.
        MediaProjection mediaProjection = CaptureScreenRecorder.getInstance(getApplicationContext()).getProjection();
        Logger.d("CaptureScreenRecorder", "requestRecordingPermission()...   mediaProjection = "+mediaProjection);

        if (mediaProjection == null) {
            Intent intent = new Intent();
            intent.setClass(YoutubeCreateLiveActivity.this, ScreenRecordPermissionPromptActivity.class);
            // The extra marks the prompt as opened for a live stream; onActivityResult handles its
            // reply.
            intent.putExtra("in_order_to_live", true);
            startActivityForResult(intent, 10000);
        } else {
            onProjectionReady(mediaProjection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("CaptureScreenRecorder", "requestCode = "+requestCode+"  resultCode = "+resultCode+"  data = "+data);
        // Any other combination, including a different request code or a result other than
        // RESULT_OK, is handled as a permission failure.
        if (requestCode == 10000 && resultCode == RESULT_OK) {

            // The result intent is not read; the projection is fetched from CaptureScreenRecorder
            // again, and a null there still counts as a failure.
            MediaProjection mediaProjection = CaptureScreenRecorder.getInstance(getApplicationContext()).getProjection();
            if (mediaProjection != null) {
                onProjectionReady(mediaProjection);
            } else {
                onRecordingPermissionFailed();
            }
        } else {
            onRecordingPermissionFailed();
        }
    }

    /**
     * Both static methods close the screen created last, if one is still alive, and do nothing
     * otherwise.
     */
    public static void finishInstance() {
        if (instance != null) instance.finish();
    }

    public static void onAccountLogout() {
        if (instance != null) instance.finish();
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /*Event bus region*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GoogleJsonResponseExceptionEvent(ApiErrorHolder event){
        Logger.d("CaptureScreenRecorder", "create live --> GoogleJsonResponseExceptionEvent()...");
        // Every API error is logged to analytics, sets status FAILED and pending id 1000, and
        // closes the progress dialog before the message is chosen.
        AnalyticsLogger.logEvent(getApplicationContext(), "create_live_error");
        dismissProgressDialog();
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
        youtubeManager.setPendingId(1000);
        GoogleJsonResponseException exception = event.getError();
        // An HTTP error whose body holds no JSON error has no details; it gets the general message.
        if (exception != null && exception.getDetails() != null) {
            Logger.d("CaptureScreenRecorder", "GoogleJsonResponseException code: " + exception.getDetails().getCode()+"\n"+exception.getDetails().getMessage()+"\n"+exception.getDetails().toString());
            List<GoogleJsonError.ErrorInfo> list = exception.getDetails().getErrors();
            Logger.d("CaptureScreenRecorder", "list = "+list);
            // The first matching reason decides the message and returns. If the list has entries
            // but none match, the general message is shown; the progress dialog was already
            // dismissed above.
            if(list != null && list.size() > 0){
                for(GoogleJsonError.ErrorInfo error : list){
                    String reason = error.getReason();
                    // A reason containing livePermissionBlocked only shows a message; the reasons
                    // in the next branch open the enable-live dialog instead.
                    if(reason.contains("livePermissionBlocked")){
                        ToastCompat.makeText(getApplicationContext(), R.string.live_permission_blocked, Toast.LENGTH_SHORT).show();
                        return;
                    }else if(reason.contains("insufficientLivePermissions") || reason.contains("livePermissionBlocked") ||
                            reason.contains("liveStreamingNotEnabled") || reason.contains("youtubeSignupRequired")
                    ){
                        showEnableLiveDialog();
                        return;
                    }
                }
                // Reached when the error list has entries but no reason matched.
                ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();
            }else{
                ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();

            }
        }else{
            ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();

            dismissProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamCreateSuccessEvent(YoutubeErrorDomain event){
        Logger.d("CaptureScreenRecorder", "create live --> LiveStreamCreateSuccessEvent()...");

        // A YoutubeErrorDomain event marks the broadcast created and moves the flow on to
        // screen-capture permission; pending id -1 clears any earlier failure code.
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CREATED);
        youtubeManager.setPendingId(-1);

        dismissProgressDialog();
        requestRecordingPermission();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SwitchLiveStatusExceptionEvent(YoutubeErrorCodes event){
        // A YoutubeErrorCodes event ends the attempt like a failed switch: FAILED, pending id
        // 1003, data reset, and the screen closed.
        Logger.d("CaptureScreenRecorder", "create live --> SwitchLiveStatusExceptionEvent()...");
        AnalyticsLogger.logEvent(getApplicationContext(), "live_stream_no_ready");
        if (youtubeManager != null) {
            youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
            youtubeManager.setPendingId(1003);
            youtubeManager.resetData();
        }

        dismissProgressDialog();


        ToastCompat.makeText(getApplicationContext(), R.string.live_failed, Toast.LENGTH_SHORT).show();
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamEnableSwitchToLiveEvent(YoutubeErrorDetails event){
        Logger.d("CaptureScreenRecorder", "create live --> LiveStreamEnableSwitchToLiveEvent()...");

        // A YoutubeErrorDetails event starts the switch to live; the dialog stays open until
        // LiveStreamToLivingEvent or a failure dismisses it.
        switchLiveState("live");
        AnalyticsLogger.logEvent(getApplicationContext(), "stream_ok_switch_to_live");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamToLivingEvent(YoutubeErrorInfo event){
        Logger.d("CaptureScreenRecorder", "create live --> LiveStreamToLivingEvent()...");
        dismissProgressDialog();

        // Setting LIVE before finish matters: onDestroy then keeps the manager's data because the
        // status is LIVE.
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.LIVE);
        youtubeManager.setPendingId(-1);

        youtubeManager.showLivingMenu();
        AnalyticsLogger.logEvent(getApplicationContext(), "start_living");
        finish();
    }

    /*End region*/

    private void showEnableLiveDialog(){
        // The dialog cannot be cancelled, so the user must either close the screen or open
        // YoutubeLiveEnableActivity; that second choice leaves the dialog showing behind the new
        // screen.
        View contentView = View.inflate(getApplicationContext(), R.layout.dialog_live_enable, null);
        if (contentView == null) {
            return;
        }
        contentView.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentView.findViewById(R.id.dialog_exit_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YoutubeCreateLiveActivity.this, YoutubeLiveEnableActivity.class);
                startActivity(intent);
            }
        });

        Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Both dialogs use the same layout: dimmed background at 0.3, fixed width from
        // setting_dialog_width, height wrapping content, centred.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        params.width = getResources().getDimensionPixelSize(R.dimen.setting_dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Lets the user choose public or unlisted. The choice is written to privacyStatus before the
     * dialog is dismissed, and the dismiss listener then copies it into privacyEdit.
     */
    private void showPrivacyDialog() {
        View contentView = View.inflate(getApplicationContext(), R.layout.dialog_live_privacy, null);
        if (contentView == null) {
            return;
        }

        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        params.width = getResources().getDimensionPixelSize(R.dimen.setting_dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        // Both options reuse one row layout, so the title and summary texts are filled in here for
        // each row.
        RelativeLayout publicLayout = contentView.findViewById(R.id.live_privacy_layout_1);
        final RadioButton publicButton = publicLayout.findViewById(R.id.live_privacy_radio);

        TextView textView = publicLayout.findViewById(R.id.live_privacy_title);
        textView.setText(R.string.live_privacy_public);
        textView = publicLayout.findViewById(R.id.live_privacy_summary);
        textView.setText(R.string.live_privacy_public_summary);

        RelativeLayout unlistedLayout = contentView.findViewById(R.id.live_privacy_layout_2);
        final RadioButton unlistedButton = unlistedLayout.findViewById(R.id.live_privacy_radio);

        textView = unlistedLayout.findViewById(R.id.live_privacy_title);
        textView.setText(R.string.live_privacy_unlisted);
        textView = unlistedLayout.findViewById(R.id.live_privacy_summary);
        textView.setText(R.string.live_privacy_unlisted_summary);

        contentView.findViewById(R.id.capture_create_live_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(privacyStatus == "public"){
            publicButton.setChecked(true);
            unlistedButton.setChecked(false);
        }else{
            publicButton.setChecked(false);
            unlistedButton.setChecked(true);
        }

        publicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publicButton.setChecked(true);
                unlistedButton.setChecked(false);
                privacyStatus = "public";
                dialog.dismiss();

                AnalyticsLogger.logEvent(getApplicationContext(), "live_setting_public");
            }
        });

        unlistedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publicButton.setChecked(false);
                unlistedButton.setChecked(true);
                // The stored status becomes "unlisted" and is passed on as the broadcast's privacy
                // status.
                privacyStatus = "unlisted";
                dialog.dismiss();

                AnalyticsLogger.logEvent(getApplicationContext(), "live_setting_private");
            }
        });

        // Runs on every close, including a tap outside, and then writes back the unchanged value.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(privacyEdit != null) {
                    privacyEdit.setText(privacyStatus);
                }
            }
        });
        dialog.show();
    }

    /* implements OnClickListener */
    @Override
    public void onClick(View v) {
        if(v == settingView){

            openSettingActivity();

            AnalyticsLogger.logEvent(getApplicationContext(), "live_setting_click");

        }else if(v == closeView){

            // Resets the manager before closing so that a prepared broadcast is not reused by the
            // next screen.
            youtubeManager.resetData();

            AnalyticsLogger.logEvent(getApplicationContext(), "live_describe_close");

            finish();
        }else if(v == startButton){

            if(youtubeManager != null) {
                // CREATING with pending id -1 is set before either branch, so a stale failure code
                // from an earlier attempt is cleared.
                youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CREATING);
                youtubeManager.setPendingId(-1);
            }

            EventData eventData = youtubeManager.getEventData();
            // Existing event data means a broadcast was already created, for example on an earlier
            // attempt, so creation is skipped and only capture permission is requested.
            if(eventData == null){
                createLive();
            }else{
                Logger.d("CaptureScreenRecorder", "click start data = "+eventData.getEvent().getId()+"\n  "+eventData.getEvent().getStatus());
                requestRecordingPermission();
            }

            try {
                // Hides the floating window while going live; a failure here is ignored so it
                // cannot block the start.
                FloatManager.getInstance(getApplicationContext()).updateVisibility(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AnalyticsLogger.logEvent(getApplicationContext(), "live_start_button_click");
        }else if(v == privacyEdit){

            showPrivacyDialog();
        }else if(v == retryButton){
            // Retry reuses the broadcast already in the manager and only repeats the capture and
            // start steps.
            requestRecordingPermission();
        }
    }

    /* implements StreamListener */
    @Override
    public void onPublishFailed() {
        // A failure while still CONNECTING is treated as recoverable: the retry button replaces
        // start. In any other state the attempt is reset and the screen closes.
        Logger.d("CaptureScreenRecorder", "onPublishFail()...");
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.onAnimationEnd();

        statusText.setVisibility(View.GONE);
        dismissProgressDialog();

        if(youtubeManager != null && youtubeManager.getLiveStatus() == YoutubeManager.LiveStatus.CONNECTING){
            retryButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);

            ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();

        }else{

            ToastCompat.makeText(getApplicationContext(), R.string.live_failed, Toast.LENGTH_SHORT).show();

            if(youtubeManager != null) {
                youtubeManager.resetData();
            }

            finish();
        }
    }

    @Override
    public void onCongested() {
        Logger.d("CaptureScreenRecorder", "onNetBad()...");
    }

    @Override
    public void onDisconnected() {

        // Records pending id 1002 before deciding, so the check below sees the value just set.
        if(youtubeManager != null) {
            youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
            youtubeManager.setPendingId(1002);
        }

        statusText.setVisibility(View.GONE);
        dismissProgressDialog();

        // Retry is offered only when the manager still has event data and reports 1002; otherwise
        // the data is reset and the screen closes.
        if (youtubeManager != null && youtubeManager.getEventData() != null && youtubeManager.getPendingId() == 1002) {
            retryButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);

            ToastCompat.makeText(getApplicationContext(), R.string.live_network_error, Toast.LENGTH_SHORT).show();

        } else {

            ToastCompat.makeText(getApplicationContext(), R.string.live_failed, Toast.LENGTH_SHORT).show();

            if(youtubeManager != null) {
                youtubeManager.resetData();
            }

            finish();
        }
    }

    @Override
    public void onUploading() {

        // Uploading means the stream reached the server; the state check that follows can lead to
        // the switch to live.
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CONNECTED);
        checkLiveState("active");

    }

    @Override
    public void onConnecting() {
        // Hides both buttons while connecting, so the user cannot start a second attempt until a
        // failure callback shows retry again.
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CONNECTING);
        startButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        progressBar.onAnimationStart();
    }
}
