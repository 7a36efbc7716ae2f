/*
 * Fetches the payment settings for the signed-in account from the payment API and saves them to a
 * per-account JSON file when a provisioning sync arrives. applyResult parses the session, calls
 * fetchPaymentConfig and then saveConfig, and records the save outcome in configSaved so it can be
 * polled later; getPaymentConfig reads the saved file back. Full and incremental syncs take the
 * same steps.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PaymentModuleManager extends ProvisioningUpdater {

	/* Exposed Data Model */
	// Action reported in the sync result bundle
	public static final String UPDATE_ACTION = "CONFIG_UPDATE_ACTION";
	// no EXTRA_PROVISION_JSON need work on full config change event

	private static final String CONFIG_FILE_NAME = "paymentConfig.json";
	/**
	 * Holds the outcome of the latest sync that reached the save step; it stays true until
	 * resetConfigSaved clears it.
	 */
	private boolean configSaved = false;

	public PaymentModuleManager(Context context) { super(context); }

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Bundle applyResult(Bundle extras) {
		if (extras == null) {
			DebugLog.logError("PaymentModuleManager", "Sync Error: extras null.");
			return buildResultBundle(UPDATE_ACTION);
		}
		Bundle resultBundle;
		// Only the session info extra is needed; no provisioning JSON is read.
		String strSessionInfo = extras.getString("EXTRA_SESSION_INFO");
		ConnectionProfile connectionProfile = StoreHolder.getStore().fromJson(strSessionInfo, ConnectionProfile.class);
		if (connectionProfile == null) {
			DebugLog.logError("PaymentModuleManager", "Sync Error: SessionInfo null.");
			return buildResultBundle(UPDATE_ACTION);
		}
		boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
		PaymentSettings paymentSettingsConfig = null;

		if (isFullSync) {
			// Both branches request with fullConfig=false, so the request does not depend on
			// isFullSync. A failed fetch returns null instead of the error bundle, so callers must
			// handle a null result.
			paymentSettingsConfig = fetchPaymentConfig(connectionProfile, false);
			if (paymentSettingsConfig == null) {
				DebugLog.logError("PaymentModuleManager", "Sync Error: PaymentModuleConfig null.");
				return null;
			}
			configSaved = saveConfig(connectionProfile, paymentSettingsConfig);
			if (configSaved) {
				DebugLog.logInfo("PaymentModuleManager", "Sync Success: Full Sync");
				resultBundle = new Bundle();
				resultBundle.putString("REALTIME_PROVISIONING_INTENT_ACTION", UPDATE_ACTION);
				resultBundle.putBoolean("UPDATE_SUCCESS", true);
			}else{
				DebugLog.logWarning("PaymentModuleManager", "Sync Finish: Save PaymentModuleConfig errors");
				return buildResultBundle(UPDATE_ACTION);
			}
		}else{
			paymentSettingsConfig = fetchPaymentConfig(connectionProfile, false);
			if (paymentSettingsConfig == null) {
				DebugLog.logError("PaymentModuleManager", "Sync Error: TBConfiguration null.");
				return null;
			}
			configSaved = saveConfig(connectionProfile, paymentSettingsConfig);
			if (configSaved) {
				DebugLog.logInfo("PaymentModuleManager", "Sync Success: Full Sync");
				resultBundle = new Bundle();
				resultBundle.putString("REALTIME_PROVISIONING_INTENT_ACTION", UPDATE_ACTION);
				resultBundle.putBoolean("UPDATE_SUCCESS", true);
			}else{
				DebugLog.logError("PaymentModuleManager", "Sync Finish: Save PaymentModuleConfig errors");
				return buildResultBundle(UPDATE_ACTION);
			}
		}
		return resultBundle;
	}

	/**
	 * Sends appKey, clientType, token and fullConfig to the payment settings endpoint and parses
	 * the data with parseWalletInfo. Returns null when the response is null, is not successful or
	 * has no data.
	 */
	private PaymentSettings fetchPaymentConfig (ConnectionProfile connectionProfile, boolean isfullSync) {
		Map<String, String> params = new HashMap<>();
		params.put("appKey", connectionProfile.getAppKey());
		params.put("clientType", "1");
		params.put("token", connectionProfile.getTokenValue());
		params.put("fullConfig", Boolean.toString(isfullSync));
		BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/transaction/payment/setting"), params);
		PaymentSettings paymentConfig = null;
		if (response != null && response.isSuccess() && response.getData() != null) {
			paymentConfig = ApiResponseParser.parseWalletInfo(response.getData());
		} else {
			DebugLog.logError("PaymentModuleManager", "Sync Error: response null/data null/not success.");
			return null;
		}
		return paymentConfig;
	}

	/**
	 * A null settings object counts as a failed save; write errors are logged and returned as
	 * false.
	 */
	private boolean saveConfig (ConnectionProfile connectionProfile, PaymentSettings paymentSettingsConfig) {
		boolean isSuccess = true;
		if (paymentSettingsConfig != null) {
			isSuccess = writeAccountFile(context, connectionProfile.getTbId(), paymentSettingsConfig, CONFIG_FILE_NAME);
			if (!isSuccess) {
				DebugLog.logError("PaymentModuleManager", "Sync Error: Write PaymentModuleConfig error.");
			}
		} else{
			DebugLog.logError("PaymentModuleManager", "Sync Error: PaymentModuleConfig null when write.");
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Reads the file last written by saveConfig for this account.
	 */
	public PaymentSettings getPaymentConfig(int tbId) {
		return (PaymentSettings) readAccountFile(context, tbId, CONFIG_FILE_NAME, PaymentSettings.class);
	}

	public boolean isConfigSaved() {
		return configSaved;
	}

	public void resetConfigSaved() {
		configSaved = false;
	}
}
