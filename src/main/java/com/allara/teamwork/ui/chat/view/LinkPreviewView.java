/*
 * Drives a link preview strip: it finds a URL in text, shows a loading row, fetches the page,
 * extracts Open Graph style metadata and renders it. showLoading debounces by 200 ms on a Timer,
 * and fetchPage sends an OkHttp request. A successful response is parsed on a single-thread
 * executor by MetaParseTask, which stores the preview and reports it to the PreviewCallback.
 * requestId ties each parse to the state it started in, so reset discards parses still running,
 * and release shuts the executor down. View work is posted to a Handler because the timer, network
 * and executor threads all reach it.
 */
package com.allara.teamwork.ui.chat.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import com.allara.teamwork.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.CornerTransform;
import unnamed.DebugLog;
import unnamed.LinkPreviewUtils;
import unnamed.ServiceLocator;
import unnamed.TextMessage;
import unnamed.ViewUtils;

public class LinkPreviewView {

	private final static String TAG = "TextLinkPreview";

	private View rootView;
	private Context context;
	private PreviewListener listener;
	/**
	 * Replaced rather than reused on each showLoading, because a cancelled Timer cannot schedule
	 * new tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * Guard the slides: animateIn runs only when not shown and not already sliding in, animateOut
	 * only when shown and not already sliding out.
	 */
	private boolean animatingIn, animatingOut, shown;
	private ExecutorService executor;
	private PreviewCallback callback;
	/**
	 * Generation counter; a parse captures it at fetch time and is dropped if the value has
	 * changed by the time it finishes.
	 */
	private int requestId;
	/**
	 * Created in bindViews with the no-argument constructor, so posted work runs on the looper of
	 * the thread that called bindViews.
	 */
	private Handler handler;

	private TextMessage.LinkPreview preview;
	/**
	 * previewUrl is only stored and cleared here; requestedUrl is the latest URL given to
	 * fetchPage and filters network callbacks.
	 */
	private String previewUrl, requestedUrl;

	// Views
	private View contentView;
	private ImageView imageView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView siteNameView;
	private FrameLayout dismissArea;
	private ImageView closeIcon;

	/**
	 * Slide duration in milliseconds, used for both directions.
	 */
	private final long animDuration = 200;

	public void setCallback(PreviewCallback callback) {
		this.callback = callback;
	}

	public void setListener(PreviewListener listener) {
		this.listener = listener;
	}

	public LinkPreviewView(View rootView) {
		this.rootView = rootView.findViewById(R.id.link_preview_attachment);
		bindViews(this.rootView);
	}

	/**
	 * Also creates the executor and handler and zeroes requestId, so it has to run before any
	 * loading, fetch or release call.
	 */
	public void bindViews(View parentView) {
		context = parentView.getContext();
		executor = Executors.newSingleThreadExecutor();
		handler = new Handler();
		requestId = 0;

		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onPreviewClick();
				}
			}
		});
		contentView = parentView.findViewById(R.id.content_layout);
		imageView = (ImageView) parentView.findViewById(R.id.link_preview_img);
		titleView = (TextView) parentView.findViewById(R.id.link_preview_title);
		descriptionView = (TextView) parentView.findViewById(R.id.link_preview_description);
		siteNameView = (TextView) parentView.findViewById(R.id.link_preview_site_name);
		dismissArea = (FrameLayout) parentView.findViewById(R.id.dismiss_reply_area);
		closeIcon = (ImageView) parentView.findViewById(R.id.close_icon);

		dismissArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onDismiss();
				}
			}
		});

		int color1 = Color.parseColor("#D9FFFFFF");
		Drawable drawable = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.btn_inside_close_dark, color1);
		ViewUtils.setBackgroundCompat(closeIcon, drawable);
	}

	// Incremented to discard the results of pending parse operations
	public synchronized int getRequestId() {
		return requestId;
	}

	/**
	 * Synchronized with getRequestId because the executor thread reads the counter while the
	 * caller's thread changes it.
	 */
	private synchronized void incrementRequestId() {
		requestId++;
	}

	public void release() {
		// shutdownNow interrupts a running parse and makes later submits throw
		// RejectedExecutionException, which fetchPage catches.
		executor.shutdownNow();
		context = null;
		requestId = 0;
	}

	public void reset() {
		// A parse already running still completes, but the bumped counter makes it return before
		// setPreview or the callback.
		clearPreviewUrl();
		clearPreview();
		incrementRequestId();
	}

	public TextMessage.LinkPreview getPreview() {
		return preview;
	}

	public void setPreview(TextMessage.LinkPreview preview) {
		this.preview = preview;
		// A stored preview replaces the pending URL, so previewUrl is null after every successful
		// parse.
		clearPreviewUrl();
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String url) {
		this.previewUrl = url;
	}

	public void clearPreview() {
		this.preview = null;
	}

	public void clearPreviewUrl() {
		this.previewUrl = null;
	}

	/**
	 * Collects every Patterns.WEB_URL match but returns only the first; for "see a.com and b.org"
	 * it returns "a.com", and with no match it returns null.
	 */
	public String extractUrl(String text) {
		ArrayList<String> links = new ArrayList<>();
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(text);
		while (m.find()) {
			String url = m.group();
			links.add(url);
		}

		if (links.size() > 0) {
			return links.get(0);
		}
		return null;
	}

	public void showLoading(final String url) {
		// Posted so callers on any thread can use it; the body runs on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {

				imageView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(
						context, R.drawable.ic_link_preview_24, R.color.list_item_secondary_text));
				titleView.setText(R.string.tb_message_composer_link_preview_loading);
				siteNameView.setText(url);
				imageView.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				siteNameView.setVisibility(View.VISIBLE);
				descriptionView.setVisibility(View.GONE);
				// Debounce: each call cancels the previous timer, so calls under 200 ms apart
				// fetch only the last URL; fetchPage then runs on the timer's own thread.
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						fetchPage(url);
					}
				}, 200);

				// Does nothing if the strip is already shown or sliding in, so repeated loads only
				// change the text.
				animateIn();
			}
		});
	}

	/**
	 * Renders on the handler's thread and starts no slide-in; showLoading has already done that.
	 */
	public void showPreview(final TextMessage.LinkPreview linkPreview) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// A null result means no preview was built; the row shows the none text with no
				// site name or description.
				if (linkPreview == null) {
					imageView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(
							context, R.drawable.ic_link_preview_24, R.color.list_item_secondary_text));
					titleView.setText(R.string.tb_message_composer_link_preview_none);
					imageView.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.VISIBLE);
					siteNameView.setVisibility(View.GONE);
					descriptionView.setVisibility(View.GONE);
				} else {
					String type = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:type");
					String url = null, title = null, description = null, siteName = null, imageUrl = null;
					// Every listed type falls through to default, so all types read the same five
					// keys.
					switch (type) {
						case "audio":
						case "music":
						case "video":
						case "movie":
						default:
							url = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:url");
							title = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:title");
							description = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:description");
							siteName = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:site_name");
							imageUrl = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:image");
					}

					titleView.setText(title);
					// With a description the title gets one line and the description shows;
					// without one the title may take two lines.
					if (!TextUtils.isEmpty(description)) {
						titleView.setMaxLines(1);
						descriptionView.setText(description);
						descriptionView.setVisibility(View.VISIBLE);
					} else {
						titleView.setMaxLines(2);
						descriptionView.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(siteName)) {
						siteNameView.setText(siteName);
					} else {
						if (TextUtils.isEmpty(url)) {
							url = linkPreview.getLink();
						}
						String siteHost = null;
						try {
							siteHost = getDisplayHost(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!TextUtils.isEmpty(siteHost)) {
							siteNameView.setText(siteHost);
						} else {
							siteNameView.setText(url);
						}
					}
					if (!TextUtils.isEmpty(imageUrl)) {
						if (!imageUrl.startsWith("http")) {
							imageUrl = "http:" + imageUrl;
						}

						imageView.setVisibility(View.VISIBLE);
						int radius = context.getResources().getDimensionPixelSize(R.dimen.corner_screen_radius);
						CornerTransform transformation = new CornerTransform(radius, radius, radius, radius);
						// Loaded with equal rounded corners and resized to a square whose side is
						// channel_avatar_size.
						ServiceLocator.getImageLoader(context)
								.load(imageUrl)
								.transform(transformation)
								.resize((int)context.getResources().getDimension(R.dimen.channel_avatar_size),
										(int)context.getResources().getDimension(R.dimen.channel_avatar_size))
								.into(imageView);
					} else {
						imageView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public void hide() {
		// Posted like the other view updates so it can be called from any thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				animateOut();
			}
		});
	}

	private void animateIn() {
		if (shown || animatingIn) {
			return;
		}

		ValueAnimator animator = new ValueAnimator();
		// The value runs from 1 to 0 and the bottom margin is minus the value times the attachment
		// height, so the content starts one height below its place and slides to margin 0; with a
		// 120 px height, value 0.5 gives a margin of -60.
		animator.setFloatValues(1f, 0f);
		animator.setDuration(animDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Exceptions here, such as from context being null after release, are printed and
				// skip only that frame.
				try {
					float val = (float) animation.getAnimatedValue();
					int margin = (int) (-val * (context.getResources().getDimensionPixelSize(R.dimen.message_composer_attachment_height)));
					((LinearLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin = margin;
					rootView.requestLayout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animatingIn = true;
				// Set at start so the strip is on screen from the first frame, while the margin is
				// still the full negative height.
				rootView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a finished slide-in marks the strip shown, which animateOut requires before
				// it runs.
				shown = true;
				animatingIn = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animator.setTarget(rootView);
		animator.start();
	}

	private void animateOut() {
		if (!shown || animatingOut) {
			return;
		}
		ValueAnimator animator = new ValueAnimator();
		// Reverse of animateIn: the margin goes from 0 to minus the attachment height.
		animator.setFloatValues(0f, 1f);
		animator.setDuration(animDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					float val = (float) animation.getAnimatedValue();
					int margin = (int) (-val * (context.getResources().getDimensionPixelSize(R.dimen.message_composer_attachment_height)));
					((LinearLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin = margin;
					rootView.requestLayout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animatingOut = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				shown = false;
				animatingOut = false;
				// GONE only after the slide-out completes, so the strip stays visible while
				// sliding.
				rootView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.setTarget(rootView);
		animator.start();
	}

	public void fetchPage(String pageUrl) {
		// Recorded so callbacks for an earlier URL are ignored once a newer one is requested.
		requestedUrl = pageUrl;
		final String url = pageUrl;
		// Captured now and compared when parsing ends; a fetch at 3 followed by reset, which makes
		// it 4, is dropped.
		final int currentRequestId = requestId;
		try {
			// OkHttp rejects a URL without an http or https scheme by throwing from the builder,
			// which lands in the catch below and gives the callback null.
			ServiceLocator.getSettings().newCall(
					new Request.Builder()
							.url(url)
							.build()
			).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (call.request() != null && call.request().url() != null &&
							call.request().url().toString().toLowerCase().contains(requestedUrl.toLowerCase())) {
						if (callback != null) {
							callback.onResult(null);
						}
					}
				}

				@Override
				public void onResponse(Call call, final Response response) {
					if (call.request() != null && call.request().url() != null &&
							call.request().url().toString().toLowerCase().contains(requestedUrl.toLowerCase())) {
						// Async parse
						if (executor.isTerminated()) return;
						// The response is handed over so its body is read on the executor thread
						// rather than in the network callback.
						MetaParseTask task = new MetaParseTask(currentRequestId, response, url);
						try {
							executor.submit(task);
						} catch (RejectedExecutionException ignored) {
							// The executor was shut down by release.
						}
					}
				}
			});
		} catch (Exception ignored) {
			if (callback != null) {
				callback.onResult(null);
			}
		}
	}

	/**
	 * Parses one fetched page into a LinkPreview on the executor thread and reports it unless
	 * reset has run since the fetch started.
	 */
	class MetaParseTask implements Runnable {
		private int requestId;
		private Response response;
		private String pageUrl;

		public MetaParseTask(int requestId, Response response, String pageUrl) {
			this.requestId = requestId;
			this.response = response;
			this.pageUrl = pageUrl;
		}

		@Override
		public void run() {
			TextMessage.LinkPreview linkPreview = null;

			// A non-2xx response leaves linkPreview null, so the callback receives null.
			if (response.isSuccessful()) {
				Document doc = null;
				try {
					// Reads the whole body as a string; a read or parse failure is printed and
					// also leads to a null result.
					doc = Jsoup.parse(response.body().string());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (doc != null) {
					// Metadata Collection
					String ogUrl = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:url]");
					String ogType = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:type]");
					// Fall back to the document title when there is no og:title.
					String ogTitle = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:title]");
					if (TextUtils.isEmpty(ogTitle)) {
						Elements titles = doc.select("title");
						if (titles != null && titles.size() > 0) {
							ogTitle = titles.get(0).text();
						}
					}
					String ogDescription = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:description]");
					if (TextUtils.isEmpty(ogDescription)) {
						Elements descriptions = doc.select("meta[name=description]");
						if (descriptions != null && descriptions.size() > 0) {
							ogDescription = descriptions.get(0).attr("content");
						}
					}
					String ogSiteName = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:site_name]");
					String ogImageUrl = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:image]");
					String ogImageWidth = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:image:width]");
					String ogImageHeight = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:image:height]");
					String ogVideoUrl = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:video:url]");
					String ogVideoWidth = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:video:width]");
					String ogVideoHeight = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:video:height]");
					String ogVideoDuration = LinkPreviewUtils.selectMetaContent(doc, "meta[property=og:video:duration]");
					// Without og:video:duration, the first itemprop duration is turned into an int
					// by LinkPreviewUtils.parseIsoDurationSeconds and stored as its decimal
					// string.
					if (TextUtils.isEmpty(ogVideoDuration)) {
						Elements durations = doc.select("meta[itemprop=duration]");
						if (durations != null && durations.size() > 0) {
							String durationIso = durations.get(0).attr("content");
							int durationSec = LinkPreviewUtils.parseIsoDurationSeconds(durationIso);
							ogVideoDuration = Integer.toString(durationSec);
						}
					}

					// A preview is built only when a title or description was found; a page with
					// neither gives null.
					if (!TextUtils.isEmpty(ogTitle) || !TextUtils.isEmpty(ogDescription)) {
						// Pages without og:type get the type tb:link_preview.
						String type = TextUtils.isEmpty(ogType) ? "tb:link_preview" : ogType;
						// The link stays the URL that was fetched, even when og:url names another.
						String linkUrl = this.pageUrl;
						JSONObject ogData = LinkPreviewUtils.createOgTypeJson(type);
						try {
							// JSONObject.put with a null value removes the key, so fields the page
							// lacks are left out of ogData rather than stored as null.
							ogData.put("og:url", ogUrl);
							ogData.put("og:title", ogTitle);
							ogData.put("og:description", ogDescription);
							ogData.put("og:site_name", ogSiteName);
							ogData.put("og:image", ogImageUrl);
							ogData.put("og:image:width", ogImageWidth);
							ogData.put("og:image:height", ogImageHeight);
							ogData.put("og:video:url", ogVideoUrl);
							ogData.put("og:video:width", ogVideoWidth);
							ogData.put("og:video:height", ogVideoHeight);
							ogData.put("og:video:duration", ogVideoDuration);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						linkPreview = new TextMessage.LinkPreview(linkUrl, ogData);
					}
				}
			}

			// Ignoring cancelled fetches
			if (requestId != getRequestId()) {
				// This was a cancelled request
				return;
			}

			if (linkPreview != null) {
				try {
					DebugLog.logInfo(TAG, "LinkPreview MetaData og JSON: \n" + linkPreview.getOgData().toString(3));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Stores the preview from the executor thread; setPreview also clears previewUrl.
				setPreview(linkPreview);
			}
			// Runs on the executor thread, with null when no preview was built.
			if (callback != null) {
				callback.onResult(linkPreview);
			}
		}
	}

	public static String getDisplayHost(String urlString) throws URISyntaxException {
		URI uri = new URI(urlString);
		String host = uri.getHost();
		return host != null && host.startsWith("www.") ? host.substring(4) : host;
	}

	private static String extractCharsetName(String lowercaseContentType) {
		// should match this format:
		// text/html; charset=Shift-JIS
		final String[] segments = lowercaseContentType.split(":");
		if (segments.length <= 0) {
			return null;
		}
		String[] params = segments[0].split(";");
		for (String param : params) {
			param= param.trim();
			if (param.startsWith("charset=")) {
				String charsetStr = param.substring("charset=".length());
				return charsetStr.trim();
			}
		}
		return null;
	}

	private static Charset getCharset (URLConnection urlConnection) {
		String contentType = urlConnection.getContentType();
		if (contentType != null && contentType.length() > 0) {
			String charsetName = extractCharsetName(contentType.toLowerCase());
			if (charsetName != null && charsetName.length() > 0) {
				try {
					return Charset.forName(charsetName);
				} catch (Exception ignored) {
					// unknown charset
				}
			}
		}
		// default:
		return Charset.defaultCharset();
	}

	public interface PreviewListener {
		void onPreviewClick();
		void onDismiss();
	}

	public interface PreviewCallback {
		void onResult(TextMessage.LinkPreview linkPreview);
	}
}
