package jp.talmetor.aid;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A thin wrapper around HTTP agent
 */
abstract class HttpAgent<T> {
    /**
     * Register the information of the given package.
     *
     * @param packageInfo package information to register
     */
    protected static void registerPackageInfo(PackageInfo packageInfo) {
        if (_pkgInfo != null) return;

        _pkgInfo = packageInfo;

        String pkgName;
        pkgName = _pkgInfo.packageName;

        int pkgVersion;
        pkgVersion = _pkgInfo.versionCode;

        _uaAppInfoSuffix = new StringBuilder()
                .append(" ")
                .append(pkgName)
                .append("/")
                .append(pkgVersion)
                .toString();
    }

    /*
     * Property
     */
    /**
     * Returns a base URL.
     *
     * @features The base URL is determined by {@link Config#BASE_URL_} value.
     * @return a string which is a URL
     */
    protected static String baseURL() {return _baseURL;}

    /**
     * Returns a configured instance of HttpGet.
     *
     * The {@link #getURLString()} is used for creating a HttpGet instance.
     *
     * @return a HttpGet instance
     */
    protected HttpGet makeHttpGet() {
        String urlString;
        urlString = getURLString();

        // Setup request
        HttpGet request;
        request = new HttpGet(urlString);

        // Setup header
        request.addHeader("User-Agent", getUserAgentString());

        // Locale
        String localeStr;
        localeStr = Locale.getDefault().toString();
        if (localeStr != null) {
            request.addHeader("Accept-Language", localeStr.replace('_', '-'));
        }

        return request;
    }

    /*
     * Contract methods
     */
    /**
     * Returns a valid request URL string.
     *
     * @return the valid URL string
     * @features The returned value will be used in {@link #makeHttpGet()}.
     */
    public abstract String getURLString();

    /**
     * Return whether the client will automatically follow redirects.  Returns true by default.
     * @return boolean
     */
    protected boolean shouldRedirectAutomatically() {
        return true;
    }

    /**
     * Returns a valid string used as a value of user-agent parameter in HTTP request header
     *
     * In default implementation, returns representation of the standard user-agent string.
     *
     * @return a string instance
     */
    protected String getUserAgentString() {
        return _baseUAString + _uaAppInfoSuffix;
    }

    /**
     * Returns number specifying the timeout value to be used in milliseconds
     *
     * In default implementation, the timeout value is 10000 (=10sec).
     *
     * @return A number of milliseconds. 0 enforces infinite timeout.
     */
    protected int getConnectionTimeout() {return 10000;}

    /**
     * Returns whether the given status line may be read content or not;
     *
     * In default implementation, the status will be readable if 200 (OK) is received.
     *
     * @param statusLine a HTTP status-line object instance
     */
    protected boolean isStatusLineValid(StatusLine statusLine) {
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) return true;

        return false;
    }

    protected T readStream(InputStream stream) {return null;}

    /*
     * Implementation maintenance - traffic interface
     */
    public void startSending() {
        Loader<T> loader;
        loader = new Loader<T>();

        HttpGet request;
        request = makeHttpGet();

        loader.request = request;
        loader.parent = this;

        // Create HttpClient with parameters
        HttpParams params;
        params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, shouldRedirectAutomatically());

        // Timeouts
        int timeout;
        timeout = getConnectionTimeout();
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);

        // Extract and hold client
        DefaultHttpClient httpClient;
        httpClient = new DefaultHttpClient(params);
        loader.httpClient = httpClient;

        _pendingResult = _exec.submit(loader);
    }

    public boolean cancel() {
        if (_pendingResult == null) return false;
        return _pendingResult.cancel(true);
    }

    /**
     * Returns the result
     * 
     * May return NULL
     */
    public T getResult() {
        try {
            return _pendingResult.get(getConnectionTimeout() + 1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Interrupted: the flag is kept for the caller.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            _handleException(e);
        } catch (TimeoutException e) {
            _handleException(e);
        }

        return null;
    }

    /*
     * Implementation maintenance
     */
    protected T handleResponse_(HttpResponse response, Loader<T> loader) {
        try {
            StatusLine statusLine;
            statusLine = response.getStatusLine();

            if (!isStatusLineValid(statusLine)) return null;
            return readContentFromResponse(response);
        } catch (IllegalStateException e) {
            _handleException(e);
        } catch (IOException e) {
            _handleException(e);
        } finally {
            try {
                loader.httpClient.getConnectionManager().shutdown();
            } catch (RuntimeException e) {
                if (Config.LOG_LEVEL_ > 0) {
                    Log.v(Config.LOG_TAG_, new StringBuilder()
                            .append("Exception:")
                            .append(e)
                            .append("/")
                            .append(Arrays.toString(e.getStackTrace()))
                            .toString());
                }
            }
        }

        return null;
    }

    protected T readContentFromResponse(HttpResponse response) throws IllegalStateException, IOException, RuntimeException {
        // Read content
        T result;
        result = readStream(response.getEntity().getContent());

        return result;
    }

    private void _handleException(Exception e) {
        if (Config.LOG_LEVEL_ > 0) {
            String urlString;
            urlString = getURLString();

            Log.w(Config.LOG_TAG_, new StringBuilder()
                    .append("Exception on load:")
                    .append(urlString)
                    .append(" ;")
                    .append(e.getMessage())
                    .toString());

            e.printStackTrace();
        }
    }

    /**
     * Executes the request on the executor and hands the response to the parent agent.
     *
     * @param T return type of HttpAgent's feature
     */
    private static class Loader<T> implements Callable<T> {
        public T call() throws Exception {
            if (Config.LOG_LEVEL_ > 1) {
                Log.v(Config.LOG_TAG_, new StringBuilder()
                        .append(" loader.call() ; parent:")
                        .append(parent)
                        .toString());
            }

            HttpResponse response;
            try {
                response = httpClient.execute(request);
            } catch (Exception e) {
                // handleResponse_ is not reached, so the connection is shut down here
                httpClient.getConnectionManager().shutdown();
                throw e;
            }

            if (Config.LOG_LEVEL_ > 0) {
                Log.v(Config.LOG_TAG_, new StringBuilder()
                        .append(" loader.call() ; respoonse:")
                        .append(response)
                        .toString());
            }

            T result;
            result = parent.handleResponse_(response, this);

            return result;
        }

        /**
         * The request to execute
         */
        protected HttpGet request;

        /**
         * To close connection manually
         */
        protected DefaultHttpClient httpClient;

        /**
         * The agent which handles the response
         */
        protected HttpAgent<T> parent;
    }

    /*
     * Implementation maintenance - utility
     */
    private static PackageInfo _pkgInfo = null;
    private static String _uaAppInfoSuffix = "";

    private static final String _baseURL = Config.BASE_URL_;

    private static String _baseUAString;

    private static ExecutorService _exec = Executors.newCachedThreadPool();
    private Future<T> _pendingResult = null;

    static {
        // Prepare _baseUAString
        String model;
        String release;
        String brand;
        model = Build.MODEL;
        release = Build.VERSION.RELEASE;
        brand = Build.BRAND;

        String uaStr;
        uaStr = String.format(
                "Mrd/1.2.1L (Linux; U; Android %s; %s %s)",
                release,
                brand, model
        );
        _baseUAString = uaStr;
    }
}
