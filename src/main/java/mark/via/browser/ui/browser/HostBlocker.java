/*
 * Process-wide singleton that decides whether a URL should be blocked as an ad. It draws on a
 * fixed list of hosts, a hosts file bundled as an asset, a user hosts.txt in public Downloads, and
 * lists of URL substrings that force a URL to be allowed or blocked. Both hosts files are parsed
 * on the shared cached executor, so lookups made before a read ends see a partly filled set.
 * refresh reads the ad-block setting again and reloads the user file whenever its modification
 * time differs from the one last recorded.
 */
package mark.via.browser.ui.browser;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mark.via.browser.constants.Constants;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.util.IntentUtils;

public class HostBlocker {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile HostBlocker instance;

    /**
     * Static sets are shared by every instance and are loaded only while still empty. The two that
     * a worker fills are synchronized, as pages read them meanwhile.
     */
    private static final Set<String> blockedHosts=Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> defaultHosts=Collections.synchronizedSet(new HashSet<String>());
    /**
     * Filled once from a constant array and only read after that, so it is not synchronized.
     */
    private static final Set<String> knownAdHosts=new HashSet<>();
    private static final Locale locale=Locale.getDefault();

    private final AppSettings settings;
    private boolean enabled;
    /**
     * Modification time of the user hosts file at its last load; it stays zero if the file could
     * neither be found nor created.
     */
    private long mLastModified;
    private File mHostsFile= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"hosts.txt");


    public static HostBlocker getInstance(Context context) {
        if (instance == null) {
            synchronized (HostBlocker.class) {
                if (instance == null) {
                    // Only this first call uses the context; later calls ignore it.
                    instance = new HostBlocker(context);
                }
            }
        }
        return instance;
    }

    private HostBlocker(Context context) {
        if(mHostsFile.exists()){
            mLastModified= mHostsFile.lastModified();
        }else{// When Hosts file does not exists
            try {
                if(mHostsFile.createNewFile()){
                    mLastModified= mHostsFile.lastModified();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        settings=AppSettings.getInstance(context);
        enabled=settings.isAdBlockEnabled();
        if(knownAdHosts.isEmpty()) loadKnownAdHosts();
        if(defaultHosts.isEmpty()) loadAssetHosts(context);
        if(blockedHosts.isEmpty()) loadExternalHosts();
    }

    public void refresh(){
        enabled=settings.isAdBlockEnabled();
        if(mHostsFile!=null && mHostsFile.exists() &&mLastModified!= mHostsFile.lastModified()){
            loadExternalHosts();
            mLastModified= mHostsFile.lastModified();
        }
    }

    private void loadKnownAdHosts(){
        final String[] hosts={"youku.com","iqiyi.com"};
        Collections.addAll(knownAdHosts, hosts);
    }

    private void loadExternalHosts(){
        try {
            // Clears the set before the asynchronous refill starts, so blocked hosts are briefly
            // empty during a reload.
            blockedHosts.clear();
            if(mHostsFile==null){
                mHostsFile= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"hosts.txt");
            }
            readHostsInto(new InputStreamReader(new FileInputStream(mHostsFile), Constants.UTF8_CHARSET),blockedHosts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAssetHosts(Context context){
        try {
            AssetManager assetManager= context.getAssets();
            readHostsInto(new InputStreamReader(assetManager.open("hosts.txt"),Constants.UTF8_CHARSET),defaultHosts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readHostsInto(final InputStreamReader is, final Set<String> collection){
        // Returns at once; the reader is consumed and closed on the worker thread.
        BrowserApp.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BufferedReader bReader = null;
                try {
                    bReader = new BufferedReader(is);
                    String line;
                    while ((line = bReader.readLine()) != null) {
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            line = line.replace("127.0.0.1", "").replace("0.0.0.0", "").replace("::1", "");
                            line = line.replace("\t", "");
                            int hashIndex=line.indexOf("#");
                            if(hashIndex>=0){
                                line=line.substring(0,hashIndex);
                            }
                            line = line.trim().toLowerCase(locale);
                            if(line.isEmpty() || line.equals("localhost")) continue;
                            // While spaces remain, keeps only the text after the last space, e.g.
                            // "a b c" ends as "c".
                            while (line.contains(" ")) {
                                line = line.substring(line.indexOf(" "), line.length()).trim();
                            }
                            collection.add(line.trim());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (bReader != null) {
                        try {
                            bReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public boolean isBlocked(String url) {
        // The fixed host list blocks even when ad blocking is off; only isAdUrl follows the
        // setting.
        String host=IntentUtils.extractHost(url).toLowerCase(locale);
        return knownAdHosts.contains(host)|| isAdUrl(url);
    }

    public boolean isAdUrl(String url) {
        if (!enabled || TextUtils.isEmpty(url)) {
            return false;
        }
        String domain= IntentUtils.extractDomain(url,false).toLowerCase(locale);
        String host = IntentUtils.extractHost(url).toLowerCase(locale);
        // Strips the scheme and lowercases the rest; a URL without "://" keeps its case.
        if(url.contains("://")) url=url.substring(url.indexOf("://")+3).toLowerCase(locale);
        // Allow patterns are tested before block patterns, so "iqiyi.com/ad/" wins over "/ad/" for
        // the same URL.
        for (String pattern : allowedUrlPatterns) {
            if(url.contains(pattern)) return false;
        }

        for (String pattern : adUrlPatterns) {
            if (url.contains(pattern))return true;
        }
        // Otherwise blocks on an exact match of the host, the domain or the scheme-less URL in
        // either the bundled set or the user set.
        return defaultHosts.contains(host) || defaultHosts.contains(domain) || defaultHosts.contains(url)
        || blockedHosts.contains(host) || blockedHosts.contains(domain) || blockedHosts.contains(url);
    }


    private static final String[] adUrlPatterns={
            "/ad.gif","/images_ad/","/images/ad_", "/js/ads/",
            "/ad_js/","/ads/","/ad/","/ad.js?",
            "public/js/duileft.js","public/js/duiright.js", "public/js/floatleft.js","public/js/floatright.js",
            "myjs/alljs.js","myjs/tongji.js","myjs/playting.js","myjs/playqian.js","/images/uaredirect.js"
    };
    private static final String[] allowedUrlPatterns={
            "iqiyi.com/ad/","v.sm.cn/mobile/","adblock"
    };
}
