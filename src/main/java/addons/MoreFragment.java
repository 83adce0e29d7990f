/*
 * Builds the "More" screen: onCreateView inflates the layout and takes the context. When Play
 * Services are present it also takes the remote config. setupOptions then wires each option's
 * click and installs swipe-to-refresh, and setupGoogleSignIn connects a Google client for a Google
 * session. updateViews is the shared refresh step, run at the end of setupOptions, on resume, on
 * pull-to-refresh and after a successful result for request 999. It clears the spinner and
 * re-applies the remote-config and event visibility. setupOptions must run before any updateViews
 * call, since updateViews reads refreshLayout without a null check.
 */
package addons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.consent.DebugLog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.HelpActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.NotificationsActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsActivity;

/**
 * "More" tab listing help, tutorial, notifications, add-on requests and event options, with the
 * app version and swipe-to-refresh. remoteConfig stays null when Play Services are unavailable, so
 * every use of it is null-checked or sits inside a catch.
 */
public class MoreFragment extends Fragment {
    public Context context;
    public Handler handler;
    public SwipeRefreshLayout refreshLayout;
    public ProgressDialog progressDialog;
    public FirebaseRemoteConfig remoteConfig;
    private View addonRequestView;
    private View eventView;
    private View tutorialView;
    private GoogleApiClient apiClient = null;
    /**
     * Used only by the auto-managed Google client. It logs the failure and shows its message as a
     * long toast, using the context field set in onCreateView.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            DebugLog.error(DebugLog.callerTag(), "Google Sign Result.. Failed.." + result.getErrorMessage());
            Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };

    private void setupGoogleSignIn() {
        // Runs only when ApiClient reports a valid session whose provider is exactly "google"; for
        // any other login, apiClient stays null.
        if (ApiClient.getInstance().isSessionValid() && ApiClient.getInstance().getLoginProvider().contentEquals("google")) {
            try {
                // The client is tied to the host activity's lifecycle by enableAutoManage. The
                // builder can throw IllegalStateException, for example when that activity already
                // auto-manages a client, and the catch below keeps the screen usable. The built
                // client is handed to ApiClient, and connect is called only if it is not already
                // connected.
                apiClient = new GoogleApiClient.Builder(context).enableAutoManage(getActivity(), connectionFailedListener).addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()).build();
                ApiClient.getInstance().setGoogleClient(apiClient);
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupOptions(View view) {
        view.findViewById(R.id.option_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Help");
                // url stays null if remoteConfig is null, because the resulting
                // NullPointerException is caught. An empty value is treated the same way below, so
                // both cases open the fixed help page.
                String url = null;
                try {
                    DebugLog.error(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                    url = remoteConfig.getValue("info_url").asString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Fallback is chosen for null or zero-length values, e.g. an unset info_url giving
                // "" leads to the built-in page.
                intent.putExtra("WEBVIEW_URL", (url == null || url.length() == 0) ? "https://storage.bhs.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/minecraft/help.html" : url);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.option_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, NotificationsActivity.class));
            }
        });
        this.addonRequestView = view.findViewById(R.id.option_request);
        this.addonRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, RequestAddonsActivity.class));
            }
        });
        this.tutorialView = view.findViewById(R.id.option_tutorial);
        try {
            // The version label shows versionName. If the package lookup fails, the label is
            // hidden rather than left with its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            ((TextView) view.findViewById(R.id.version_string)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            view.findViewById(R.id.version_string).setVisibility(View.GONE);
        }
        this.tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Tutorial");
                String url = null;
                try {
                    DebugLog.error(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("tutorial_url").asString());
                    url = remoteConfig.getValue("tutorial_url").asString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("WEBVIEW_URL", (url == null || url.length() == 0) ? "https://storage.bhs.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/minecraft/mcpe.html" : url);
                startActivity(intent);
            }
        });

        this.eventView = view.findViewById(R.id.option_event);
        this.eventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManager.getInstance().openRankingActivity(context);
            }
        });

        // Without remote config, the event option keeps whatever visibility the layout gives it
        // here, and updateViews also skips it. With it, any exception from EventManager is caught,
        // so a failure leaves the option as it was.
        if (remoteConfig != null) {
            try {
                if (!EventManager.getInstance().isEventActive()) {
                    view.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // refreshLayout must be assigned before updateViews on the next line, which dereferences
        // it.
        this.refreshLayout = view.findViewById(R.id.refresh);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        this.refreshLayout.setColorSchemeResources(R.color.colorAccent);
        updateViews();
    }

    /**
     * The spinner is cleared by updateViews, not here.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After a 1000 ms delay this sets refreshing to true and calls updateViews.
            // updateViews sees isRefreshing and turns it off, so a pull shows the spinner for
            // about one second and then re-reads the views.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    updateViews();
                }
            }, 1000);

        }
    };

    public void updateViews() {
        // Also runs on resume and setup when no refresh is active; the check keeps those calls
        // from touching the spinner.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }
        if (this.remoteConfig != null) {
            // The addon_request_hidden value is read as a double and passed to
            // DimensionUtils.shouldShowAd. A true result hides the request option. Nothing in this
            // method makes it visible again, so it stays hidden until the view is recreated.
            if (addonRequestView != null && DimensionUtils.shouldShowAd(this.remoteConfig.getValue("addon_request_hidden").asDouble())) {
                addonRequestView.setVisibility(View.GONE);
            }
            try {
                // Visibility is set both ways on each call, so resume and refresh follow the
                // current event state: the option shows only while the event runs.
                if (!EventManager.getInstance().isEventActive()) {
                    this.eventView.setVisibility(View.GONE);
                } else {
                    this.eventView.setVisibility(View.VISIBLE);
                    ((TextView) this.eventView.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarningText(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only a successful result for request 999 re-reads the views and retries Google sign-in
        // setup.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            updateViews();
            setupGoogleSignIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // context is set first because setupOptions and setupGoogleSignIn build intents, toasts
        // and the Google client from it.
        this.context = getContext();
        // remoteConfig is assigned only when Play Services are available and is otherwise left
        // null; the help and tutorial clicks and updateViews are written to cope with that.
        if (AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        this.handler = new Handler(Looper.getMainLooper());
        // Order matters: setupOptions reads remoteConfig, so remoteConfig must be assigned first,
        // and it sets refreshLayout before its own updateViews call.
        setupOptions(view);
        setupGoogleSignIn();

        return view;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing so it is not left attached after the fragment
        // is destroyed. A null or hidden dialog is skipped.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
        DebugLog.error(DebugLog.callerTag(), "Resume.. " + "bookmark");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
