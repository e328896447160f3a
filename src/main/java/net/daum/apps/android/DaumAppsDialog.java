/*
 * Dialog that hosts a WebView under a title bar with a close button. The constructor builds the
 * views, starts loading the URL, sizes the window for the current orientation and shows itself.
 * AppsWebViewClient intercepts each navigation: app-scheme URLs are launched through an Intent,
 * success and cancel URIs become DialogListener callbacks, and other URLs load either in this
 * WebView or in an external activity, depending on their out_link parameter. A progress dialog is
 * shown on each page start and hidden on finish, and two background tasks fetch the title and
 * close-button images. Every callback goes to the static dlgListener.
 */
package net.daum.apps.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

/**
 * Daum Mobile Game 빌링 서비스 WebView 호출 시 발생하는 Dialog 입니다.
 *
 */
class DaumAppsDialog extends Dialog {
    /**
     * Static, so constructing a new dialog replaces the listener that every existing instance, its
     * WebView clients and its image tasks report to.
     */
    private static DaumApps.DialogListener dlgListener;
    
    private TextView title;
    private ImageButton closeBtn;
    private WebView webView;
    private RelativeLayout titleLayout;
    private LinearLayout dlgLayout;
    private ProgressDialog dProgressDialog;
    /**
     * Screen density used to turn the dp sizes below into pixels. It is static and overwritten by
     * each constructor.
     */
    private static float density;
    private static final String COMMON_TITLE = "Daum 소셜게임";
    private static final String COMMON_LOADING_MESSAGE = "로딩중 입니다.";
    /**
     * Dialog edges in dp. At density 1.5, landscape gives 440*1.5=660 by 300*1.5=450 pixels, and
     * portrait gives the reverse.
     */
    private static final int LONG_EDGE = 440;
    private static final int VIEWPORT = 300;

    private class AppsWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled here. is_return stays false for
            // ignored schemes and for app schemes that no activity can open, so the WebView loads
            // those URLs itself.
            boolean is_return = false;
            Bundle values = new Bundle();
            String checkedUrlType = null;
            String outLinkStr = null;
            String closeBtnStr = null;
            
            checkedUrlType = DaumAppsAPI.checkUrlType(url);
            if (DaumApps.APP_SCHEME.equals(checkedUrlType)) {

				/**
				 * 앱 스킴은 전달받은 URL을 그대로 실행하고, 실행할 앱이 없으면
				 * 에러 Callback으로 통지한다.
				 */
				try {
					// Hands the raw URL to any activity that can view it. When one is found, the
					// WebView does not load the URL.
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					is_return = true;
				} catch (ActivityNotFoundException e) {

					Toast.makeText(getContext(), "해당 앱이 설치 되어 있지 않습니다.",
							2000).show();
					dlgListener.onDaumAppsError(new DaumAppsException(
							AppsErrorCode.APP_NOT_FOUND_ERROR, e.getMessage()));
				}
			} else if (DaumApps.IGNORE_SCHEME.equals(checkedUrlType)) {
				// 무시할 스킴은 처리하지 않는다.
			} else {

				try {
					// If parsing fails, the error is reported but processing goes on with the
					// empty Bundle created above: out_link counts as false and the close button is
					// shown.
					values = URLUtil.parseUrl(url);
					outLinkStr = values.getString("out_link");
					closeBtnStr = values.getString("close_button");
                } catch (DaumAppsException e) {
                    dlgListener.onDaumAppsError(e);
                }
                
                // Boolean.parseBoolean accepts only "true", case-insensitive. So out_link=TRUE
                // sends the page to an external activity, while a missing or other value keeps it
                // in this WebView.
                Boolean outLink = false;
                if (outLinkStr != null) {
                    outLink = Boolean.parseBoolean(outLinkStr);
                }
                
                // close_button=false hides the button but keeps its space, because the view is set
                // INVISIBLE. A missing parameter shows it again, so every intercepted URL resets
                // the button.
                if (closeBtnStr != null) {
                    boolean isCloseBtn = Boolean.parseBoolean(closeBtnStr);
                    closeBtn.setVisibility(isCloseBtn ? View.VISIBLE : View.INVISIBLE);
                } else {
                    closeBtn.setVisibility(View.VISIBLE);
                    closeBtn.invalidate();
                }
                
                // A SUCCESS_URI ends the flow. The category parameter picks which callback fires,
                // and close, which defaults to true, decides whether the dialog is dismissed.
                if (url.startsWith(DaumApps.SUCCESS_URI)) {
                    
                    // webview should be closed.
                    String closeStr = values.getString("close");
                    Boolean close = true;
                    if (closeStr != null) {
                        close = Boolean.parseBoolean(closeStr);
                    }
                    
                    String category = values.getString("category");
                    // A login passes the whole parsed Bundle plus result, so DaumAppsAPI can read
                    // category and authKey. A request passes only result, so no session is saved
                    // for it.
                    if (DaumApps.CATEGORY_LOGIN.equals(category)) {
                        values.putString("result", url);
                        dlgListener.onComplete(values);
                    } else if (DaumApps.CATEGORY_REQUEST.equals(category)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("result", url);
                        dlgListener.onComplete(bundle);
                    } else if (DaumApps.CATEGORY_ERROR.equals(category)) {
                        // A missing or non-numeric code falls back to 0. For example, code=abc
                        // reports error code 0 with the page's errorInfo and errorMsg.
                        int errorCode = 0;
                        try {
                            errorCode = Integer.parseInt(values.getString("code"));
                        } catch (Exception e) {}
                        String errorMsg = values.getString("errorMsg");
                        String errorInfo = values.getString("errorInfo");
                        dlgListener.onDaumAppsError(new DaumAppsException(errorCode, errorInfo, errorMsg));
                    } else {
                        dlgListener.onDaumAppsError(new DaumAppsException(AppsErrorCode.INVALID_CATEGORY));
                    }
                    if (close) {
                        dismiss();
                    }
                    return true;
                } else if (url.startsWith(DaumApps.CANCEL_URI)) {
                    // DaumAppsAPI turns onCancel into a DIALOG_CLOSE failure for its caller.
                    dlgListener.onCancel();
                    dismiss();
                    return true;
                } else {
                    if (outLink) {
                        Intent browser = new Intent(
                                Intent.ACTION_VIEW, Uri
                                        .parse(url));
                        DaumAppsDialog.this
                                .getContext()
                                .startActivity(browser);
                        return true;
                    }else{
                        // Loads the page here and returns true, so the WebView does not load it a
                        // second time.
                        DaumAppsDialog.this.webView.loadUrl(url);
                        return true;
                    }
                }
            }

            return is_return;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The WebView's error code is passed straight through as the DaumAppsException code,
            // with empty errorInfo and a message joining the description and the failing URL.
            dlgListener.onDaumAppsError(new DaumAppsException(errorCode, "", description + " at " + failingUrl));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            CookieSyncManager.getInstance().startSync();
            // The same progress dialog is shown at every page start and dismissed in
            // onPageFinished.
            DaumAppsDialog.this.dProgressDialog.show();
            
            try {
                String checkedUrlType = DaumAppsAPI.checkUrlType(url);
				if (DaumApps.EXTERNAL_URL.equals(checkedUrlType)) {
					// External pages get a wide viewport and a 180 percent initial scale, while
					// service pages turn the wide viewport off.
					webView.getSettings().setUseWideViewPort(true);
					webView.setInitialScale(180);
				} else {
                    webView.getSettings().setUseWideViewPort(false);
                }
            } catch (Exception e) {
                dlgListener.onDaumAppsError(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Writes cookies set during loading to storage before the progress dialog is hidden.
            CookieSyncManager.getInstance().sync();
            dProgressDialog.dismiss();
        }
    }

    /**
     * Fetches an image off the UI thread and applies it as the target's background. On failure,
     * dlgListener is called from the background thread and the null drawable clears the
     * background.
     */
    private class DrawableGenerator extends
            AsyncTask<String, Void, Drawable> {
        private final View target;

        DrawableGenerator(View target) {
            this.target = target;
        }

        protected Drawable doInBackground(String... params) {
            Drawable d = null;
            
            try {
                URL url = null;
                InputStream is = null;
                try {
                    url = new URL(params[0]);
                    is = (InputStream) url.getContent();
                    d = Drawable.createFromStream(is, "src");
                    is.close();
                } catch (MalformedURLException e) {
                    throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
                } catch (IOException e) {
                    throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
                }
            } catch (DaumAppsException e) {
                dlgListener.onDaumAppsError(e);
            }

            return d;
        }

        @Override
        protected void onPostExecute(Drawable d) {
            target.setBackgroundDrawable(d);
        }
    }

    /**
     * Replaces JavaScript alert and confirm with native dialogs titled COMMON_TITLE. Returning
     * true tells the WebView that these buttons will complete the page's JsResult.
     */
    private class AppsWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(getContext()).setTitle(COMMON_TITLE)
					.setMessage(message)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(getContext())
					.setTitle(COMMON_TITLE)
					.setMessage(message)
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton("취소",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							}).setCancelable(true).create().show();
			return true;
		}
	}

    public DaumAppsDialog(final Context context, String url, DaumApps.DialogListener listener) {
        super(context);
        // Assigned before anything can fail, so errors inside this constructor already reach the
        // new listener.
        dlgListener = listener;
        
        try {
            density = context.getResources().getDisplayMetrics().density;
            
            // Must run before setContentView, because a Dialog accepts window features only before
            // its content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            dProgressDialog = new ProgressDialog(context);
            dProgressDialog.setMessage(COMMON_LOADING_MESSAGE);
            
            dlgLayout = new LinearLayout(context);
            dlgLayout.setOrientation(LinearLayout.VERTICAL);
            setContentView(dlgLayout);
            
            titleLayout = new RelativeLayout(context);
            title = new TextView(context);
            closeBtn = new ImageButton(context);
            
            title.setText(COMMON_TITLE);
    		title.setTextSize(20);
            title.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams titleTextParam = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            titleTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            titleTextParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);

            closeBtn.setAdjustViewBounds(true);
            RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(
                            (int) (34 * density),
                            (int) (27 * density)
                    );
            closeBtnParam.rightMargin = (int) (11 * density);
            closeBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            closeBtnParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            // The close button behaves like the cancel URI: onCancel, then dismiss.
            closeBtn.setOnClickListener(new View.OnClickListener() {
			
        		public void onClick(View v) {
                    dlgListener.onCancel();
					dismiss();
				}
			});
            

			// The title bar and close button backgrounds load asynchronously from fixed image
			// addresses, and the views keep their default look until the images arrive.
			new DrawableGenerator(titleLayout).execute(
					"http://images.example/image/1132EA3B4E8D9A4F2179A0");
            
			new DrawableGenerator(closeBtn)
					.execute("http://images.example/image/111EE03B4E8D9908361F27");
            
            titleLayout.addView(title, titleTextParam);
            titleLayout.addView(closeBtn, closeBtnParam);
            // Tapping the title bar scrolls the page back to the top and sets a 500 ms fade-in
            // layout animation.
            titleLayout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Animation fadeIn = AnimationUtils.loadAnimation(context,
							android.R.anim.fade_in);
                    fadeIn.setDuration(500);
                    
                    dlgLayout.setLayoutAnimation(new LayoutAnimationController(fadeIn));
                    
                    webView.scrollTo(0, 0);
				}
			});
            
            webView = new WebView(context);
            webView.setWebViewClient(new AppsWebViewClient());
            webView.setWebChromeClient(new AppsWebChromeClient());
			// JavaScript is on, while caching, form data saving and password saving are off, so
			// each page load skips the cache.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setSaveFormData( false );
            webView.getSettings().setSavePassword( false );
            
            // The title bar is 42 dp tall and the WebView fills the space below it.
            dlgLayout.addView(titleLayout, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, (int) (42 * density)));
            dlgLayout.addView(webView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
            
            // Loading starts before show, and setLayout sizes the window for the current rotation
            // first.
            webView.loadUrl(url);
            
            setLayout(null, true);
            
            show();
            
        } catch (Exception e) {
            // A failure during construction shows a toast and reports INTERNAL_ERROR. The dialog
            // is not shown if the failure came before show.
            Toast.makeText(context, "잠시 후 시도해 주세요.", 2000).show();
            dlgListener.onDaumAppsError(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
        }
    }

    /**
     * Left empty because the views are built in the constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history and does not close the dialog. Every key returns
        // true, so all key-down events stop here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
        }
        return true;
    }

	/**
	 * Resizes the dialog from the new orientation with a fade-in, then redraws it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
        setLayout(newConfig, true);
        dlgLayout.invalidate();
    }

    /**
     * With no Configuration, reads the display rotation: 90 or 270 degrees selects the landscape
     * size, 0 or 180 the portrait size. Otherwise the configuration's orientation decides, and any
     * other value leaves the size unchanged.
     */
    public void setLayout(Configuration newConfig, boolean needBlink) {
        
        if (newConfig == null) {
            int display_mode = getWindow().getWindowManager().getDefaultDisplay().getOrientation();
            if (display_mode == Surface.ROTATION_90 || display_mode == Surface.ROTATION_270) {
                // 가로 사용
                dlgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (LONG_EDGE * density),
                        (int) (VIEWPORT * density)));
            } else if (display_mode == Surface.ROTATION_0 || display_mode == Surface.ROTATION_180) {
                // 세로사용
                dlgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (VIEWPORT * density),
                        (int) (LONG_EDGE * density)));
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dlgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (LONG_EDGE * density),
                        (int) (VIEWPORT * density)));
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                dlgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (VIEWPORT * density),
                        (int) (LONG_EDGE * density)));
            }
        }

        // needBlink replays a one-second fade-in on the dialog's children.
        if (needBlink) {
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_in);
            fadeIn.setDuration(1000);
            dlgLayout.setLayoutAnimation(new LayoutAnimationController(fadeIn));
        }
        dlgLayout.setPadding(0, 0, -7, 0);
    }
}
