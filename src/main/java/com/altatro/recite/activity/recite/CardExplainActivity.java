/*
 * Shows one recite card's explanation in a WebView and lets the user page between cards through a
 * floating touch view. showCard first loads the card's full data when needed. It then renders
 * either an online explanation fetched by DictExplainFetcher or one parsed from the card's stored
 * exp JSON, inserting a thumbnail when the card has an image path. Previous and next ask the
 * CardSource registered on ReciteApplication for the neighboring card, while page up and page down
 * scroll the WebView. When the screen is opened from review, bottom buttons either close it or
 * mark the card mature through MatureClickListener, which returns a "mature" result to the caller.
 */
package com.altatro.recite.activity.recite;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altatro.dict.DBIndex;
import com.altatro.dict.DictExplainFetcher;
import com.altatro.dict.DictIntentHelper;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.CommonUtils;
import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.CommandWebViewClient;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.entities.ReciteCardEntity;
import com.altatro.recite.view.AssistiveTouchView;
import com.altatro.recite.view.ProgressStateView;

/**
 * 用于显示单词的解释
 */
public class CardExplainActivity extends BaseFragmentActivity {
    private ProgressStateView progressView;
    private WebView webView;
    private CommandWebViewClient webClient;
    /**
     * Supplies neighbor cards; read from ReciteApplication in onCreate, and when null, previous
     * and next do nothing.
     */
    private CardSource cardSource;
    
    /**
     * 是否从复习流程进入
     */
    private boolean showFromReview;
    
    /**
     * 悬浮按钮
     */
    private AssistiveTouchView touchView;
    
    /**
     * 记录一下滚动的位置
     */
    private int savedScrollY;
    
    /**
     * 是否显示右下角的按钮
     */
    private boolean showRightAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showFromReview = getIntent().getBooleanExtra("show_card_explain_from_review", false);
        super.onCreate(savedInstanceState);
        showRightAction = getIntent().getBooleanExtra("show_card_explain_right_action", false);

        setContentView(R.layout.activity_card_explain);
        setTopBarColor(R.color.recite_exp_top_color);
        
        webView = (WebView) findViewById(R.id.webview);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The client's dictIndex is replaced by showCard for each card, and the online fetch
        // callback compares against it to spot stale results.
        webClient = new CommandWebViewClient(CardExplainActivity.this, webView);
        webClient.setPageListener(new CommandWebViewClient.PageFinishedListener() {
			@Override
			public void onPageReady() {
				// Fires once the client reports the page ready, switching the progress view back
				// off its loading state.
				progressView.showContent(false);
			}
		});
        webView.setWebViewClient(webClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // 设置setWebChromeClient对象
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.toString();
                return super.onJsAlert(view, url, message, result);
            }
        });
        
        initViews();
        
        // Read after initViews, so the first card shown there does not depend on a source being
        // registered.
        cardSource = ReciteApplication.getCardExplainListener();
        
        touchView = new AssistiveTouchView(this);
        // In review only page scrolling is offered; otherwise both card paging and page scrolling
        // are.
        touchView.setMode(showFromReview ? AssistiveTouchView.DisplayMode.PAGE : AssistiveTouchView.DisplayMode.BOTH);
        touchView.attach(this, (ViewGroup) findViewById(R.id.move_view), new AssistiveTouchView.PageListener() {
			@Override
			public void onPrevious() {
				if(cardSource != null) {
					ReciteCardEntity prev = cardSource.getPreviousCard();
					if(prev != null) {
						showCard(prev);
					}
				}
			}
			@Override
			public void onNext() {
				if(cardSource != null) {
					ReciteCardEntity next = cardSource.getNextCard();
					if(next != null) {
						showCard(next);
					}
				}
			}
			@Override
			public void onPageUp() {
				savedScrollY = webView.getScrollY();
				// The step is the screen width in pixels; for example, scrollY 300 with a width of
				// 1080 gives -780, which is clamped to 0.
				savedScrollY -= UiUtils.getScreenWidth(CardExplainActivity.this);
				savedScrollY = Math.max(0, savedScrollY);
				webView.scrollTo(0, savedScrollY);
			}
			@Override
			public void onPageDown() {
				savedScrollY = webView.getScrollY();
				savedScrollY += UiUtils.getScreenWidth(CardExplainActivity.this);
				// getContentHeight is in CSS pixels, and getScale converts it to view pixels; for
				// example, content of 2000 at scale 1.5 caps the scroll at 3000.
				savedScrollY = (int) Math.min(savedScrollY, webView.getContentHeight() * webView.getScale());
				webView.scrollTo(0, savedScrollY);
			}
			@Override
			public void onClose() {
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops any pronunciation still playing when the screen goes away.
    	SpeechPlayer.getInstance(this).stop();
    }

    @Override
    public final void initViews() {
        // Any failure in setup, such as missing extras, is logged and leaves the screen as far as
        // it got.
        try {
            progressView = (ProgressStateView) findViewById(R.id.progress_state_view);
            progressView.initViews();
            progressView.showContent(true);
            
            String lookWord = getIntent().getStringExtra("show_card_explain_word");
            // A non-empty lookup word only sets the title; no card is loaded in that case.
            if (!TextUtils.isEmpty(lookWord)) {
            	setTitleText(lookWord);
            } else {
                //不是查询单词
            	if (showFromReview) {
            		findViewById(R.id.card_exp_bottom_layout).setVisibility(View.VISIBLE);
            		if (showRightAction) {
            			findViewById(R.id.bt_right_layout).setVisibility(View.VISIBLE);
            			findViewById(R.id.bt_right_bottom_right_bt).setOnClickListener(new MatureClickListener(CardExplainActivity.this));
            			findViewById(R.id.bt_right_bottom_left_bt).setOnClickListener(new View.OnClickListener() {
            				@Override
							public void onClick(View v) {
								finish();
							}
						});
            		} else {
                    	//不显示右下角按钮时，显示继续按钮
            			findViewById(R.id.bt_right_layout).setVisibility(View.GONE);
            			findViewById(R.id.bt_continue).setVisibility(View.VISIBLE);
            			findViewById(R.id.bt_continue).setOnClickListener(new View.OnClickListener() {
                        	
    						@Override
    						public void onClick(View v) {
    							finish();
    						}
    					});
                    }
				}
            	// Setting even a null listener makes the bar clickable, so taps on it are consumed
            	// instead of reaching the views beneath.
            	findViewById(R.id.card_exp_bottom_layout).setOnClickListener(null);

                // A missing extras bundle throws here and is caught above.
                ReciteCardEntity card = getIntent().getExtras().getParcelable("show_card_explain_recite");

                showCard(card);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void showCard(final ReciteCardEntity card) {
    	// A null card leaves the current page untouched.
    	if(card != null) {
    		//确保加载了完整信息
    		if (!card.lazyDataLoaded) {
    			// Cards can arrive without their lazily loaded fields; loadCard fills them before
    			// word and exp are read below.
    			ReciteManager.getInstance().loadCard(card);
    		}
    		final String word = card.word;
    		// A fresh index per card lets a late fetch callback see which word is now on screen.
    		webClient.dictIndex = new DBIndex();
    		webClient.dictIndex.word = word;
    		// The online explanation is used only when the preference is on and a network is
    		// active; otherwise the stored exp JSON is rendered at once.
    		if (PreferenceStore.getInstance().isReciteShowOnlineExp()
    				&& CommonUtils.isActiveNetworkAvailable()) {
    			DictExplainFetcher.fetchExplain(word, 100, new DictExplainFetcher.ExplainCallback() {
    				@Override
    				public void onExplainReady(DBIndex index, HtmlExplain explain) {
    					try {
    						// The callback can arrive after paging to another card; results for
    						// any word other than the one now shown are dropped.
    						if(explain == null || !word.equals(webClient.dictIndex.word)) {
    							return;
    						}
    						String errorHtml = "<!doctype html><html><head>"
    								+ "\t<title>error</title>"
    								+ "\t<meta charset=\"utf-8\">"
    								+ "\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">"
    								+ "\t<style type=\"text/css\">"
    								+ "\tbody{text-align: center; padding:170px 20px 0 20px; }"
    								+ "\tp{color:#484848; }"
    								+ "\ta{font-size:15px; color:#3c78e7; }" + "\t</style></head><body>"
    								+ "\t<p>获取单词内容失败，可能是网络或服务器异常，请稍后再试。</p><p>您也可以下载离线词库。</p>"
    								+ "\t<a onclick='window.location=\"cmd://install_dict\"'>点击下载离线词库</a></body></html>";
    						// The fetcher's error page is detected by exact string match; on a
    						// match the card's stored exp is shown instead, so a failed fetch
    						// falls back to offline content.
    						if (errorHtml.equals(explain.html)) {
    							HtmlExplain fallback = new HtmlExplain();
    							DictExplainFetcher.parseExplainJson(card.exp, fallback);
    							final String path = ReciteManager.getInstance().getImagePath(card);
    							if(path != null) {
    								DictExplainFetcher.insertThumbnail(fallback, path);
    							}
    							// The asset base URL lets the generated HTML reference files
    							// bundled in the app's assets.
    							webView.loadDataWithBaseURL("file:///android_asset/", fallback.html, "text/html", "utf-8", null);
    						} else {
    							final String path = ReciteManager.getInstance().getImagePath(card);
    							if(path != null) {
    								DictExplainFetcher.insertThumbnail(explain, path);
    							}
    							webView.loadDataWithBaseURL("file:///android_asset/", explain.html, "text/html", "utf-8", null);
    						}
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    			});
    		} else {
    			HtmlExplain explain = new HtmlExplain();
    			DictExplainFetcher.parseExplainJson(card.exp, explain);
    			final String path = ReciteManager.getInstance().getImagePath(card);
    			if(path != null) {
    				DictExplainFetcher.insertThumbnail(explain, path);
    			}
    			webView.loadDataWithBaseURL("file:///android_asset/", explain.html, "text/html", "utf-8", null);
    		}
    		// The title and the dictionary button are set right away, before any online fetch
    		// returns.
    		setTitleText(card.word);
    		
    		setRightLayout(R.layout.recite_dict_right_layout, new View.OnClickListener() {
            	
				@Override
				public void onClick(View v) {
					try {
						// Opens the current card's word in the dictionary; any failure is only
						// logged.
						DictIntentHelper.lookupWordInDict(card.word, R.string.LANGUAGE, CardExplainActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
    	}
    }
    
    /**
     * Implemented by a card list screen; each call moves to and returns the neighboring card, and
     * a null return leaves the current card shown.
     */
    public interface CardSource {
    	ReciteCardEntity getNextCard();
    	ReciteCardEntity getPreviousCard();
    }
}
