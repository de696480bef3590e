/*
 * Signs the user in to YouTube before a live broadcast is created. onCreate shows a progress
 * dialog and, if the shared LocationClientManager is already connected, goes straight to account
 * selection. Otherwise it connects the manager and continues in the listener's onConnected.
 * getResultsFromApi is the gate that every path returns to. It checks the network, Play Services
 * and the selected account, then runs ChannelInfoTask, a single YouTube Data API request made with
 * the OAuth credential. Success opens YoutubeCreateLiveActivity, recoverable failures start a
 * dialog or screen whose answer comes back through onActivityResult and re-enters the gate, and
 * every other failure finishes the activity.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import screen.recorder.utils.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.common.account.google.dialog.DialogFactory;
import screen.recorder.location.LocationClientManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.config.Logger;
import screen.recorder.modules.live.platforms.youtube.YoutubeAccountUtils;

public class YoutubeLoginActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    // 错误码
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    // 选择账号
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    // 权限认证
    private static final int REQUEST_AUTHORIZATION = 1001;
    // 请求账号认证权限
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Set from the stored account name or from the picker result. chooseAccount declares a local
     * variable with the same name and does not write this field.
     */
    private String accountName;
    /**
     * Built in onCreate with YoutubeAccountUtils.SCOPES and exponential back-off for retries. An
     * account name must be selected on it before ChannelInfoTask runs, and getResultsFromApi
     * checks that.
     */
    private GoogleAccountCredential credential;
    /**
     * Shared instance obtained with the application context. onDestroy resets it, and it is used
     * to decide whether the login can proceed without connecting first.
     */
    private LocationClientManager googleApiHelper;
    private LocationClientManager.LocationListener connectionCallbacks = new LocationClientManager.LocationListener() {

        @Override
        public void onConnected(Bundle bundle) {
            // Clearing the listener after getResultsFromApi stops later connection events from the
            // shared manager from restarting the login flow a second time.
            Logger.log("CaptureScreenRecorder", "onConnected()...");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            getResultsFromApi();
            googleApiHelper.clearListener();
        }

        @Override
        public void onConnectionFailed(final ConnectionResult result) {
            Logger.log("CaptureScreenRecorder", "onConnectionFailed()...");
            if (result != null) {
                Logger.log("CaptureScreenRecorder", result.toString());
            }
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The user's answer to the resolution comes back in onActivityResult under
                // REQUEST_GOOGLE_PLAY_SERVICES. If the resolution cannot be started, the login
                // ends.
                result.startResolutionForResult(YoutubeLoginActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
            } catch (IntentSender.SendIntentException e) {
                Logger.log("CaptureScreenRecorder", "Exception while starting resolution activity : " + e.toString());
                finish();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };
    /**
     * Holds the most recent task only, because each pass through getResultsFromApi replaces it.
     * onDestroy cancels it.
     */
    private ChannelInfoTask channelInfoTask;
    /**
     * May be null if DialogFactory returns none, so every use is null-checked. It is shown in
     * onCreate and onPreExecute, dismissed or hidden on the paths that prompt the user or fail,
     * and cancelled in onDestroy.
     */
    private Dialog progressDialog;

    /**
     * Shows the Google Play services error dialog when the problem can be
     * resolved by the user.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only errors the user can fix get a dialog. Its result also arrives as
        // REQUEST_GOOGLE_PLAY_SERVICES. Any other error ends the login.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        } else {
            finish();
        }
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation.
     * <p>
     * Shows a dialog that tells the user a resolution is required; the
     * REQUEST_GOOGLE_PLAY_SERVICES activity result is delivered afterwards.
     */
    void showPlayServicesErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(this,
                connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to date on this
     * device; false otherwise.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only SUCCESS counts. A code such as SERVICE_VERSION_UPDATE_REQUIRED returns false, and
        // getResultsFromApi then hands it to checkPlayServices.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void startCreateLiveActivity() {
        Intent intent = new Intent(this, YoutubeCreateLiveActivity.class);
        startActivity(intent);
        // Finishing here takes the login screen off the back stack, so going back from the create
        // screen does not return to it.
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The toast is limited to the account permission, but any denial ends the login.
        if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
            ToastMaker.makeText(getApplicationContext(), "Account Permission Denied", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Account selection is re-entered once, by EasyPermissions through the
        // @AfterPermissionGranted method chooseAccount.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("CaptureScreenRecorder", "onActivityResult()...  requestCode = " + requestCode + "  resultCode = " + resultCode);
        // Request codes not listed below are ignored.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "live_youtube_account_confirm");
                    // If the manager is already connected, the flow goes straight back to the
                    // gate. Otherwise any stale listener is cleared and a new connection is made,
                    // and the flow continues in onConnected.
                    if (googleApiHelper.isConnected()) {
                        getResultsFromApi();
                    } else {
                        googleApiHelper.clearListener();
                        googleApiHelper.connect(connectionCallbacks);
                    }
                } else {
                    AnalyticsLogger.logEvent(getApplicationContext(), "live_youtube_account_cancel");
                    ToastMaker.makeText(
                            getApplicationContext(),
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or a result with no extras ends the login.
                if (resultCode == RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String selectedAccountName = data.getExtras().getString(
                            AccountManager.KEY_ACCOUNT_NAME);
                    Logger.log("CaptureScreenRecorder", "selected accountName = " + selectedAccountName);
                    if (selectedAccountName != null) {
                        accountName = selectedAccountName;
                        credential.setSelectedAccountName(accountName);
                        // Persisted, so the next launch and chooseAccount skip the picker.
                        YoutubeAccountUtils.setAccountName(getApplicationContext(), selectedAccountName);
                        getResultsFromApi();
                    }
                } else {
                    finish();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "live_youtube_authority_confirm");
                    getResultsFromApi();
                } else {
                    Logger.log("CaptureScreenRecorder", "youtube permission denied...");
                    AnalyticsLogger.logEvent(getApplicationContext(), "live_youtube_authority_cancel");
                    ToastMaker.makeText(getApplicationContext(), "youtube permission denied...", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleApiHelper = LocationClientManager.getInstance(getApplicationContext());
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(YoutubeAccountUtils.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // Shown before any work starts and kept up until a path dismisses or hides it.
        progressDialog = DialogFactory.create(this);
        if (progressDialog != null) {
            progressDialog.show();
        }
        if (googleApiHelper != null && googleApiHelper.isConnected()) {
            accountName = YoutubeAccountUtils.getAccountName(getApplicationContext());
            Logger.log("CaptureScreenRecorder", "login onCreate  mAccountName = " + accountName);
            // A stored name skips the picker entirely. An empty or missing one goes through
            // chooseAccount, which may first ask for GET_ACCOUNTS.
            if (!TextUtils.isEmpty(accountName)) {
                credential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                chooseAccount();
            }
        } else {
            Logger.log("CaptureScreenRecorder", "login...");
            googleApiHelper.connect(connectionCallbacks);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (channelInfoTask != null) {
            // cancel(true) interrupts the background request. AsyncTask will then not deliver
            // onPostExecute, so a late success cannot open the create screen after this activity
            // is gone.
            channelInfoTask.cancel(true);
        }
        if (googleApiHelper != null) {
            // Resets the shared manager so the next login starts from its reset state.
            googleApiHelper.reset();
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions. It calls onPermissionsGranted or
        // onPermissionsDenied, and on a grant it also re-runs the @AfterPermissionGranted method
        // for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Uses the saved account name if there is one, otherwise lets the user
     * pick an account. Asks for the GET_ACCOUNTS permission first if needed.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            // The saved name is checked again here because getResultsFromApi can reach this method
            // with no account selected on the credential even though one is stored.
            String accountName = YoutubeAccountUtils.getAccountName(getApplicationContext());
            if (!TextUtils.isEmpty(accountName)) {
                Logger.log("CaptureScreenRecorder", "chooseAccount()  accountName = " + accountName);
                credential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // The checks run in a fixed order, and only the first failing one acts. For example, an
        // offline device with a saved account gets the toast and finishes without Play Services
        // being checked.
        if (!isNetworkAvailable()) {
            Logger.log("CaptureScreenRecorder", "getResultsFromApi()... 1");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastMaker.makeText(getApplicationContext(), "No network connection available.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!isPlayServicesAvailable()) {
            Logger.log("CaptureScreenRecorder", "getResultsFromApi()... 2");
            checkPlayServices();
        } else if (credential.getSelectedAccountName() == null) {
            Logger.log("CaptureScreenRecorder", "getResultsFromApi()... 3");
            chooseAccount();
        } else {
            Logger.log("CaptureScreenRecorder", "getResultsFromApi()... 4");
            // A new task is created on every pass because an AsyncTask instance can be executed
            // only once.
            channelInfoTask = new ChannelInfoTask(credential);
            channelInfoTask.execute();
        }
    }

    /**
     * An asynchronous task that handles the YouTube Data API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class ChannelInfoTask extends AsyncTask<Void, Void, List<String>> {
        private YouTube service = null;
        private Exception lastException = null;

        ChannelInfoTask(GoogleAccountCredential credential) {
            // newCompatibleTransport picks an HTTP transport that suits the running Android
            // version, and Jackson handles the JSON.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // Requests go to the root URL supplied by YoutubeAccountUtils rather than the client
            // library's default. The credential signs each request, so its account and token
            // decide whether the call succeeds.
            service = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(YoutubeAccountUtils.getRootUrl(getApplicationContext()))
                    .setApplicationName("YouTube Data API Android Quickstart")
                    .build();
        }

        /**
         * Background task to call YouTube Data API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            // On success the list goes to onPostExecute. On any exception the task cancels itself
            // and stores the exception, so onCancelled runs in place of onPostExecute and decides
            // the next step from lastException.
            try {
                return this.fetchChannelInfo();
            } catch (UserRecoverableAuthIOException e) {
                // User consent is needed. onCancelled opens the authorization screen, which
                // reports back as REQUEST_AUTHORIZATION and calls getResultsFromApi again on
                // success; the create screen is not opened before that.
                cancel(true);
                // Written on the background thread and read in onCancelled on the main thread.
                // onCancelled runs only after this method returns, so the value is already set
                // when it is read.
                lastException = e;
            } catch (Exception e) {
                cancel(true);
                lastException = e;
                Logger.log("CaptureScreenRecorder", "exception : " + e.toString());
            }
            return null;
        }

        /**
         * Fetch information about the "GoogleDevelopers" YouTube channel.
         *
         * @return List of Strings containing information about the channel.
         * @throws IOException
         */
        private List<String> fetchChannelInfo() throws IOException {
            List<String> channelInfo = new ArrayList<String>();
            // One channels.list call asking for the snippet, contentDetails and statistics parts
            // of the channel with that username. Any non-throwing return counts as success.
            ChannelListResponse result = this.service.channels().list("snippet,contentDetails,statistics").setForUsername("GoogleDevelopers").execute();
            List<Channel> channels = result.getItems();
            // When the response has no items the list stays empty, and that is still delivered as
            // a success.
            if (channels != null) {
                Channel channel = channels.get(0);
                channelInfo.add("This channel's ID is " + channel.getId() +
                        ". Its title is '" + channel.getSnippet().getTitle() +
                        ", and it has " + channel.getStatistics().getViewCount() + " views.");
            }

            return channelInfo;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown again because earlier paths, such as onConnected or a hidden
            // dialog from an earlier failed attempt, may have taken it down before a retry.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // The output is not inspected, so any successful request, even one that returns an
            // empty list, opens the create screen.
            startCreateLiveActivity();
        }

        @Override
        protected void onCancelled() {
            Logger.log("CaptureScreenRecorder", "onCancelled()...");
            if (progressDialog != null) {
                // hide rather than dismiss keeps the dialog reusable, so onPreExecute can show it
                // again when a retry follows an authorization or Play Services prompt.
                progressDialog.hide();
            }
            if (lastException != null) {
                // A Play Services error opens the resolution dialog and an auth error opens the
                // consent screen, and both report back through onActivityResult. A JSON error from
                // the API shows a toast and finishes, and any other exception only logs and
                // finishes.
                if (lastException instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) lastException)
                                    .getConnectionStatusCode());
                } else if (lastException instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastException).getIntent(),
                            YoutubeLoginActivity.REQUEST_AUTHORIZATION);
                } else if (lastException instanceof GoogleJsonResponseException) {
                    ToastMaker.makeText(getApplicationContext(), getString(R.string.youtube_live_faild), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Logger.log("CaptureScreenRecorder", "The following error occurred:\n" + lastException.getMessage());
                    finish();
                }
            } else {
                // A null lastException means the task was cancelled from outside, as onDestroy
                // does, so the login simply ends.
                Logger.log("CaptureScreenRecorder", "Request cancelled.");
                finish();
            }
        }
    }
}
