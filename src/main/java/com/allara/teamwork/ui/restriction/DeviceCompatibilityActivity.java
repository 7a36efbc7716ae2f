/*
 * Runs a device-integrity check each time the screen starts, then hands off to login. onStart
 * calls checkDeviceCompatibility, which requests a SafetyNet attestation bound to a fresh nonce
 * when GcmManager reports Enabled and a network is connected. The success listener verifies the
 * signed result against the nonce, package name, signing certificates and APK hash. It then routes
 * either the CTS profile match or false through handleCtsResult to onCTSResult, which stores the
 * value in SessionStore and opens login. A failed request is only logged, so nothing is stored and
 * login is not started.
 */
package com.allara.teamwork.ui.restriction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.BaseActivity;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;

import unnamed.AppSettings;
import unnamed.DeviceUtil;
import unnamed.GcmManager;
import unnamed.R;
import unnamed.SessionStore;
import unnamed.BaseConnection;
import unnamed.SecurityUtils;
import unnamed.TokenClaims;

public final class DeviceCompatibilityActivity extends BaseActivity {
    /**
     * Lazily created map from view id to the View found for it, used by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Static forwarder that lets the anonymous success listener reach the private onCTSResult.
     */
    public static final void handleCtsResult(DeviceCompatibilityActivity deviceCompatibilityActivity, boolean result) {
        deviceCompatibilityActivity.onCTSResult(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_compatibility);
        getTeamworkApp().setRunningFlag(true);
    }

    /**
     * Empty override, so the base class's behaviour for this hook does not run on this screen.
     */
    @Override
    protected void redirectByAppState() {
    }

    @Override
    public void onStart() {
        super.onStart();
        checkDeviceCompatibility();
    }

    /**
     * When GcmManager is not Enabled or there is no network, no attestation is started and so no
     * result is stored or acted on.
     */
    private final void checkDeviceCompatibility() {
        if (GcmManager.getStatus() == GcmManager.GcmStatus.Enabled && DeviceUtil.isNetworkConnected(getApplicationContext())) {
            // The nonce is kept in this local so the success listener can check that the token was
            // issued for this request.
            final byte[] nonce = SecurityUtils.generateNonce();
            SafetyNet.getClient((Activity) this).attest(nonce, AppSettings.customBaseUrl).addOnSuccessListener((OnSuccessListener<SafetyNetApi.AttestationResponse>) new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                @Override
                public final void onSuccess(SafetyNetApi.AttestationResponse response) {
                    String jwsResult = response.getJwsResult();
                    boolean handled = false;
                    // Goes on only for a non-null, non-empty JWS string; an empty one leaves
                    // handled false.
                    if (!(((jwsResult == null || jwsResult.length() == 0) ? 1 : 0) != 0)) {
                        TokenClaims parseToken = SecurityUtils.parseToken(jwsResult);
                        if (SecurityUtils.verifyClaims(parseToken, nonce, DeviceCompatibilityActivity.this.getPackageName(), SecurityUtils.getSignatures(DeviceCompatibilityActivity.this.getApplicationContext()), SecurityUtils.getApkHash(DeviceCompatibilityActivity.this.getApplicationContext()))) {
                            DeviceCompatibilityActivity deviceCompatibilityActivity = DeviceCompatibilityActivity.this;
                            // Only a token whose claims pass verification passes on its own CTS
                            // profile match.
                            DeviceCompatibilityActivity.handleCtsResult(deviceCompatibilityActivity, parseToken.ctsProfileMatch());
                            handled = true;
                        }
                    }
                    // Without a verified attestation the device is treated as incompatible
                    if (!handled) {
                        DeviceCompatibilityActivity.handleCtsResult(DeviceCompatibilityActivity.this, false);
                    }
                }
            }).addOnFailureListener((OnFailureListener) DeviceCompatibilityFailureLogger.INSTANCE);
        }
    }

    private final void onCTSResult(boolean result) {
        SessionStore.setLastCtsResult(getApplicationContext(), result);
        startLoginActivity(true, true, null);
    }

    @Override
    protected void showConnectionSnackbar(BaseConnection.ConnectionState state, Exception exception) {
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A null lookup is stored too, but get then returns null, so the id is searched again on
        // the next call.
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }
}
