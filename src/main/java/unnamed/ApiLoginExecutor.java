/*
 * Completes a login request with fixed client flags and details of the device and app, posts its
 * parameters to the server URL given at construction, and turns the response into a LoginResult.
 * Success and failure results both keep the response data, and an error object in the response,
 * when there is one, becomes the result's account. No response gives a null result, which
 * LoginRetrier counts as a failed try.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class ApiLoginExecutor implements LoginExecutor {
	private Context context;
	private String serverUrl;

	public ApiLoginExecutor(Context context, String serverUrl) {
		this.context = context;
		this.serverUrl = serverUrl;
	}
	
	@Override
	public LoginResult execute(LoginRequest request) {
		// 客户端平台标识
		request.putParam("clientType", "1");
		// 登陆类型标识
		request.putParam("loginType", "2");
		request.putParam("getPort", "YES");
		// 客户端唯一标识
		request.putParam("oldUdId", DeviceUtil.getDeviceId(this.context, null));
		request.putParam("udId", DeviceUtil.getDeviceUuid(this.context));
		
		// 客户端版本
		request.putParam("version", DeviceUtil.getVersionName(this.context));
		// 客户端版本
		request.putParam("appVersion", DeviceUtil.getVersionName(this.context));
		// 客户端语言
		request.putParam("lang", DeviceUtil.getLocale());

		// 客户端设备描述
		request.putParam("device", DeviceUtil.getDeviceModel());
		request.putParam("deviceName", DeviceUtil.getDeviceModel());
		// 客户端操作系统描述
		request.putParam("system", DeviceUtil.getOsVersion());
		
		// The request's own map is sent, so the keys set above stay in it and a repeated call
		// overwrites them with fresh values.
		BaseAPIResponse httpResponse = ApiHelper.post(this.serverUrl, request.getParams());
		if(httpResponse != null && httpResponse.isSuccess()) {
			// Login Success
			return new LoginResult(true, httpResponse.getData(), httpResponse.getError() == null ? null : new LoggedInAccount(httpResponse.getError()));
		}
		else if(httpResponse != null) {

			return new LoginResult(false, httpResponse.getData(), httpResponse.getError() == null ? null : new LoggedInAccount(httpResponse.getError()));
		}
		else { // httpResponse == null
			return null;
		}
	}
	
	private String extractAuthToken(LoginResult loginResult) {
		// 尝试获取登陆后自动获取到的部分token
		if (loginResult != null && loginResult.getData() != null) {
			// Reads authToken from a data object nested inside the response data.
			JSONObject dataObject = loginResult.getData().optJSONObject("data");
			if (dataObject != null) {
				return dataObject.optString("authToken");
			}
		}

		return null;
	}
}
