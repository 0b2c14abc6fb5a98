/*
 * Launch screen that asks the server whether this app build may run, stores the configuration it
 * returns, then routes to sign-in or the main screen. requestAppVersionCheck sends OS type, device
 * code and version number while progressTimer advances the bar; code 200 saves settings and, when
 * a user type is stored, postLoginCheck decides loggedIn; code 300 hands over to the in-app update
 * flow; any other answer shows a warning whose OK closes the app. splashTimer, started once the
 * checks finish, runs initPdfAndNavigate, which initializes PlugPDF on a worker thread and chooses
 * the next activity on the UI thread. appUpdateManager and installListener are created only in
 * initAppUpdate, so onResume and unregisterUpdateListener check them for null.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import app.dialog.CustomAlertDialog;

import app.util.ApiClient;

import maes.tech.intentanim.CustomIntent;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    Context context = this;

    ProgressBar progressBar;
    TextView versionText;

    ApiClient session;
    String deviceCode, appVersion, osType;
    /**
     * Becomes true only on a 200 answer in postLoginCheck; read on the UI thread in
     * initPdfAndNavigate to pick the destination.
     */
    boolean loggedIn;

    /**
     * splashTimer delays navigation by two seconds after the checks; progressTimer drives the bar
     * while the version request is pending.
     */
    CountDownTimer splashTimer, progressTimer;

    AppUpdateManager appUpdateManager;
    InstallStateUpdatedListener installListener;

    /**
     * Run with fresh update info on each resume: a finished flexible download gets the restart
     * prompt again, and an immediate update still in progress has its flow resumed. The two checks
     * are independent, not else-branches.
     */
    private void handleUpdateState(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            // flexible update is downloaded, offer a restart
            showRestartSnackbar();
        }
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // resume an update that was already started
            doImmediateUpdate(info);
        }
    }

    private void showRestartSnackbar() {
        // LENGTH_INDEFINITE keeps the prompt on screen until the user acts on it or it is
        // dismissed.
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content).getRootView(),
                getString(R.string.update_downloaded),
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.restart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // completeUpdate installs the downloaded update and restarts the app.
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.aquamarine_primary));
        snackbar.show();

        // Once the download is reported, the listener is removed so later state callbacks do not
        // stack more snackbars.
        unregisterUpdateListener();
    }

    /**
     * A flexible update downloads in the background and reports progress to installListener, which
     * initAppUpdate registers before calling this; request code 530 is matched in
     * onActivityResult.
     */
    private void doFlexibleUpdate(AppUpdateInfo info) {
        try {
            Log.d("BOOKAPP", "UPDATE FLEXIBLE");
            appUpdateManager.startUpdateFlowForResult(info,
                    AppUpdateType.FLEXIBLE,
                    this,
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // If the flow cannot start, the registered listener has nothing left to report and is
            // removed.
            unregisterUpdateListener();
        }
    }

    /**
     * The immediate flow takes over the screen and uses no install listener.
     */
    private void doImmediateUpdate(AppUpdateInfo info) {
        try {
            Log.d("BOOKAPP", "UPDATE IMMEDIATELY");
            appUpdateManager.startUpdateFlowForResult(info,
                    AppUpdateType.IMMEDIATE,
                    this,
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterUpdateListener() {
        if (appUpdateManager != null && installListener != null) {
            appUpdateManager.unregisterListener(installListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 530) {
            // A declined or failed update flow returns something other than RESULT_OK, and the
            // listener is dropped.
            if (resultCode != RESULT_OK) {
                unregisterUpdateListener();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        progressBar = findViewById(R.id.progressBar);

        versionText = findViewById(R.id.versionInfo);
        // Shown build label: the resource prefix followed by a fixed number.
        String version = getString(R.string.build_version) + " 4.0.0";
        versionText.setText(version);

        loggedIn = false;

        session = ApiClient.getInstance(context);
        deviceCode = session.getDeviceCode();
        // Sent as "versi" in the version check; the server's code 200 or 300 depends on it.
        appVersion = String.valueOf(31);
        osType = "ANDROID";

        // timer before moving on to the next screen
        splashTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                initPdfAndNavigate();
            }
        };

        // timer for progress bar
        progressTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int progress = progressBar.getProgress();
                progress++;
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {

            }
        };

        // Only the version check starts here; login check, update flow and navigation all follow
        // from its answer.
        requestAppVersionCheck();
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateListener();
        // Cancelling both timers stops a pending onFinish from starting navigation or touching
        // views after the activity is gone.
        splashTimer.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until a code 300 answer ran initAppUpdate, so resumes before that skip the update
        // query.
        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                    appUpdateInfo -> {
                        handleUpdateState(appUpdateInfo);
                    });
        }
    }

    private void requestAppVersionCheck() {
        // reset progress
        progressBar.setProgress(0);
        // Maximum of 10 matches the ten ticks of progressTimer, so the bar fills as its ten
        // seconds run out.
        progressBar.setMax(10);
        progressTimer.start();

        // HTTP request
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("os", osType);
        builder.add("kode", deviceCode);
        builder.add("versi", appVersion);
        RequestBody requestBody = builder.build();
        session.post("https://books.example/api/wl/checkAppVersion", requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Any answer stops the progress timer and shows the bar full.
                progressTimer.cancel();
                progressBar.setProgress(10);
                try {
                    int code = result.getInt("code");
                    // Built up front but shown only in the branch for codes other than 200 and
                    // 300.
                    final CustomAlertDialog alert = new CustomAlertDialog(context);

                    if (code == 200) {
                        // store the configuration returned by the server
                        session.setMaxDays(result.getString("max_hari"));
                        session.setMaxContent(result.getString("max_konten"));
                        session.setJobList(result.getString("daftar_pekerjaan"));
                        session.setIdentityList(result.getString("daftar_identitas"));
                        // Donations are enabled only when "fitur_donasi" is exactly 1; any other
                        // integer turns them off.
                        session.donationEnabled = result.getInt("fitur_donasi") == 1;
                        session.setTypeId(result.getString("id_tipe"));
                        // The whole answer object is kept on the session as well as the parsed
                        // fields.
                        session.versionJson = result;

                        if (!session.getUserType().equals("-")) {
                            // a user is stored, check the login credentials
                            postLoginCheck();
                        } else {
                            // no user is stored
                            splashTimer.start();
                        }
                    }
                    else if (code == 300) {
                        // new version found
                        initAppUpdate();
                    }
                    else {
                        // any other code: tell the user and close the app
                        try {
                            alert.setTitle(getString(R.string.attention));
                            alert.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                            final String message = getString(R.string.warning_cannot_connect);
                            alert.setMessage(message);
                            alert.cancelButton.setVisibility(View.GONE);
                            alert.okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dialog.dismiss();
                                    finish();
                                }
                            });
                            alert.create().show();
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.warning_connection_error), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // no answer (code 0) is told as any other code: the warning, and OK closes the app
                onSuccess(error);
            }
        }, null);
    }

    private void initAppUpdate() {
        // start app update manager initialization
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();

        // implementing install listener to give update state
        installListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    // update is downloaded, offer a restart
                    showRestartSnackbar();
                }
            }
        };

        appUpdateInfo.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only UPDATE_AVAILABLE starts a flow: flexible is preferred, immediate is the
                // fallback, and if neither type is allowed nothing happens.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // update is available now
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        // flexible check is allowed, so start this one
                        appUpdateManager.registerListener(installListener);
                        // The listener is registered just before this call so the DOWNLOADED state
                        // reaches showRestartSnackbar.
                        doFlexibleUpdate(appUpdateInfo);
                    } else {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            // flexible update is not allowed
                            // so we force update to do an immediate update
                            doImmediateUpdate(appUpdateInfo);
                        }
                    }
                }
            }
        });
    }

    private void postLoginCheck() {
        // HTTP request
        FormBody.Builder builder = new FormBody.Builder();
        // The stored user id is the only field sent; the answer decides whether the session is
        // still valid.
        builder.add("id_user", session.getUserId());
        RequestBody requestBody = builder.build();
        session.post("https://books.example/api/wl/checkLoginCredentials", requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int code = result.getInt("code");

                    if (code == 200) {
                        // get user profile data
                        JSONObject data = result.getJSONObject("data");
                        String token = data.getString("token");

                        String profileCompleted = data.getString("profile_complete");

                        // "0" marks the profile incomplete; any other string, "1" included, counts
                        // as complete.
                        if (profileCompleted.equals("0")) {
                            session.setProfileComplete(false);
                        } else {
                            session.setProfileComplete(true);
                        }

                        // store the token
                        session.setToken(token);

                        loggedIn = true;
                    }
                    else {
                        // user is not logged in
                        loggedIn = false;
                    }

                    // Started for 200 and for any other code alike, so navigation goes on either
                    // way, with loggedIn choosing the target.
                    splashTimer.start();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // no answer: not logged in, as on a non-200 code
                splashTimer.start();
            }
        }, null);
    }

    private void initPdfAndNavigate() {
        // PlugPDF.init runs off the main thread so the UI is not held up; activity changes and
        // toasts go back through runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    PlugPDF.init(context, "YOUR_PLUGPDF_LICENSE_KEY");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Without a login both intro branches open SignIn with a left-to-right
                            // transition.
                            if (! loggedIn) {
                                if (session.hasSeenIntro()) {
                                    Intent i = new Intent(context, SignIn.class);
                                    startActivity(i);
                                    CustomIntent.customType(context, "left-to-right");
                                    // finish removes the splash from the back stack, so Back from
                                    // the next screen does not return here.
                                    finish();
                                } else {
                                    Intent i = new Intent(context, SignIn.class);
                                    startActivity(i);
                                    CustomIntent.customType(context, "left-to-right");
                                    finish();
                                }
                            } else {
                                // user was logged in
                                // now user must be redirected to main activity
                                Intent i = new Intent(context, Main.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    });
                } catch (PlugPDFException.InvalidLicense e) {
                    // An invalid license ends the app with a toast, sent back to the UI thread
                    // because toasts and finish must run there.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
        thread.start();

    }

}
