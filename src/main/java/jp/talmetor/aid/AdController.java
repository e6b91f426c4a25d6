/*
 * Fetches ads for one Activity in the background, shows them in dialogs, reports impressions and
 * turns taps into landing-page launches. A process-wide single daemon thread runs each
 * controller's poll, refresh_main, about once a second. The poll obtains a session key shared by
 * all controllers, asks the server for an ad description through BannerLoader, and hands the
 * parsed AdContentStub to a follow-up task that collects its AdContent and offers it to
 * contentLoaded. showDialog builds a dialog from whatever content is held, falling back to the
 * plain-text factory and marking the dialog as alternative content when none is held. A tap goes
 * through processTouch, ClickAgent and the Activity's Handler to open the landing page. Each
 * controller holds one of 50 static index slots, uses it to label its requests with alternating
 * indexes, and releases it in finalize.
 */
package jp.talmetor.aid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdController { 
    private final Activity _activity;
    /**
     * スレッド作成用のファクトリ具象クラス<br>
     * デーモンスレッドを作成する<br>
     * <br>
     * 作成するスレッドにはデーモンのフラグが立てられる<br>
     * このフラグは Activity/Dialog 単位でスレッドプールを割り当てている場合も<br>
     * 全てが終わって GC される場合に待ち時間が生じない様にするため<br>
     * <br>
     */
    private static ScheduledExecutorService _sharedScheduler;
    static {
        ThreadFactory tf = new ThreadFactory(){
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };
        // With one thread, the polls, content fetches and click requests of every controller run
        // one after another, so a task submitted from refresh_main starts only after that poll
        // returns, and a slow request delays all the others.
        _sharedScheduler = Executors.newScheduledThreadPool(1, tf); 
    }
    
    // global
    private static String _sessionKey;

    // settings
    final String _mediaCode;

    // interface dialog
    public enum DialogType { ON_EXIT, ON_DEMAND }

    // 状態管理
    private volatile boolean _isStarted = false;
    /**
     * Wall-clock millis of the last fetch attempt. A value of 0 makes the next poll fetch at once,
     * which is how refresh forces a fetch and how stopPreloading resets it.
     */
    private long _lastRefreshed = 0L;
    /**
     * Minimum number of seconds between fetches: 30 when DEBUG is positive, otherwise 600, which
     * is ten minutes.
     */
    private int _refreshInterval =  DEBUG > 0 ? 30 : 60*10;  // sec
    /**
     * Slot 0..49 from the shared table, held for this controller's lifetime; it is -1 until
     * _reserveBaseIndex succeeds.
     */
    private short _baseIdx = -1;
    /**
     * Chooses which of the two indexes, _baseIdx or _baseIdx + 50, the next fetch uses;
     * _switchPhase flips it each time a result is accepted.
     */
    private boolean _isIndexShifted ;
    /**
     * Scheduled and submitted tasks, keyed by their Runnable so that stopPreloading can cancel
     * them; weak keys plus removal in subtaskStarted keep finished tasks from piling up.
     */
    private Map<Object, Future<?>> _activeTasks;
    /**
     * Latest accepted ad, set under this controller's lock by contentLoaded and clearContentAll,
     * and read under it by getLoadedContent and showDialog.
     */
    private AdContent _adContent;
    /**
     * Index that _adContent was fetched with, or -1 when there is none; showDialog copies it into
     * the dialog's info, where it drives the impression and click requests.
     */
    private int _lastReceivedIdx = -1;
    /**
     * Future of the running ClickAgent, cleared by its callbacks; hasActiveTouchProcess reports on
     * it.
     */
    private Future<?> _pendingClickResult = null;
    /**
     * Time of the last accepted tap, used by the one-second debounce in processTouch.
     */
    private long _lastTouched = 0L;
    /**
     * Dialog most recently shown by showDialog; processTouch and the click callbacks act on it.
     */
    private Dialog _activeDialog = null;
    /**
     * Content index and cached landing URL for each dialog; weak keys let dismissed dialogs be
     * collected together with their entries.
     */
    private Map<Dialog, AdDialogInfo> _adDialogInfoMap ;
    /**
     * A Handler created here is bound to the constructing thread's Looper, so work posted to it
     * (opening the landing page) runs there. The constructor therefore has to run on a thread with
     * a Looper, normally the UI thread.
     */
    private final Handler _appHandler;

    // 実験的テスト用
    int _countAttemptsToShow_onDemand = 0;
    int _countAttemptsToShow_onExit = 0; 
    /**
     * Optional veto consulted by showDialog; null lets every dialog open.
     */
    DialogBlocker _dialogBlocker;
    
    
    
    // test&debug
    private static final int DEBUG = Config.DEBUG_;

    /** 同じ Activity/スレッド上でなければ値が共有されないため要注意*/
    private CreativeStyle _creativeStyle;
    /**
     * These sizes are written into the BitmapFactory.Options before an image ad is decoded.
     */
    static int IMAGE_CONTENT_WIDTH = 300;
    static int IMAGE_CONTENT_HEIGHT = 250;
    private static EnumMap<CreativeStyle, AdDialogFactory> _sharedDialogFactoryMap;
    /**
     * Manifest#Application#Meta-data にて設定されたデフォルト推奨 CreativeStyle <br>
     * <br>
     * Activity#Meta-Data に存在する場合、そちらが優先される
     */
    public static final String DEFAULT_CREATIVE_STYLE_KEY = "jp.talmetor.aid.DEFAULT_CREATIVE_STYLE";
    
    // 他 AdController の所属スレッドと競合しない様に各 AdContorller ごとに分岐させる
    private static final int _MAX_INDEX = 49;    //0-49 最大50回分ポーリングできれば2重ポーリングくらいどうにかなるかな
    /**
     * true marks a slot held by a live controller; the two synchronized helpers guard it with the
     * class lock.
     */
    private static final boolean[] _sharedIndexSpaces = new boolean[_MAX_INDEX + 1];
    /**
     * Claims the lowest free slot, so with slots 0 and 1 held the next controller gets 2; returns
     * -1 when all 50 are held.
     */
    private static synchronized short _findAndHoldFreeIndex() {
        for (short i = 0; i <= _MAX_INDEX; i++) {
            if (! _sharedIndexSpaces[i]) {
                _sharedIndexSpaces[i] = true;
                return i;
            }
        }
        return -1;
    }
    /**
     * Frees a slot for reuse; the caller must pass a slot it holds.
     */
    private static synchronized void _releaseIndex(int index) {
        _sharedIndexSpaces[index] = false;
    }
    /**
     * Optional listener told whether a click request obtained a landing URL.
     */
    private ClickAgentResultListener _clickentListener;
    /**
     * Alternative contents rotated by getAlternativeContent; the list object is also the lock for
     * that rotation.
     */
    private static final List<AdContent> _sharedAltAdContents = AdContentAltDefault.getDefault();
    
    
    /**
     * Validation runs before the slot is reserved, so a rejected argument takes no slot.
     */
    public AdController(String mediaCode, Activity activity) {
	// args
	if (! isValidMediaCode(mediaCode)) {
	    throw new IllegalArgumentException("Incorrect mediaCode was given" + mediaCode);
	}
	if (activity == null) {
	    throw new IllegalArgumentException("Null activity was given");
	}
	_reserveBaseIndex();

	// other instance variables
	_mediaCode = mediaCode;
	_dialogBlocker = null;
	_activity = activity;
	_appHandler = new Handler();
	_activeTasks = Collections.synchronizedMap(new WeakHashMap<Object, Future<?>>());
        _adDialogInfoMap = Collections.synchronizedMap(new WeakHashMap<Dialog, AdDialogInfo>());

	// setup HttpAgent
	try {
	    // Package info is registered with HttpAgent for its requests; if the package can't be
	    // found, construction simply continues.
	    PackageManager pm =  activity.getPackageManager();
	    PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
	    HttpAgent.registerPackageInfo(pi);
	} catch (PackageManager.NameNotFoundException ex) {
	    // ignore
	}

	// The style comes from the Activity's meta-data first, then the application's; if neither
	// names one, PLAIN_TEXT is used.
	CreativeStyle style = _csFromActivity(activity);
	setCreativeStyle (style != null ? style : CreativeStyle.PLAIN_TEXT);
	if (Config.LOG_LEVEL_ > 0) Log.v("aid", "_creativeStyle:" + getCreativeStyle());
    }
    
    
    /**
     * The Activity's own meta-data wins. An unknown style name there makes valueOf throw, which is
     * caught so the application's meta-data is tried instead. Returns null when neither names a
     * known style.
     */
    private static CreativeStyle _csFromActivity(Activity activity) {
        // Activity Meta-Dataから取得を試みる
        PackageManager pm = activity.getPackageManager();
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (activityInfo.metaData != null) {
                String styleName = activityInfo.metaData.getString(DEFAULT_CREATIVE_STYLE_KEY);
                if (styleName != null) {
                    CreativeStyle style = CreativeStyle.valueOf(styleName);
                    if (style != null) {
                        return style;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e1) {
            // no activity or an unknown style name: the application's meta-data is tried next
        }
        
        // Application Meta-Data から取得を試みる
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                // アプリケーションとして META-DATA が皆無
                return null;
            }
            String styleName = appInfo.metaData.getString(DEFAULT_CREATIVE_STYLE_KEY);
            if (styleName == null) {
                // アプリケーションとして META-DATA.AID-DCS が皆無
                return null;
            }
            CreativeStyle style = CreativeStyle.valueOf(styleName);
            if (style == null) {
                // アプリケーションのみ AID-DCS 自体はあるが未知のスタイル
                return null;
            }
            return style;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // ignore (an unknown style name gives none)
        }
        return null;
    }


    /**
     * If all 50 slots are held, it requests a garbage collection so that finalize on unreachable
     * controllers can release their slots, then tries once more. A second failure throws, so at
     * most 50 live controllers can exist at once.
     */
    private void _reserveBaseIndex () {
	_baseIdx = _findAndHoldFreeIndex();
	if (_baseIdx < 0) {
	    // flash indexes
	    System.gc();
	    _baseIdx = _findAndHoldFreeIndex();
	    if (_baseIdx < 0) {
		throw new RuntimeException(
			"Too many instance creation ");
	    }
	}
    }




    /**
     * 遅延読み込みを開始する.<br><br>
     * 内部定期実行タスクを登録し、広告取得を開始する<br>
     * <br><br>
     * @return
     * true     読み込みが開始された<br>
     * false    既に読み込みは開始されている<br>
     * <br><br>
     */
    public synchronized boolean startPreloading() {
	// The method holds the lock, so two calls can't both schedule a poll.
	if (_isStarted == true) {
	    Log.v("aid", "Already loading is started.");
	    return false;
	}

	// ポーリング開始
	_isStarted = true;

	/*
	 * インターバルは小さめにとっとくが、refresh_main 内の refreshInterval 
	 * チェックで頻度が調整される
	 */
	
	Runnable command = new Runnable() {
	    public void run() {
		refresh_main();
	    }
	};
	// The first poll runs after 100 ms, then 1 s after each poll ends; the interval check in
	// refresh_main limits real fetches to one per _refreshInterval.
	ScheduledFuture<?> f =_sharedScheduler.scheduleWithFixedDelay(command, 
		100, 1000, TimeUnit.MILLISECONDS);
	// Stored so that stopPreloading can cancel it.
	_activeTasks.put(command, f);
	return true;
    }

    public synchronized boolean stopPreloading() {
	if (! _isStarted) {
	    Log.v("aid", "Loading is stopped.");
	    return false;
	}

	// Keys are copied first because removing entries while iterating the live key set of the
	// synchronized map would fail; each task is cancelled with interruption.
	for (Object key: _activeTasks.keySet().toArray()) {
	    Future<?> task = _activeTasks.remove(key);
	    if (task != null) {
		task.cancel(true);
	    }
	}
	_isStarted = false;

	// fields.clear
	_lastRefreshed = 0L;
	// Resetting the timestamps means a later startPreloading fetches at its first poll, and the
	// first tap after it isn't debounced.
	_lastTouched = 0L;

	// Drops the held content, so dialogs shown after stopping use the plain-text factory and count
	// as alternative content.
	clearContentAll(false); 
	return true;
    }


    /**
     * コンテンツ即時更新する. 
     * 
     * 定期実行タイミングを待たずに広告取得処理を即時実行する.
     * 次回refresh_mainはrefreshInterval後に発生する.
     */
    public void refresh() {
	// Does nothing when polling isn't started. Zeroing _lastRefreshed makes the interval check
	// pass, so the fetch happens at the next poll, at most about a second later.
	if (! _isStarted) return;
	_lastRefreshed = 0;
    }

    /**
     * Reads _adContent without the lock; showDialog calls it inside its synchronized block.
     */
    public boolean hasLoadedContent() {
        if (_adContent != null) {
            return true;
        }
        return false;
    }

    /** 現在ダイアログが表示中か */
    public boolean isDialogShown() { 
        if (_activeDialog == null) {
            return false;
        }
        if ( ! _activeDialog.isShowing()) {
            return false;
        }
        return true;
    }
        
    /**
     * Returns the info only while the dialog is still showing; after dismissal it returns null,
     * which makes processTouch ignore the tap.
     */
    private AdDialogInfo _getActiveDialogInfo() {
        if (_activeDialog == null) return null;
        if ( ! _activeDialog.isShowing()) return null;
        AdDialogInfo info = _adDialogInfoMap.get(_activeDialog);
        return info;
    }
    
    /** コンテンツ取得/更新 大本処理 (スケジューラのスレッドから定期実行)<br/>
     * シリアライズが保証されないので複数スレッドから呼ばれるのは望ましくない<br/>
     */
    private void refresh_main() {
        if (Config.LOG_LEVEL_ > 2) Log.d("aid", "refresh_main: " + this);

        // セッションキー
	if (_sessionKey == null) {
	    // 遅いので非同期に切出してもいい
	    SessKeyLoader loadSessKey = new SessKeyLoader();
	    if (Config.LOG_LEVEL_ > 0) Log.v("aid", "start loading session key");

	    // The session key is fetched once per process and shared by all controllers. A null result
	    // ends this poll before _lastRefreshed is touched, so the next poll, about a second later,
	    // retries.
	    loadSessKey.startSending();
	    String sessionKey = loadSessKey.getResult();

	    if (sessionKey == null) {
		failedToLoadSessionKey(loadSessKey);
		return;
	    }
	    _sessionKey = sessionKey; // ok
	}


	// 画面表示中
	Window window = _activity.getWindow();
	// An inactive window is only logged; the fetch still goes ahead.
	if ((window == null || ! window.isActive()) && (Config.LOG_LEVEL_ > 0)) {
	    Log.d("aid", "skipped; " + "window is inactive");
	}

	// refresh interval to the end
	// (refreshInterval（秒）ごと以下の頻度にならない様にする)
	long now = System.currentTimeMillis();
	// Example: with a 600 s interval and _lastRefreshed at T, every poll before T + 600000 ms
	// returns here.
	if (_lastRefreshed + _refreshInterval * 1000L > now) {
	    if (Config.LOG_LEVEL_ > 0) {
		Log.d("aid", "skipped:"
			+ "(lastRefreshed:" + _lastRefreshed);
	    }
	    return;
	}
	// The time is stamped before fetching, so a failed fetch also waits a full interval before the
	// next try.
	_lastRefreshed = now;
	
	// すでにコンテンツがあっても非同期に次を取得しにいく

	if (Config.LOG_LEVEL_ > 0) Log.v("aid", "sess key:" + _sessionKey);
	// リソースのURLを取得に行く
	final int index = _getIndexNextPhase() ;
	try {
	    if (Config.LOG_LEVEL_ > 0) Log.v("aid", "index:" + index);

	    BannerLoader bnLoader = 
		    new BannerLoader(index,
			    _mediaCode, getCreativeStyle());
	    bnLoader.startSending();
	    if (Config.LOG_LEVEL_ > 0) 
		Log.v("aid", "send started: loader=" + this);
	    final AdContentStub stub = bnLoader.getResult();
	    if (Config.LOG_LEVEL_ > 0) 
		Log.v("aid", "stub:" + stub);
	    // The stub started its own request during parsing, and a separate scheduler task collects
	    // the result so this poll can return first. A null stub, from an unreadable reply, clears
	    // the held content instead.
	    if (stub != null) {
		// Background作業("取得") 
		// 非同期に画面コンテンツを取得しにいく
		Runnable getAdContent = new Runnable() {
		    public void run() {
			AdContent adContent = stub.getResult();
			subtaskStarted(this);
			// idx_ is the server's idx attribute, or the requested index when the reply listed no
			// content; it must match the current phase to be accepted.
			contentLoaded(stub.idx_, adContent);
		    }
		};
		Future<?> f = _sharedScheduler.submit(getAdContent);
		_activeTasks.put(getAdContent, f);
	    } else {
		// リソースのURLが取得できなくてもドントマインド
		failedToLoadAll();
	    }
	} catch (Exception ex) {
	    // Any failure in loading or parsing also clears the held content. The poll never lets an
	    // exception escape, because one would cancel the fixed-delay task for good.
	    if (Config.LOG_LEVEL_ > 0) _logException(ex);
	    // そして、ドントマインド
	    failedToLoadAll();
	}
    }

    /**
     * Example: with _baseIdx 3 and _isIndexShifted false, the expected index is 53. A result for
     * 53 is stored and the phase flips, so the next fetch uses 3 and any late result for 53 is
     * ignored.
     */
    private void contentLoaded(int idx, AdContent content) {
        if (Config.LOG_LEVEL_ > 0) Log.i("aid",
                "Content loaded for idx:" + idx + ", content:" + content);

        synchronized (this) {
            if (_getIndexNextPhase() == idx) {
    	        _switchPhase();
                _adContent = content;
                _lastReceivedIdx = idx;
            }
        }
    }
    
    /**
     * Called on failure and on stop; afterwards hasLoadedContent is false until the next result is
     * accepted.
     */
    private synchronized void clearContentAll(boolean success) {
	_adContent = null;
	_lastReceivedIdx = -1;
    }

    private void failedToLoadAll() {
	if (Config.LOG_LEVEL_ > 0) Log.i("aid", 
		"Failed to load content all");
	clearContentAll(true);
    }

    /**
     * Describes one ad parsed from the banner reply and resolves it to an AdContent. Plain-text
     * ads are built from texts_, image ads are fetched from iconURL_ over HTTP, and results are
     * shared between stubs through a static cache.
     */
    private static class AdContentStub extends HttpAgent<AdContent> {
        /**
         * Server index of this ad, compared with the phase in contentLoaded.
         */
        final int idx_;
        final String key_;
        /**
         * Starts empty so that an absolute path can be appended to it; parseXML fills it from path
         * elements.
         */
        String iconURL_ = "";
        Map<String,String> texts_ = new HashMap<String, String>(5);
        AdContent cachedResult_;
        final CreativeStyle creativeStyle_;
        /**
         * Keyed by key_ followed by the style name, e.g. key abc with PLAIN_TEXT gives
         * abcPLAIN_TEXT, so the same ad is cached once per style.
         */
        static final WeakHashMap<String, AdContent> _sharedContentCache = new WeakHashMap<String, AdContent>(15);

        /**
         * @param idx 
         * @param key CreativeStyle の違いなく広告内容ごとにユニークなID
         */
        AdContentStub(int idx, String key, CreativeStyle s) {
            idx_ = idx;
            key_ = key;
            creativeStyle_ = s;
        }

        public String getText(String name) {
            return texts_.get(name);
        }

        @Override
        protected int getConnectionTimeout() {
            return 30000;
        }

        /**
         * HTTP で二次 URL リクエストを行う情報を含むかどうか
         * @return
         */
        boolean refersExternalContent() {
            // Only non-plain styles need the image request.
            return creativeStyle_ != CreativeStyle.PLAIN_TEXT;
        }

        String putText(String key, String value) {
            return texts_.put(key, value);
        }

        @Override
        public void startSending() {
            AdContent content;
            // Results are shared between stubs through a static cache keyed by the content key
            // plus the creative style. Every access locks the cache because stubs are used from
            // more than one thread.
            synchronized (_sharedContentCache) {
                content = _sharedContentCache.get(key_ + creativeStyle_);
            }
            // On a cache hit, getResult returns the cached content without any request.
            if (content != null) {
                cachedResult_ = content;
                return;
            }

            // Plain text needs no request, because getResult builds the content from texts_.
            if (! refersExternalContent()) {
                return;
            }

            // No image path means no request.
            if (iconURL_ == null || iconURL_.length() == 0 ) {
                return;
            }
            super.startSending();
        }

        @Override
        public AdContent getResult() {
            // 既にリクエスト済みなら返却
            if (cachedResult_ != null) {
                return cachedResult_;
            }

            // Image ads take the HTTP result; a null iconURL_ returns null without touching the
            // cache.
            if (refersExternalContent() ) {
                if (iconURL_ == null) {
                    return null;
                }
                cachedResult_ =  super.getResult();

            } else {
                // Plain-text ads are built locally from the parsed texts.
                AdContent adContent = new AdContent(creativeStyle_);
                adContent.setTexts(texts_);
                cachedResult_ = adContent;
            }

            // The result is stored under the style-specific key for later stubs of the same ad.
            synchronized (_sharedContentCache) {
                _sharedContentCache.put(key_ + creativeStyle_, cachedResult_);
            }
            return cachedResult_;
        }

        @Override
        public String getURLString() {
            if (iconURL_ == null) return null;
            if (iconURL_.length() == 0) return null;

            if (iconURL_.startsWith("http://") || 
                    iconURL_.startsWith("https://")) {
                return iconURL_;
            }
            return baseURL() + iconURL_;
        }

        @Override
        protected AdContent readContentFromResponse(HttpResponse response) 
        throws IllegalStateException, IOException, RuntimeException {
            // レスポンスの Content-Type を MineType とみなすことはあまりよくないので
            // Content-Type ヘッダから外して推測することのほうがよい気もする
            Header[] headers = response.getHeaders("Content-Type");
            // With no Content-Type header the result is null, which getResult passes on.
            if (headers == null || headers.length == 0) return null;
            String contentType = headers[0].getValue();
            InputStream stream = new BufferedInputStream(response.getEntity().getContent());
            // Marks the start so the bytes can be read again after a failed GIF decode; the
            // buffered stream keeps everything read since the mark.
            stream.mark(Integer.MAX_VALUE);
            AdContent adContent = null;

            // Content-Type ヘッダから試みに読めるか試す
            // 読めなければBitmapFactoryの補完機能に期待する（最後の砦）
            if (contentType.startsWith("image/gif")) {
                // GIF replies go through GifDecoder first so that the animation frames are kept.
                adContent = _readStreamAsGifAnim(stream);
            }
            // Either way the remaining cases fall back to BitmapFactory, which detects the format
            // itself; both branches run the same decode.
            if (adContent == null) {
                stream.reset();
                if (contentType.startsWith("image/png") ||
                        contentType.startsWith("image/jpeg")) {
                    adContent = _readStreamAsBitmap(stream);
                } else {
                    // Content-Type ヘッダが想定していないタイプだったが
                    // すべてのフォーマット形式を受け付けてみる
                    adContent = _readStreamAsBitmap(stream);
                }
            }
            return adContent;
        }

        /**
         * Decodes one still image into a single frame with delay 0 and attaches the parsed texts;
         * returns null when BitmapFactory can't decode it.
         */
        protected AdContent _readStreamAsBitmap(InputStream stream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.outHeight = IMAGE_CONTENT_HEIGHT;
            options.outWidth = IMAGE_CONTENT_WIDTH;
            Rect padding = new Rect(0,0,0,0);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, padding , options);
            if (bitmap == null) return null;

            AdContent content = new AdContent(creativeStyle_);
            content.addImage(bitmap, 0);
            content.setTexts(texts_);
            return content;
        }

        /**
         * Adds every frame in order, each with its own delay. Any decoder status other than
         * STATUS_OK returns null, so the caller can retry the stream as a bitmap.
         */
        protected AdContent _readStreamAsGifAnim(InputStream stream) {
            GifDecoder decoder = new GifDecoder();
            decoder.read(stream); 
            if (decoder.status != GifDecoder.STATUS_OK) {
                // GIFDeocoderが自力サポート可能なフォーマットでなかった場合
                // 別処理を試みる（呼び出し側の対処）
                return null;
            }
            int frameCount = decoder.getFrameCount();
            AdContent content = new AdContent(creativeStyle_);
            for (int i = 0; i < frameCount; i++) {
                Bitmap bitmap = decoder.getFrame(i);
                int delay = decoder.getDelay(i);
                content.addImage(bitmap, delay);
            }
            content.setTexts(texts_);
            return content;
        }
    }


    /**
     * Requests the ad description for one index and parses the XML reply into the first
     * AdContentStub it lists.
     */
    private static class BannerLoader extends 
    HttpAgent<AdContentStub> {
        private String _mediaCode;
        private final int _index;
        private final CreativeStyle _style;

        protected BannerLoader(int index,
                String code, CreativeStyle style) {
            _index = index;
            _mediaCode = code;
            _style = style;
        }

        /**
         * The plain-text style adds size=310x310; both forms carry the shared session key and the
         * phase index.
         */
        @Override
        public String getURLString() {
            if (_style == CreativeStyle.PLAIN_TEXT) {
                return baseURL() + _mediaCode 
                        + "/mbget.cgi?ucd="
                        + AdController._sessionKey 
                        + "&idx=" + _index
                        + "&size=310x310";
            } else {
                return baseURL() + _mediaCode 
                        + "/mbget.cgi?ucd="
                        + AdController._sessionKey 
                        + "&idx=" + _index;
            }
        }

        /**
         * Any parse or I/O error is logged and yields null, which refresh_main treats as a failed
         * load.
         */
        @Override
        protected AdContentStub readStream(InputStream stream) {
            XmlPullParser parser = Xml.newPullParser();
            AdContentStub stub = null;
            try {
                parser.setInput(stream, "UTF-8");
                stub = parseXML(parser);
            } catch (Exception e) {
                // 握りつぶし+nullで
                _logException(e);
            }
            return stub;
        }


        // XMLをparseしてURLとテキストをメンバに格納する
        @SuppressWarnings("unused")
        private AdContentStub parseXML(XmlPullParser parser) 
        throws XmlPullParserException, IOException {
            // Walks the parser events, keeping the names of open tags in tags, with tagDepth -1
            // meaning outside any element; the array allows 8 levels of nesting. Example: after an
            // imgbase whose href is B, a content element with idx 7 and key abc holding the path
            // a.png yields a stub with idx_ 7 and iconURL_ B + a.png.
            AdContentStub resultStub = null;
            AdContentStub activeStub = null;
            String activeItemNameAttr = null;
            String[] tags = new String[8];
            int tagDepth= -1;
            String imgbase = null;

            for (   int eventType = parser.getEventType();
                    eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next() 
            ) {
                if (Config.LOG_LEVEL_ > 2) {
                    Log.v("aid", "xml eventType:"  + eventType);
                }
                switch (eventType) {

                case (XmlPullParser.START_TAG) : {
                    tags[++tagDepth] = parser.getName();

                    // A content element is ignored while another stub is still open. A missing idx
                    // makes parseInt throw, which readStream turns into null.
                    if (tags[tagDepth].equals("content")) {

                        if (activeStub == null) {
                            String idxStr = getAttrInParserForName(
                                    parser, "idx");
                            int idx = Integer.parseInt(idxStr);

                            String key = getAttrInParserForName(
                                    parser, "key");
                            activeStub = new AdContentStub(idx, key, _style);
                            if (Config.LOG_LEVEL_ > 0) {
                                Log.v("aid", " new content key:" + activeStub.key_ 
                                        +",idx:" + activeStub.idx_);
                            }
                        }

                    } else if (tags[tagDepth].equals("imgbase")) {
                        // 終始1度のみの出現を期待する
                        imgbase = getAttrInParserForName(parser,
                                "href");

                    } else if (tags[tagDepth].equals("path") 
                            || tags[tagDepth].equals("text")) {
                        // Name of the current path or text element, applied to the text events
                        // that follow it.
                        activeItemNameAttr = 
                            getAttrInParserForName(parser, "name");
                    }
                    break;
                }


                case (XmlPullParser.END_TAG) : {
                    // When a content element closes, the stub's request starts at once, so every
                    // listed ad is fetched and cached even though only the first is returned.
                    if (tags[tagDepth].equals("content")) {
                        // 1広告アイテム終了
                        if (activeStub != null) {
                            activeStub.startSending();

                            // とりあえず 1番目登録された content を返す
                            if (resultStub == null) {
                                resultStub = activeStub;
                            }
                            activeStub = null;
                        }
                    }
                    // Pops the tag stack.
                    tags[tagDepth--] = null;
                    break;
                }

                case (XmlPullParser.TEXT) : {
                    if (tagDepth < 0) {
                        // タグの外のテキスト
                        break;
                    }

                    // テキストとしてbase部を補完したURLを切り取り
                    if (tags[tagDepth].equals("path")) {
                        //テキストから読み取る
                        String pathStr = parser.getText();
                        // Absolute paths are appended to iconURL_, which starts empty. Relative
                        // paths replace it with imgbase plus the path, so imgbase has to appear
                        // before the path.
                        if (pathStr.startsWith("http://") ||
                                pathStr.startsWith("https://")) {
                            activeStub.iconURL_ =  activeStub.iconURL_ + pathStr;
                        } else {
                            activeStub.iconURL_ = imgbase + pathStr;
                        }
                        if (Config.LOG_LEVEL_ > 0) {
                            Log.v("aid", "iconURL:" + activeStub.iconURL_);
                        }
                    } else if (tags[tagDepth].equals("text")) {
                        // Text without a name attribute is stored under the empty name, and text
                        // split over several events is joined.
                        String name = (activeItemNameAttr != null ? 
                                activeItemNameAttr : "");
                        String text = activeStub.getText(name);
                        if (text != null) {
                            text += parser.getText();
                        } else {
                            text = parser.getText();
                        }
                        activeStub.putText(name, text);
                    }
                    break;
                }
                }
            }
            if (resultStub != null) {
                return resultStub;
            }
            // With no content element the result is an empty stub with the requested index and key
            // 0. For plain text it still becomes an AdContent with no texts, and contentLoaded
            // accepts it.
            return new AdContentStub(_index, "0", _style);
        }

        /**
         * Linear search by attribute name; returns null when the attribute is absent.
         */
        private static String getAttrInParserForName(XmlPullParser parser, 
                String name) {
            int c = parser.getAttributeCount();
            for (int i = 0; i < c; i++) {
                if (name.equals(parser.getAttributeName(i))) {
                    return parser.getAttributeValue(i);
                }
            }
            return null;
        }
    }

    /**
     * Asks the click endpoint for the ad's landing page. Only a 301 or 302 counts as success,
     * redirects aren't followed, and the Location header is the result.
     */
    private static class ClickAgent extends HttpAgent<String>
    implements Runnable {
        private AdController _parent;
        private int _index;

        @Override
        public String getURLString() {
            return baseURL() + _parent._mediaCode 
            +   "/click.cgi?idx=" + _index 
            +   "&ucd=" + AdController._sessionKey; 
        }

        @Override
        protected boolean isStatusLineValid(StatusLine statusLine) {
            int sts = statusLine.getStatusCode();
            if (sts == HttpStatus.SC_MOVED_PERMANENTLY
                    || sts == HttpStatus.SC_MOVED_TEMPORARILY) {
                return true;
            }
            return false;
        }

        @Override
        protected boolean shouldRedirectAutomatically() {
            return false;
        }

        @Override
        protected String readContentFromResponse(HttpResponse response) {
            Header[] headers = response.getHeaders("Location");
            if (headers == null || headers.length == 0) return null;
            return headers[0].getValue();
        }


        /**
         * Runs on the scheduler. It removes itself from _activeTasks first, then reports to the
         * controller from this worker thread whether or not it got a URL.
         */
        public void run() {
            _parent.subtaskStarted(this);
            if (Config.LOG_LEVEL_ > 0) Log.v("aid", 
                    "start clickent(" + getURLString() + ")");
            startSending();
            String lpURL = getResult();
            if (Config.LOG_LEVEL_ > 0) Log.v("aid", 
                    "clickent(" + getURLString() + ")" 
                    + " \n lpURL: " + lpURL);

            if (lpURL != null) {
                _parent.clickAgentDidReceiveLpUrl(lpURL, _index);
            } else {
                _parent.clickAgentDidFailToReceiveLpUrl(_index);
            }
        }
    }

    /**
     * May run on the scheduler thread or, for a cached URL, on the tapping thread. The page is
     * opened through _appHandler, so the dialog is dismissed and the Activity started on the
     * Handler's thread.
     */
    private void clickAgentDidReceiveLpUrl(String lpURL, int index) {
        final String interURL = wrapLpURL(lpURL);
        if (Config.LOG_LEVEL_ > 0) Log.v("aid", "interURL: " + interURL);
        AdDialogInfo dialogInfo = _getActiveDialogInfo();
        if (dialogInfo != null) {
            dialogInfo._lpURL = lpURL; //この起動処理で失敗してもキャッシュする
        }
        if (_clickentListener != null) {
            _clickentListener.didReceiveLpUrl(this, index);
        }

        _appHandler.post(new Runnable(){
            public void run() {
                if (Config.LOG_LEVEL_ > 0) 
                    Log.v("aid", "now open url: " + interURL);

                try {
                    if (_activeDialog != null && _activeDialog.isShowing()) {
                        _activeDialog.dismiss();
                        _activeDialog = null;
                    }
                    openURL(interURL); // 実際はインテント発行・・・
                } catch (Exception ex) {
                    _logException(ex);
                }
            }
        });
        // Clearing the future ends the active touch process that hasActiveTouchProcess reports.
        _pendingClickResult = null;
    }

    private void clickAgentDidFailToReceiveLpUrl(int index) {
        if (_clickentListener != null) {
            _clickentListener.didFailToLoad(this, index);
        }
        _pendingClickResult = null;
    }

    /**
     * The landing URL is encoded whole, so its own ? and & stay inside the url parameter of the
     * jump request.
     */
    private String wrapLpURL(String lpURL) {
        String encodedURL;
        encodedURL = Uri.encode(lpURL);

        return HttpAgent.baseURL() + _mediaCode 
        +   "/jump.cgi?url=" +   encodedURL 
        + "&bt=g&ucd=" + _sessionKey;
    }


    /**
     * Reports that the ad with the given index was shown; up to 200 bytes of the reply body are
     * read and otherwise ignored.
     */
    private static class ImpReportAgent extends HttpAgent<String> {
        private final String _mediaCode;
        private final int _index;

        private ImpReportAgent(String mediaCode, int index) {
            _index = index;
            _mediaCode = mediaCode;
        }

        @Override
        public String getURLString() {
            return baseURL() + _mediaCode +
            "/mbshown.cgi"
            + "?idx=" + _index
            + "&ucd=" + AdController._sessionKey;
        }

        @Override
        protected String readStream(InputStream stream) {
            final byte[] buf = new byte[200];
            String res = null;
            try {
                // A single read of at most 200 bytes, so a longer reply is cut.
                int len = stream.read(buf);
                res = new String(buf, 0, len);
            } catch (IOException e) {
                _logException(e);
            } finally {
                // 閉じるだけ
                try {
                    stream.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }
            return res;
        }
    }

    /**
     * Only logs; the early return in refresh_main leaves the retry to the next poll.
     */
    private void failedToLoadSessionKey(SessKeyLoader loader) {
	if (Config.LOG_LEVEL_ > 0) Log.i("aid",
		"failedToLoadSessionKey");
    }

    /**
     * Fetches the session key; whatever a single read of up to 200 bytes returns is used as the
     * key as-is.
     */
    private static class SessKeyLoader extends HttpAgent<String> {
	@Override
	public String getURLString() {
	    return baseURL() + "getsess/g";
	}

	@Override
	protected String readStream(InputStream stream) {
	    final byte[] buf = new byte[200];
	    String sessKey = null;
	    try {
		int len = stream.read(buf);
		sessKey = new String(buf, 0, len);
	    } catch (IOException e) {
		_logException(e);
	    } finally {
		// 閉じるだけ
		try {
		    stream.close();
		} catch (IOException ex) {
		    // do nothing
		}
	    }
	    return sessKey;
	}
    }

    /**
     * Removes a finished or running subtask, so stopPreloading won't cancel it and the map doesn't
     * keep it.
     */
    private void subtaskStarted(Runnable r) {
	_activeTasks.remove(r);
    }
    
    /**
     * Parses the URL as an Intent URI and starts it in a new task; returns false on bad syntax, a
     * result the caller ignores.
     */
    private boolean openURL(String urlString) {
        Intent intent;
        try {
            intent = Intent.parseUri(urlString, 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            Log.i("aid", "Could not opwn url:" + e.getMessage());
        }
        return false;
    }

    private void _switchPhase() {
	// Each accepted result flips the phase, so requests alternate between the two indexes.
	_isIndexShifted = (_isIndexShifted ? false : true);
    }

    /**
     * Indexes 0..49 form one phase and 50..99 the other, so with _baseIdx 3 requests alternate
     * between 53 and 3, and no two live controllers share an index.
     */
    private int _getIndexNextPhase() {
	return (_isIndexShifted ? _baseIdx : _baseIdx + 50);
    }

    /**
     * Returns the slot to the shared table once the controller is collected; the System.gc call in
     * _reserveBaseIndex relies on this.
     */
    protected void finalize() throws Throwable {
	if (_baseIdx >= 0) _releaseIndex(_baseIdx);
	super.finalize();
    }
    

    /*********** viewers ************/
    private static final void _logException(Exception e) {
	Log.w("aid", "Exception:" + e);
	e.printStackTrace();
    }

    
    /*********** subclassing hooks************/
    protected void dialogDidCreated(Dialog dialog) {        
    }
    
    protected void dialogDidShow(Dialog dialog) {
        
    }


    /**
     * By default the detail button goes to processTouch; an override that skips super loses click
     * handling.
     */
    protected void dialogDetailButtonWasClicked(Dialog dialog, View view) {
        processTouch();
    }


    protected void dialogCloseButtonWasClicked(Dialog dialog, View view) {
        dialog.dismiss(); 
    }


    /**
     * Quitting also finishes the Activity.
     */
    protected void dialogQuitButtonWasClicked(Dialog dialog, View view) {
        dialog.dismiss();
        _activity.finish();
    }


    /*********** property accessers************/
    
    public final synchronized AdContent getLoadedContent() {
        return _adContent;
    }
    
    public Activity getActivity() {
        return _activity;
    }

    public void setDialogBlocker(DialogBlocker blocker) {
        _dialogBlocker = blocker;
    }
    
    public DialogBlocker getDialogBlocker() {
        return _dialogBlocker;
    }
    
    /**
     * Affects only later fetches; content already loaded keeps its own style, which showDialog
     * uses to choose the factory.
     */
    public void setCreativeStyle(CreativeStyle creativeStyle) {
        _creativeStyle = creativeStyle;
    }

    public CreativeStyle getCreativeStyle() {
        return _creativeStyle;
    }
    
    /**
     * Built lazily on the first call with a factory for each style; later calls reuse them.
     */
    static AdDialogFactory getDialogFactoryForStyle(CreativeStyle style) {
        if (_sharedDialogFactoryMap == null) {
            _sharedDialogFactoryMap = new EnumMap<CreativeStyle, AdDialogFactory>(CreativeStyle.class);
            _sharedDialogFactoryMap.put(CreativeStyle.PLAIN_TEXT, new AdDialogFactoryPlainText());            
            _sharedDialogFactoryMap.put(CreativeStyle.POPUP_IMAGE, new AdDialogFactoryPopupImage());
        }
        return _sharedDialogFactoryMap.get(style);
    }

    
    /*********** public interfaces************/
    static AdContent getAlternativeContent() {
        // Rotates the list: with [A, B, C] it returns A and leaves [B, C, A], so successive calls
        // cycle through the items. The list must not be empty.
        AdContent content;
        synchronized (_sharedAltAdContents) {
            content = _sharedAltAdContents.remove(0);
            _sharedAltAdContents.add(content);
        }
        return content;
    }
    
    public void showDialog(DialogType situation) {

	if (Config.LOG_LEVEL_ > 1) {
	    Log.v("aid", "show dialog requested: "+ situation);
	}
    
	
	// Counted before the blocker decides, so blocked attempts count too; a null situation is
	// counted in neither counter.
	if (situation == DialogType.ON_DEMAND) {
	    _countAttemptsToShow_onDemand++;
	} else if (situation == DialogType.ON_EXIT) {
	    _countAttemptsToShow_onExit++;
	}

	boolean shouldOpen = true;
	// A blocker that returns true cancels the dialog before anything is built.
	if (_dialogBlocker != null) {
	    if (_dialogBlocker.shouldBlock(this, situation)) {
		shouldOpen = false;
	    }
	}
	if (Config.LOG_LEVEL_ > 0) 
	    Log.v("aid", "should open dialog : " + shouldOpen);
	if (! shouldOpen) {
	    return ;
	}

        // ダイアログ表示処理
		        	
        // The content is read, the dialog built from it and its index taken under the lock that
        // contentLoaded and clearContentAll take, so a result from the scheduler thread can't land
        // in between and leave the dialog showing one ad under another's index (or none).
        Dialog dialog;
        int shownIdx;
        synchronized (this) {
            CreativeStyle contentStyle;
            if (hasLoadedContent()) {
                contentStyle = _adContent.getCreativeStyle();
            } else {
                contentStyle = CreativeStyle.PLAIN_TEXT;
            }
            AdDialogFactory dialogFactory = getDialogFactoryForStyle(contentStyle);
            dialog = dialogFactory.createDialog(this, situation);
            // -1 means no loaded content and marks the dialog as alternative content in
            // AdDialogInfo.
            shownIdx = hasLoadedContent() ? _lastReceivedIdx : -1;
        }
        // The hook is called even when the factory returned null.
        dialogDidCreated(dialog);
        if (dialog == null) {
            return;
        }
        
        AdDialogInfo info = new AdDialogInfo();
        info._contentIdx = shownIdx;
        // The info is registered before show, so a tap right after showing finds it.
        _adDialogInfoMap.put(dialog, info);
        dialog.show();
        _activeDialog = dialog;
        
        // Only a real ad is reported as an impression, and only a real ad triggers a fresh fetch
        // at the next poll.
        if (! info.isAlternativeContent()) {
           //インプレッション送信					    
            ImpReportAgent agent = 
                new ImpReportAgent(_mediaCode,  info._contentIdx);
            agent.startSending();
            
            // 次のコンテンツ取得
            refresh();
        }

        dialogDidShow(dialog);
    }

    /**
     * Counts every request since construction, including blocked ones and ones whose dialog
     * couldn't be created.
     */
    public int countAttemptsToShowDialog() {
	return _countAttemptsToShow_onDemand + _countAttemptsToShow_onExit;
    }

    /**
     * Any other value, null included, throws.
     */
    public int countAttemptsToShowDialogOfType(DialogType type) {
	if (type == DialogType.ON_DEMAND) {
	    return _countAttemptsToShow_onDemand ;
	} else if (type == DialogType.ON_EXIT) {
	    return _countAttemptsToShow_onExit;
	} else {
	    throw new IllegalArgumentException(
		    "Unknown type:" + type);
	}
    }

    /** ユーザーのタッチイベントを処理中か
     * @return
     * true : 処理中
     *     <br>false : それ以外
     */
    public boolean hasActiveTouchProcess() {

	// true only while a ClickAgent submitted by processTouch has neither finished nor been
	// cancelled.
	if (_pendingClickResult == null) {
	    return false;
	}
	if (_pendingClickResult.isCancelled()) {
	    // 取消済み
	    return false;
	}
	if (_pendingClickResult.isDone()) {
	    // 完了
	    return false;
	}
	return true;
    }

    /**
     * mediaコードのバリデーションを行う<br>
     * mediaコードは 2~63文字 かつ アルファベット大小字、数字 および アンダースコア、ハイフン、ドットで構成される
     * @param mediaCode 検証対象文字列
     * @return 正当なmediaコードの場合はtrue、誤っている場合はfalse
     */
    public static final boolean isValidMediaCode(String mediaCode) {
	// Example: ab and media.code-1 pass; a (too short), a b (space) and null fail.
	if (mediaCode == null) {
	    return false;
	}
	if (mediaCode.length() < 2) {
	    return false;
	} else if (mediaCode.length() > 63) {
	    return false;
	} else if (! mediaCode.matches("^[a-zA-Z0-9_\\-\\.]+$")) {
	    return false;
	}
	return true;
    }

    
    /*********** logic statements************/
    private final void processTouch() {
        // Example: a tap at 10.000 s is handled and one at 10.600 s is dropped; two taps 1000 ms
        // or more apart are both handled.
        long timestampNow = System.currentTimeMillis();
        if (_lastTouched + 1000 > timestampNow) {
            // 連続操作は無視(二重クリック防止)
            return;
        }
        _lastTouched = timestampNow;

        // With no dialog showing there is nothing to act on.
        AdDialogInfo info = _getActiveDialogInfo();
        if (Config.LOG_LEVEL_ > 0) Log.v("aid", 
                "processTouch/ dialogInfo:" + info);
        if  (info == null) {
            Log.w("aid", "Could not get info");
            return;
        }
            
        // HTTPクライアント
        // ブラウザ起動
        if (info.isAlternativeContent()) {
            // For alternative content the dialog's contents are replaced with the alternative
            // service instead of sending a click request.
            AlternativeServiceDialog.replaceContent(
                    _activity, _activeDialog, _mediaCode, _sessionKey);
        } else {
            // A landing URL cached by an earlier click is reused without a new request.
            if (info._lpURL != null) {
                clickAgentDidReceiveLpUrl(info._lpURL, info._contentIdx);
                return;
            }

            // await on worker thread
            ClickAgent clickent = new ClickAgent();
            clickent._parent = this;
            clickent._index = info._contentIdx;
            // The click request runs on the shared scheduler; its Future lets stopPreloading
            // cancel it and hasActiveTouchProcess track it.
            Future<?> f = _sharedScheduler.submit(clickent);
            this._activeTasks.put(clickent, f);
            _pendingClickResult = f; // ok
        }
    }

    
    /*********** types************/
    public enum CreativeStyle {
        /**
         * 画像をポップアップ表示する広告<br>
         * <br>
         */
        POPUP_IMAGE,

        /**
         * プレーンテキストの広告<br>
         * <br>
         * 画像を取得しないため最も軽い動作となる
         */
        PLAIN_TEXT,
    }

    /**
     * Lets the app veto a dialog for each situation; when shouldBlock returns true, showDialog
     * stops.
     */
    public interface DialogBlocker {
        public boolean shouldBlock(AdController controller, DialogType situation);
    }


    /**
     * Record kept for each dialog: the content index it showed, -1 for alternative content, and
     * the landing URL once a click has obtained one.
     */
    private static class AdDialogInfo {
        public String _lpURL;
        private int _contentIdx;
        
        public boolean isAlternativeContent() {
            if (_contentIdx < 0) {
                return true;
            }
            return false;
        }
        
        public String toString() {
            return super.toString() + "{"
                    + "_contentIdx:" + _contentIdx
                    + ", _lpURL:" + _lpURL
                    + "}";
        }
    }


    void setClickAgentResultListener(ClickAgentResultListener clickentListener) {
        _clickentListener = clickentListener;
    }
    
    /**
     * Called on the thread that received the click result, before the landing page is opened.
     */
    interface ClickAgentResultListener {
        public void didReceiveLpUrl(AdController controller, int idx);
        
        public void didFailToLoad(AdController controller, int idx);
        
    }
}
