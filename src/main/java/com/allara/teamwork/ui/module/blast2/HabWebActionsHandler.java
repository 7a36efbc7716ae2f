/*
 * Bridges calls from a web page into native Android actions. Each public method takes the page's
 * JSON options and validates them. It then posts the work to the supplied Handler, so views,
 * activities and the WebView are touched on that handler's thread. Scanner, image picker,
 * attachment viewer and nested web view are launched with request codes, and their outcomes are
 * finished later in handleActivityResult. Results reach the page through the bridge's
 * invokeCallback or dispatchCallback, using the "callback" name from the options. The host may be
 * a fragment or an activity, and private helpers resolve context, activity and application from
 * it, falling back to the handler's own getActivity().
 */
package com.allara.teamwork.ui.module.blast2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.module.payment.PaymentDetailActivity;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BarcodeScanResult;
import unnamed.BitmapUtils;
import unnamed.DebugLog;
import unnamed.FileUtil;
import unnamed.BaseAPIResponse;
import unnamed.ApiHelper;
import unnamed.ConnectionProfile;
import unnamed.User;
import unnamed.SessionStore;
import unnamed.UrlBuilder;
import unnamed.BaseWebAppHandler;
import unnamed.WebBridge;
import unnamed.FingerprintAuthManager;
import unnamed.PasswordAuthenticationDialogFragment;
import unnamed.IntentHelper;
import unnamed.ViewUtils;
import unnamed.DocumentHelper;
import unnamed.AttachmentActions;
import unnamed.StorageUtils;
import unnamed.ActivityExtensionKt;
import androidx.core.view.ViewCompat;

/**
 * Public methods are entry points the page calls. All except closeWebView and the no-argument
 * scanner expect a non-null host and options, and return silently otherwise.
 */
public class HabWebActionsHandler extends BaseWebAppHandler {
	private static final String LOG_TAG = "HABWebActionsHandler";

	/**
	 * Request codes tell handleActivityResult which launched screen a result belongs to, so each
	 * value must stay distinct from the others.
	 */
	private static final int REQUEST_SCAN_QRCODE = 3001;
	private static final int REQUEST_IMAGE_PICK = 4001;
	private static final int REQUEST_OPEN_ATTACHMENT = 5001;
	private static final int REQUEST_OPEN_INTERNAL_WEBVIEW = 6001;

	/**
	 * Extra keys for passing an action name and a JSON payload back from a nested web view screen
	 * to its opener. backToRoot writes them and the REQUEST_OPEN_INTERNAL_WEBVIEW branch reads
	 * them.
	 */
	private static final String RESULT_OPEN_INTERNAL_WEBVIEW_ACTION = "RESULT_OPEN_INTERNAL_WEBVIEW_ACTION";
	private static final String RESULT_OPEN_INTERNAL_WEBVIEW_DATA = "RESULT_OPEN_INTERNAL_WEBVIEW_DATA";

	/**
	 * Keys of the Bundle that pickImage hands to the album picker and sendImagePickResponse reads
	 * back, so both sides must use the same strings.
	 */
	private final String EXTRA_APP_CALLBACK_NAME = "EXTRA_APP_CALLBACK_NAME";
	private final String EXTRA_OPTIONS = "EXTRA_OPTIONS";
	private final String EXTRA_MAX_FILE_SIZE = "EXTRA_MAX_FILE_SIZE";

	/**
	 * Every page action is posted here, so UI work runs on this handler's thread rather than on
	 * the thread the bridge call arrived on.
	 */
	protected Handler handler;
	/**
	 * Fragment or activity owning the web view. Helpers check its type to find context, activity
	 * and application, and a null host makes isMethodInvalid reject every call.
	 */
	protected Object host;
	// Domain the page asked the scanner to verify; the scanner already refused other hosts.
	private String scanVerifyDomain;

	public HabWebActionsHandler(Object host, Handler handler, WebBridge webAppBridge) {
		super(webAppBridge);
		this.host = host;
		this.handler = handler;
	}

	/**
	 * Returns true when the host or options are null, and the caller then returns without acting
	 * or calling back. Otherwise it logs the call with the options pretty-printed at an indent of
	 * 3 and returns false. A JSONException can only come from formatting the log, so it is
	 * swallowed and the call still proceeds.
	 */
	private boolean isMethodInvalid(String methodName, JSONObject options) {
		if (this.host == null || options == null)
			return true;

		try {
			String formatted = "HAB Call: " + methodName + "(JSONObject options)" + "\n" + options.toString(3);
			DebugLog.logInfo(HabWebActionsHandler.LOG_TAG, formatted);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void viewProfile(final JSONObject options) {
		if (isMethodInvalid("viewProfile", options))
			return;

		// The try only covers posting the Runnable. An exception thrown later inside run() happens
		// on the handler's thread and is not caught here, and the same holds for the other actions
		// built this way.
		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					TeamworkApplication teamworkApp = getTeamworkApplication(host);

					ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getActivity().getApplicationContext());

					// Both the application and a current session are required; without either, the
					// page gets no callback.
					if (teamworkApp == null || sessionInfo == null) {
						return;
					}

					// optInt yields 0 when tbId is absent. The match with "group" is
					// case-sensitive, unlike goToChat, which ignores case.
					int tbId = options.optInt("tbId");
					String category = options.optString("category");
					boolean isGroup = !TextUtils.isEmpty(category) && category.equals("group");

					IntentHelper.openGroupOrContact(getAppCompatActivity(host), teamworkApp, tbId, isGroup, false);

					String callbackName = options.optString("callback");

					// The callback fires with code 0 and an empty result as soon as the open
					// request is made, not when the profile screen closes.
					getWebAppBridge().invokeCallback(callbackName, options, 0, new JSONObject(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openWebView(final JSONObject options) {
		if (isMethodInvalid("openWebView", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					String url = options.optString("value");
					String type = options.optString("type");
					boolean isRedirect = options.optBoolean("isRedirect");
					boolean hideNativeAppBar = options.optBoolean("hideNativeAppBar");

					// A missing or empty type defaults to the external browser. Any other unknown
					// type matches no case and does nothing.
					if (TextUtils.isEmpty(type)) {
						type = "external";
					}

					switch (type) {
						case "external":
							// Open by external web browser with scheme
							IntentHelper.openUrlWithScheme(getActivity(), url);
							break;
						case "internal":
							// Without a session nothing opens for the internal type, and no error
							// is logged.
							ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getActivity().getApplicationContext());

							// Open by internal webView
							if (sessionInfo != null) {
								// Redirect mode reuses the current WebView. The URL arrives
								// percent-encoded, e.g. "%2Fpath%3Fa%3D1" decodes to "/path?a=1",
								// and is loaded with session headers. A malformed escape makes
								// decode throw, decodedUrl stays null and the load is skipped.
								if (isRedirect) {
									String decodedUrl = null;
									try {
										decodedUrl = URLDecoder.decode(url, "utf-8");
									} catch (UnsupportedEncodingException | IllegalArgumentException e) {
										e.printStackTrace();
									}

									if (!TextUtils.isEmpty(decodedUrl)) {
										getWebAppBridge().getWebView().loadUrl(decodedUrl, UrlBuilder.buildHeaderParams(sessionInfo));
									}
								} else {
									// Otherwise a new web view screen opens with app params and
									// session headers. Its result comes back under
									// REQUEST_OPEN_INTERNAL_WEBVIEW, where a backToRoot action is
									// relayed.
									String title = null;
									HashMap<String, String> params = UrlBuilder.buildWebParams(getContext(host));
									HashMap<String, String> cookies = UrlBuilder.buildHeaderParams(sessionInfo);
									IntentHelper.openWebViewWithSession(host, sessionInfo, url, title, params, cookies, hideNativeAppBar, REQUEST_OPEN_INTERNAL_WEBVIEW);
								}
							}
							break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skips isMethodInvalid, so it works with null options or host, and the options are never
	 * read. It finishes the activity returned by getActivity().
	 */
	public void closeWebView(JSONObject options) {
		String msg = "HAB call: closeWebView()";
		DebugLog.logInfo(HabWebActionsHandler.LOG_TAG, msg);

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				getActivity().finish();
			}
		});
	}

	/**
	 * Ends the current web view screen with RESULT_OK and the page's params as a JSON string in
	 * the result extras. The opener's handleActivityResult either relays this further or, at the
	 * root, turns it into a page callback.
	 */
	public void backToRoot(final JSONObject options) {
		if (isMethodInvalid("backToRoot", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					JSONObject params = options.optJSONObject("params");

					// Missing params stops before setResult, so the screen stays open.
					if (params == null) {
						String errorMessage = "HAB call: backToRoot() -> params is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					Intent intent = new Intent();
					intent.putExtra(HabWebActionsHandler.RESULT_OPEN_INTERNAL_WEBVIEW_ACTION, "backToRoot");
					intent.putExtra(HabWebActionsHandler.RESULT_OPEN_INTERNAL_WEBVIEW_DATA, params.toString());

					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain scan with no domain. Clearing scanVerifyDomain makes the result handler require the
	 * scanned URL's host to match the current page's host.
	 */
	public void openQRcodeScanner() {
		DebugLog.logInfo(HabWebActionsHandler.LOG_TAG, "HAB Call: openQRcodeScanner()");

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				scanVerifyDomain = null;
				IntentHelper.openBarcodeCapture(host, null, REQUEST_SCAN_QRCODE);
			}
		});
	}

	public void openQRcodeScanner(final JSONObject options) {
		if (isMethodInvalid("openQRcodeScanner", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// optString returns "" when verifyDomain is absent, which the result handler
					// treats like no domain, so the host match still applies. A non-empty value
					// turns that match off in handleActivityResult.
					String verifyDomain = options.optString("verifyDomain");
					scanVerifyDomain = verifyDomain;
					IntentHelper.openBarcodeCapture(host, verifyDomain, REQUEST_SCAN_QRCODE);

					String callbackName = options.optString("callback");

					// The callback only acknowledges that the scanner was opened. The scan itself
					// is handled in handleActivityResult and never reported through this callback.
					getWebAppBridge().invokeCallback(callbackName, options, 0, new JSONObject(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void redirectTo(final JSONObject options) {
		if (isMethodInvalid("redirectTo", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getActivity().getApplicationContext());

					if (sessionInfo == null) {
						String errorMessage = "HAB Call: redirectTo() -> sessionInfo is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					// The URL is loaded in the current WebView exactly as given, with session
					// headers; a missing url gives "" from optString.
					String url = options.optString("url");

					getWebAppBridge().getWebView().loadUrl(url, UrlBuilder.buildHeaderParams(sessionInfo));

					String callbackName = options.optString("callback");

					getWebAppBridge().invokeCallback(callbackName, options, 0, new JSONObject(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPaymentFormStatus(final JSONObject options) {
		if (isMethodInvalid("sendPaymentFormStatus", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Expects params with isEditMode, redirectToPayment and a transaction object.
					// Without a transaction nothing on screen changes, and this action sends no
					// callback in any case.
					JSONObject params = options.optJSONObject("params");

					if (params == null) {
						String errorMessage = "HAB Call: sendPaymentFormStatus() -> params is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					boolean isEditMode = params.optBoolean("isEditMode");
					boolean redirectToPayment = params.optBoolean("redirectToPayment");

					JSONObject transaction = params.optJSONObject("transaction");
					if (transaction != null) {
						boolean paid = transaction.optBoolean("paid");
						boolean payable = transaction.optBoolean("payable");
						String transactionSource = transaction.optString("transactionSource");

						String msg = "HAB Call: sendPaymentFormStatus() -> paid: " + paid + ", payable: " + payable + ", transactionSource: " + transactionSource;
						DebugLog.logInfo(HabWebActionsHandler.LOG_TAG, msg);

						if (redirectToPayment && TextUtils.isEmpty(transactionSource)) {
							// TODO: 指向付款後，還沒輸入資料，可以return Error Code
						}

						// bottom_buttons_wrapper is looked up in the bridge's container view. When
						// it is absent, neither adding nor removing happens.
						ViewGroup groups = (ViewGroup) getWebAppBridge().getContainerView().findViewById(R.id.bottom_buttons_wrapper);
						// Outside edit mode the pay-now button is added only for a transaction
						// that is payable and unpaid (paid=false, payable=true). With paid=true
						// nothing is added or removed.
						if (!isEditMode) {
							if (!paid && payable && groups != null) {
								// 15 dp converted to pixels, used as padding on all four sides of
								// the button.
								final int padding = (int) ViewUtils.dpToPixels(getContext(host), 15);
								final FrameLayout layout = new FrameLayout(getContext(host));
								final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

								final FrameLayout btnWrapper = new FrameLayout(getContext(host));
								final TextView btn = new TextView(getContext(host));

								// The tag is how edit mode later finds this view to remove it, so
								// both places must use "payNowButton".
								layout.setTag("payNowButton");
								param.gravity = Gravity.BOTTOM;
								layout.setLayoutParams(param);

								ViewUtils.setBackgroundCompat(btnWrapper, ContextCompat.getDrawable(getContext(host), R.color.blue));

								btn.setGravity(Gravity.CENTER);
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getContext(host), PaymentDetailActivity.class);
										// transactionSource is captured from the transaction and
										// passed to PaymentDetailActivity on tap. It may be "" if
										// the transaction had none.
										intent.putExtra(PaymentDetailActivity.EXTRA_PAYMENT_TRANSACTION_SOURCE, transactionSource);
										startActivity(host, intent);
									}
								});

								Drawable control = ViewUtils.getThemeSelectorDrawable(getContext(host));
								ViewCompat.setBackground(btn, control);
								btn.setText(getContext(host).getString(R.string.button_pay_now).toUpperCase());
								btn.setPadding(padding, padding, padding, padding);
								btn.setTextColor(ContextCompat.getColor(getContext(host), R.color.white));
								btn.setTextSize(18);
								btn.setTypeface(Typeface.DEFAULT_BOLD);

								btnWrapper.addView(btn);
								layout.addView(btnWrapper);
								groups.addView(layout);

								// Added invisible so it does not show before the slide-in
								// animation; onAnimationStart makes it visible.
								layout.setVisibility(View.INVISIBLE);

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Runs 300 ms later. If the host has lost its context
										// meanwhile, the animation is skipped and the button stays
										// invisible.
										if (getContext(host) == null) {
											return;
										}

										Animation animation = AnimationUtils.loadAnimation(getContext(host), R.anim.layout_pay_now_top_to_bottom);
										// setFillAfter keeps the view at the animation's end
										// position after it finishes.
										animation.setFillAfter(true);
										animation.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
												layout.setVisibility(View.VISIBLE);
											}

											@Override
											public void onAnimationEnd(Animation animation) {
											}

											@Override
											public void onAnimationRepeat(Animation animation) {
											}
										});

										layout.startAnimation(animation);
									}
								}, 300);
							}
						} else {
							// isEditMode
							if (groups != null) {
								// Edit mode removes the tagged button if one was added earlier.
								View buttonWrapper = groups.findViewWithTag("payNowButton");
								if (buttonWrapper != null) {
									groups.removeView(buttonWrapper);
								}
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pickImage(final JSONObject options) {
		if (isMethodInvalid("pickImage", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					JSONObject params = options.optJSONObject("params");

					if (params == null) {
						String errorMessage = "HAB Call: pickImage() -> params is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					// Defaults are 2048000 bytes as the per-image compression target and at most
					// 10 images. Both can be overridden in params.
					int maxFileSize = params.optInt("maxFileSize", 2048000); // 2000kb
					int maxImageCount = params.optInt("maxImageCount", 10);
					boolean back2HABWebViewActivity = false;

					// This bundle travels through the picker and is expected back in the result
					// under "EXTRA_BUNDLE". sendImagePickResponse needs all three entries from it.
					Bundle bundle = new Bundle();
					bundle.putInt(EXTRA_MAX_FILE_SIZE, maxFileSize);
					bundle.putString(EXTRA_OPTIONS, options.toString());
					bundle.putString(EXTRA_APP_CALLBACK_NAME, "pickImage");

					String toolbarTitle = getContext(host).getString(R.string.multi_image_selection_title);

					IntentHelper.openAlbumPickerWithOptions(host, toolbarTitle, back2HABWebViewActivity, maxImageCount, bundle, REQUEST_IMAGE_PICK);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openAttachment(final JSONObject options) {
		if (isMethodInvalid("openAttachment", options)) {
			return;
		}

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// Unlike the other actions, the try is inside run(), so failures while starting
				// the download or sending the callback are caught on the handler's thread.
				try {
					String attachmentUrl = options.optString("url");
					// When the viewer returns, handleActivityResult deletes the app's storage
					// folder. The callback below fires right after the request, with code 0 and an
					// empty result.
					AttachmentActions.downloadAndOpen(host, attachmentUrl, REQUEST_OPEN_ATTACHMENT);

					String callbackName = options.optString("callback");

					getWebAppBridge().invokeCallback(callbackName, options, 0, new JSONObject(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void toggleDrawer(final JSONObject options) {
		if (isMethodInvalid("toggleDrawer", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					JSONObject params = options.optJSONObject("params");
					// Missing params or a missing showDrawer closes the drawer; only showDrawer
					// true opens it.
					boolean showDrawer = false;
					if (params != null) {
						showDrawer = params.optBoolean("showDrawer");
					}

					// Does nothing when the activity has no drawer_layout or that layout has no
					// drawer_container.
					DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
					if (drawerLayout != null) {
						View drawer = drawerLayout.findViewById(R.id.drawer_container);
						if (drawer != null) {
							if (showDrawer) {
								drawerLayout.openDrawer(drawer);
							} else {
								drawerLayout.closeDrawer(drawer);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void triggerSnsShare(final JSONObject options) {
		if (isMethodInvalid("triggerSnsShare", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					JSONObject params = options.optJSONObject("params");

					if (params == null) {
						String errorMessage = "HAB Call: triggerSnsShare() -> params is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					String url = params.optString("url");
					String title = params.optString("title");
					String thumbnail = params.optString("thumbnail");
					String description = params.optString("description");

					// Shares plain text, with the url as the body and the title as the subject.
					// The system chooser uses the talkbox_title_share string as its heading.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TEXT, url);

					startActivity(getActivity(), Intent.createChooser(intent, getContext(host).getString(R.string.talkbox_title_share)));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goToChat(final JSONObject options) {
		if (isMethodInvalid("goToChat", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					JSONObject params = options.optJSONObject("params");

					if (params == null) {
						String errorMessage = "HAB Call: goToChat() -> params is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					String category = params.optString("category");
					// The -1 default marks a missing tbId. A missing or empty category also stops
					// the call, with only a log entry and no callback.
					int tbId = params.optInt("tbId", -1);

					// assert category and tbId
					if (tbId == -1 || TextUtils.isEmpty(category)) {
						String errorMessage = "HAB Call: goToChat() -> invalid tbId(" + tbId + ") or category(" + category + ")";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					// Category "group" in any letter case opens a group chat; anything else opens
					// a contact chat.
					IntentHelper.openChat(getAppCompatActivity(host), getTeamworkApplication(host), tbId, category.equalsIgnoreCase("group"), null, true);

					String callbackName = options.optString("callback");
					getWebAppBridge().invokeCallback(callbackName, options, 0, new JSONObject(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestAuthentication(final JSONObject options) {
		if (isMethodInvalid("requestAuthentication", options)) {
			return;
		}

		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					final AppCompatActivity activity = getAppCompatActivity(host);

					if (activity == null) {
						String errorMessage = "HAB Call: requestAuthentication() -> appCompatActivity is NULL.";
						DebugLog.logError(HabWebActionsHandler.LOG_TAG, errorMessage);
						return;
					}

					// Fingerprint is tried first when available. Choosing a password there, or
					// having no fingerprint at all, leads to the password dialog. Each path ends
					// in one response with authenticated true or false under the app callback name
					// "requestAuthentication".
					FingerprintAuthManager authManager = new FingerprintAuthManager(activity);

					if (authManager.isFingerprintAvailable()) {
						FingerprintAuthManager.OnFingerprintAuthListener listener = new FingerprintAuthManager.OnFingerprintAuthListener() {
							@Override
							public void onAuthenticationSucceeded() {
								sendRequestAuthenticationResponse(options, true, "requestAuthentication");
							}

							@Override
							public void onUsePassword() {
								showRequestPasswordDialog(activity, options, "requestAuthentication");
							}

							@Override
							public void onAuthenticationFailed() {
								sendRequestAuthenticationResponse(options, false, "requestAuthentication");
							}
						};

						authManager.authenticate(activity.getSupportFragmentManager(), listener);
					} else {
						showRequestPasswordDialog(activity, options, "requestAuthentication");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives results from the screens launched above. requestCode picks the branch, and unknown
	 * codes are ignored.
	 */
	@SuppressLint("StaticFieldLeak")
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SCAN_QRCODE:
				// Only a result code of 0 with data is processed, and the scan is read from the
				// "Barcode" extra.
				if (resultCode == 0 && data != null) {
					BarcodeScanResult barcode = data.getParcelableExtra("Barcode");

					if (barcode != null) {
						final String content = barcode.rawValue;

						// Host comparison ignores case. With no verify domain, a page host
						// "a.example" accepts scanned content whose host is "A.example" but
						// rejects "b.example", and a null page host always rejects. A rejected
						// scan shows a toast and makes no request.
						String pageUrl = getWebAppBridge().getWebView().getUrl();
						String pageHost = pageUrl != null ? Uri.parse(pageUrl).getHost() : null;
						String contentHost = content != null ? Uri.parse(content).getHost() : null;
						if (TextUtils.isEmpty(scanVerifyDomain) && (pageHost == null || !pageHost.equalsIgnoreCase(contentHost))) {
							Toast.makeText(getContext(host), R.string.invalid_qr_code_check_in, Toast.LENGTH_SHORT).show();
							break;
						}

						// The scanned content is used as the URL of a POST carrying the session's
						// appKey and appToken. The request runs in doInBackground off the UI
						// thread, with a progress dialog shown before it.
						new AsyncTask<Void, Void, BaseAPIResponse>() {
							protected void onPreExecute() {
								// display loading
								AppCompatActivity activity = getAppCompatActivity(host);
								if (activity != null) {
									ActivityExtensionKt.showProgressDialog(activity);
								}
							}

							@Override
							protected BaseAPIResponse doInBackground(Void... params) {
								BaseAPIResponse response = null;

								try {
									Activity activity = getActivity();
									// A missing session throws here. The catch leaves the response
									// null, so the user sees the invalid-code toast.
									ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(activity.getApplicationContext());

									Map<String, String> requestParams = new HashMap<>();
									requestParams.put("appKey", sessionInfo.getAppKey());
									requestParams.put("appToken", sessionInfo.getTokenValue());

									response = ApiHelper.post(content, requestParams);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return response;
							}

							@Override
							protected void onPostExecute(BaseAPIResponse response) {
								try {
									// dismiss loading
									AppCompatActivity activity = getAppCompatActivity(host);
									if (activity != null) {
										ActivityExtensionKt.hideProgressDialog(activity);
									}

									// Success shows a confirmation dialog and reloads the web
									// view. A HABWebViewFragment host refreshes itself; otherwise
									// the host is cast to HABWebViewActivity and its embedded
									// fragment is refreshed.
									if (response != null && response.isSuccess()) {
										if (host instanceof HABWebViewFragment) {
											HABWebViewFragment fragment = (HABWebViewFragment) host;
											String message = fragment.getString(R.string.qr_code_check_in_done);

											new AlertDialog.Builder(getContext(host))
													.setMessage(message)
													.setPositiveButton(R.string.button_ok, null)
													.show();

											fragment.refresh();
										} else {
											HABWebViewActivity webViewActivity = (HABWebViewActivity) host;
											String message = webViewActivity.getString(R.string.qr_code_check_in_done);

											new AlertDialog.Builder(webViewActivity)
													.setMessage(message)
													.setPositiveButton(R.string.button_ok, null)
													.show();

											webViewActivity.getHabWebViewFragment().refresh();
										}
									} else {
										Toast.makeText(getContext(host), R.string.invalid_qr_code_check_in, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.execute();
					} else {
						// Reached when the result carries no Barcode extra.
						Toast.makeText(getContext(host), R.string.invalid_qr_code_check_in, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case REQUEST_IMAGE_PICK:
				if (resultCode == Activity.RESULT_OK) {
					// sendImagePickResponse requires both extras; if either is null it only logs a
					// warning and the page gets no callback.
					final Bundle bundle = data.getBundleExtra("EXTRA_BUNDLE");
					final ArrayList<ImagePickerItem> items = data.getParcelableArrayListExtra("EXTRA_IMAGE_PICKER_ITEMS");

					sendImagePickResponse(items, bundle);
				}
				break;
			case REQUEST_OPEN_ATTACHMENT:
				// Runs on any result code once the attachment screen returns. The whole storage
				// folder from StorageUtils is deleted recursively, taking the downloaded file and
				// everything else stored there.
				String appHome = StorageUtils.getTeamworkDir(getContext(host).getApplicationContext());
				final File appHomeFolder = new File(appHome);

				FileUtil.deleteRecursively(appHomeFolder);
				break;
			case REQUEST_OPEN_INTERNAL_WEBVIEW:
				// Only RESULT_OK with data continues; a cancelled child or missing data ends here.
				if (resultCode == Activity.RESULT_OK) {
					if (data == null) {
						break;
					}
				} else {
					break;
				}

				// start: in root activity
				try {
					ActivityManager manager = (ActivityManager) getContext(host).getSystemService(Context.ACTIVITY_SERVICE);
					// A null ActivityManager returns from the whole method, not just this case.
					if (manager == null)
						return;

					List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(5);

					// This screen counts as root when the first running task holds exactly one
					// activity of this activity's class. Elsewhere a backToRoot result is passed
					// up by finishing with the same data, so nested web views unwind one level per
					// result until the root; other actions stop here.
					boolean isInRootActivity = (taskInfo.get(0) != null && taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(getActivity().getClass().getName()));

					if (!isInRootActivity) {
						String action = data.getStringExtra(RESULT_OPEN_INTERNAL_WEBVIEW_ACTION);

						if ("backToRoot".equals(action)) {
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
						}

						break;
					}

					DebugLog.logInfo(LOG_TAG, "WebView return to root activity");

					// At the root, the relayed JSON is the params object given to backToRoot, with
					// "name" as the page callback and "meta" as its options. For example
					// {"name":"onBack","meta":{}} calls onBack with code 0 and an empty reply. An
					// empty name skips the call, and unparseable JSON is caught.
					String json = data.getStringExtra(RESULT_OPEN_INTERNAL_WEBVIEW_DATA);
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObject = new JSONObject(json);

						String callbackName = jsonObject.optString("name");
						JSONObject options = jsonObject.optJSONObject("meta");

						if (!TextUtils.isEmpty(callbackName)) {
							JSONObject reply = new JSONObject();
							getWebAppBridge().invokeCallback(callbackName, options, 0, reply, "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// end: in root activity

				break;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void sendImagePickResponse(final ArrayList<ImagePickerItem> items, Bundle bundle) {
		if (items == null || bundle == null) {
			DebugLog.logWarning(LOG_TAG, "Pick Image Error");
			return;
		}

		// Bundle.getInt returns 0 when the size key is missing.
		final int maxFileSize = bundle.getInt(EXTRA_MAX_FILE_SIZE);
		final JSONObject options;
		try {
			options = new JSONObject(bundle.getString(EXTRA_OPTIONS));
		} catch (JSONException e) {
			e.printStackTrace();
			DebugLog.logWarning(LOG_TAG, "Pick Image Error");
			return;
		}

		final Bundle finalBundle = bundle;
		// Filled in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
		// the list is complete when read.
		final List<Integer> failedIndexes = new ArrayList<>();
		new AsyncTask<Void, String, JSONObject>() {
			@Override
			protected void onPreExecute() {
				// display loading
				final AppCompatActivity activity = getAppCompatActivity(host);
				if (activity != null) {
					// Progress text starts at "0/N". publishProgress later changes it, e.g. to
					// "3/5" just before the third of five images is compressed.
					final String message = getContext(host).getString(R.string.multi_image_selection_compressing, "0" + "/" + items.size());
					ActivityExtensionKt.showProgressDialog(activity, message);
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				// update loading progress
				final AppCompatActivity activity = getAppCompatActivity(host);
				if (activity != null) {
					final String message = activity.getString(R.string.multi_image_selection_compressing, values[0] + "/" + items.size());
					ActivityExtensionKt.updateProgressDialog(activity, message);
				}
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONArray data = new JSONArray();

				for (int i = 0; i < items.size(); i++) {
					String imageFilePath = items.get(i).getPath();

					try {
						publishProgress(Integer.toString(i + 1));

						// An empty path or missing file skips the image without counting it as
						// failed, so it appears neither in data nor in the warning count.
						if (TextUtils.isEmpty(imageFilePath)) {
							DebugLog.logWarning(HabWebActionsHandler.LOG_TAG, "Compress Image Fail: File not exist");
							continue;
						}

						File imageFile = new File(imageFilePath);

						if (!imageFile.exists()) {
							DebugLog.logWarning(LOG_TAG, "Compress Image Fail: File not exist");
							continue;
						}

						// Fixed limits: full images fit within 1600x1600 at quality 80 and
						// thumbnails within 1024x1024 at quality 50, alongside the maxFileSize
						// target from the bundle.
						final int imageMaxWidth = 1600;
						final int imageMaxHeight = 1600;
						final int imageQuality = 80;
						final int thumbnailMaxWidth = 1024;
						final int thumbnailMaxHeight = 1024;
						final int thumbnailQuality = 50;

						Pair<Integer, Integer> size = BitmapUtils.getImageSize(imageFilePath);
						int originalWidth = size.first;
						int originalHeight = size.second;
						String originalFileExtension = DocumentHelper.resolveExtension(null, imageFilePath);

						DebugLog.logInfo(LOG_TAG, "extension: " + originalFileExtension);

						ByteArrayOutputStream baos;
						String fileExtension;
						// PNG input stays PNG and keeps its extension. Any other extension is
						// compressed as JPEG and labelled "jpeg", and that path also passes the
						// image's original dimensions.
						if (originalFileExtension.equalsIgnoreCase("png")) {
							baos = BitmapUtils.compressToSize(imageFilePath, Bitmap.CompressFormat.PNG, maxFileSize, imageMaxWidth, imageMaxHeight, imageMaxWidth, imageMaxHeight, thumbnailMaxWidth, thumbnailMaxHeight, imageQuality, thumbnailQuality);
							fileExtension = originalFileExtension;
						} else {
							baos = BitmapUtils.compressToSize(imageFilePath, Bitmap.CompressFormat.JPEG, maxFileSize, originalWidth, originalHeight, imageMaxWidth, imageMaxHeight, thumbnailMaxWidth, thumbnailMaxHeight, imageQuality, thumbnailQuality);
							fileExtension = "jpeg";
						}

						// A null stream means compression returned nothing; only these images
						// count toward failedIndexes.
						if (baos != null) {
							// size is the compressed byte count before Base64, which makes the
							// string about a third longer. Names use the 1-based position, e.g.
							// the second pick becomes "image-2.jpeg", so numbers can skip when
							// earlier images were dropped.
							int size1 = baos.size();
							String encodedString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
							String prefix = "data:image/" + fileExtension + ";base64,";

							JSONObject fileObject = new JSONObject();
							try {
								fileObject.put("name", "image-" + (i + 1) + "." + fileExtension);
								fileObject.put("data", prefix + encodedString);
								fileObject.put("size", size1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							data.put(fileObject);
						} else {
							failedIndexes.add(i);
						}
					} catch (Exception e) {
						// Any other exception for one image is logged, and the loop moves on to
						// the next.
						e.printStackTrace();
					}
				}

				// The page receives {"data":[{"name","data","size"},...]}, possibly with an empty
				// array.
				JSONObject result = new JSONObject();
				try {
					result.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(final JSONObject result) {
				// dismiss loading
				final AppCompatActivity activity = getAppCompatActivity(host);
				if (activity != null) {
					ActivityExtensionKt.hideProgressDialog(activity);
				}

				// The callback is posted to the handler and uses the app callback name stored in
				// the bundle, "pickImage", after the progress dialog is hidden.
				handler.post(new Runnable() {
					@Override
					public void run() {
						String callbackName = options.optString("callback");
						String appCallbackName = finalBundle.getString(EXTRA_APP_CALLBACK_NAME);

						getWebAppBridge().dispatchCallback(callbackName, options, 0, result, appCallbackName);
					}
				});

				// Once the callback is queued, a dialog reports how many images could not be
				// compressed, using a plural string.
				if (failedIndexes.size() > 0) {
					final String warningMessage = getContext(host).getResources().getQuantityString(R.plurals.multi_image_selection_compress_error, failedIndexes.size(), failedIndexes.size());

					showErrorMessage(warningMessage);
				}
			}
		}.execute();
	}

	/**
	 * Success and failure in the dialog each send one authentication response under the given
	 * callback name.
	 */
	private void showRequestPasswordDialog(AppCompatActivity activity, JSONObject options, String callbackName) {
		final PasswordAuthenticationDialogFragment dialog = PasswordAuthenticationDialogFragment.Companion.newInstance();
		PasswordAuthenticationDialogFragment.OnPasswordAuthListener listener = new PasswordAuthenticationDialogFragment.OnPasswordAuthListener() {
			@Override
			public void onPasswordAuthSuccess() {
				sendRequestAuthenticationResponse(options, true, callbackName);
			}

			@Override
			public void onPasswordAuthFail() {
				sendRequestAuthenticationResponse(options, false, callbackName);
			}

			@Override
			public void onConfirmPassword(@NonNull String password) {
				// The entered password is verified with the current user's username and company
				// id. If the context, user or session is missing, nothing is requested and no
				// response is sent from here.
				Context context = getContext(host);
				if (context == null) {
					return;
				}

				String username;
				String comId;

				User profile = SessionStore.getCurrentUser(context.getApplicationContext());
				ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
				if (profile != null && sessionInfo != null) {
					username = profile.getUsername();
					comId = sessionInfo.getComId();

					dialog.requestPasswordVerification(username, password, comId);
				}
			}
		};

		dialog.setOnPasswordAuthListener(listener);
		dialog.show(activity.getSupportFragmentManager(), "PasswordAuthenticationDialogFragment");
	}

	/**
	 * Sends {"authenticated": true or false} to the "callback" from options through
	 * dispatchCallback. The catch only satisfies the checked exception of put.
	 */
	private void sendRequestAuthenticationResponse(JSONObject options, boolean authenticated, String callbackName) {
		String callback = options.optString("callback");
		JSONObject result = new JSONObject();

		try {
			result.put("authenticated", authenticated);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getWebAppBridge().dispatchCallback(callback, options, 0, result, callbackName);
	}

	private void showErrorMessage(String message) {
		new AlertDialog.Builder(getContext(host))
				.setMessage(message)
				.setPositiveButton(getContext(host).getString(R.string.button_ok), null)
				.show();
	}

	/**
	 * Resolves the activity in order: a fragment host's AppCompatActivity, then the host itself,
	 * then getActivity(). Returns null when none of these is an AppCompatActivity.
	 */
	private AppCompatActivity getAppCompatActivity(Object host) {
		if (host instanceof androidx.fragment.app.Fragment) {
			androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) host;
			if (fragment.getActivity() instanceof AppCompatActivity) {
				return (AppCompatActivity) fragment.getActivity();
			}
		}

		if (host instanceof AppCompatActivity) {
			return (AppCompatActivity) host;
		} else if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
			return (AppCompatActivity) getActivity();
		}

		return null;
	}

	/**
	 * Uses BaseFragment or BaseActivity hosts first; otherwise it casts the current activity's
	 * Application, which must then be a TeamworkApplication.
	 */
	protected TeamworkApplication getTeamworkApplication(Object target) {
		if (target instanceof BaseFragment) {
			return ((BaseFragment) target).getTeamworkApplication();
		} else if (target instanceof BaseActivity) {
			return ((BaseActivity) target).getTeamworkApp();
		} else if (getActivity() != null) {
			return (TeamworkApplication) getActivity().getApplication();
		}

		return null;
	}

	/**
	 * A BaseFragment host yields its own context, which can be null once detached. Callers such as
	 * the delayed pay-now animation and onConfirmPassword check for this.
	 */
	protected Context getContext(Object target) {
		if (target instanceof BaseFragment) {
			return ((BaseFragment) target).getContext();
		} else if (target instanceof AppCompatActivity) {
			return (AppCompatActivity) target;
		} else if (getActivity() != null) {
			return getActivity();
		}

		return null;
	}

	/**
	 * Starts the intent from the fragment, the activity or the fallback activity. With none
	 * available, the intent is dropped without notice.
	 */
	protected void startActivity(Object target, Intent intent) {
		if (target instanceof BaseFragment) {
			((BaseFragment) target).startActivity(intent);
		} else if (target instanceof AppCompatActivity) {
			((AppCompatActivity) target).startActivity(intent);
		} else if (getActivity() != null) {
			getActivity().startActivity(intent);
		}
	}
}
