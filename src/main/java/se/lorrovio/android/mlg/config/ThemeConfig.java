/*
 * An activity that shows a catalogue of themes, shows one theme's details and installs or applies
 * it. onCreate builds the views and waits for the disclaimer before calling loadArticles. On an
 * app upgrade, loadArticles seeds private storage from the bundled articles.xml, then parses it
 * into themes, fills the list through buildThemeList and starts a background update check.
 * downloadArticles and downloadArticleList fetch a fresh XML, store it and post the result to the
 * handler as message codes. The static helpers share state through the ThemeConfig passed to them
 * and through the static fields instance, applyWallpaper and scale.
 */
package se.lorrovio.android.mlg.config;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.main.Article;
import se.lorrovio.android.mlg.main.ArticleAdapter;
import se.lorrovio.android.mlg.main.ArticleParser;
import se.lorrovio.android.mlg.main.ImageLoader;
import se.lorrovio.android.mlg.main.MakeLookGood;

/**
 * The listener interfaces are implemented with empty bodies. Real clicks go through the listener
 * fields and the handler below, each of which is built with a reference to this activity.
 */
public class ThemeConfig
    extends Activity
    implements View.OnClickListener, View.OnTouchListener
    {
    /**
     * Created anew by each downloadArticles call, replacing the previous reference.
     */
    ProgressDialog progressDialog;
    LayoutInflater inflater;
    /**
     * The switcher's first child is the theme list and its next child is the details view.
     * showTheme calls showNext and back navigation calls showPrevious, so these calls must stay
     * paired.
     */
    ViewSwitcher switcher;
    /**
     * Its adapter is set in loadArticles. downloadArticleList casts getAdapter() to
     * ArticleAdapter, so the adapter must exist before a download runs.
     */
    ListView themeList;
    ImageLoader thumbnailLoader;
    /**
     * The most recently created activity, set in onCreate before loadArticles runs. refreshThemes
     * and dialogs 1 and 2 reach the activity through it.
     */
    static ThemeConfig instance;
    /**
     * True when some article needs a newer app versionCode than the installed one. It decides
     * whether the info box shows the app update text.
     */
    boolean updateAvailable = false;
    /**
     * Parsed articles in file order, without header items. buildThemeList reorders a copy of this
     * vector, not the vector itself.
     */
    Vector themes = new Vector(0);
    /**
     * Non-null only while the details view is showing. onKeyDown, onResume and downloadArticles
     * test it to tell which view is visible.
     */
    Article selectedTheme = null;
    /**
     * Static, so installTheme can read it after the dialog has closed. Building dialog 1 resets it
     * to true each time.
     */
    static boolean applyWallpaper = false;
    /**
     * Set when the bundled articles.xml replaces the stored copy, so that the next parse rewrites
     * the numbered theme sources. It is cleared once that rewrite is done.
     */
    private boolean articlesChanged = false;
    /**
     * Set to true in onResume. Nothing in this class sets it back to false.
     */
    public static boolean resumed = false;
    // Scale factor for the screen density
    public static float scale = 1.0f;
    
    private final AdapterView.OnItemClickListener itemClickListener =
        new ThemeItemClickListener(this);

    private final View.OnClickListener dialogClickListener = 
        new DialogClickListener(this);
    
    /**
     * Attached to the details button for themes with a negative installed version, and to the info
     * box when the selected theme has an update.
     */
    final View.OnClickListener installClickListener =
        new InstallClickListener(this);
    
    /**
     * Attached to the info box whenever updateAvailable is true.
     */
    final View.OnClickListener appUpdateClickListener =
        new UpdateClickListener(this);

    /**
     * Used by the details button when a managed theme is not the stored "theme" preference.
     */
    final View.OnClickListener applyClickListener =
        new ShowFirstDialogClickListener(this);
    
    /**
     * Used by the details button when the managed theme is already the stored "theme" preference.
     */
    final View.OnClickListener wallpaperClickListener =
        new ShowSecondDialogClickListener(this);
 
    /**
     * Receives these codes from this class: 4 from refreshThemes, 2 with a built theme list from
     * downloadArticleList, and 3 when that download fails.
     */
    Handler handler = new ConfigHandler(this); 
    
    // Copies a stream into a file in the app's private filespace
    final void writeToFile(InputStream in, String path)
        {
        FileOutputStream out = null;
        try
            {
            out = openFileOutput(path, Context.MODE_PRIVATE);
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1. A read of zero bytes writes
            // nothing and keeps looping.
            int len = in.read(buf, 0, 1024);
            while (len >= 0)
                {
                out.write(buf, 0, len);
                len = in.read(buf, 0, 1024);
                }
            }
        catch (Exception e)
            {
            // Errors are only logged, so a failed copy can leave a partial file and the caller
            // gets no signal.
            Log.d("ThemeConfig", e.toString());
            }
        finally
            {
            // Both streams are closed here. The input is closed even if the output could not be
            // opened, so callers must not reuse the stream afterwards.
            if (out != null) try { out.close(); } catch (IOException e) { Log.d("ThemeConfig", e.toString()); }
            try { in.close(); } catch (IOException e) {}
            }
        }

    // Stores the chosen theme and applies it; a theme that fails the check is flagged as piracy
    static void installTheme (ThemeConfig config, String source)
        {
        // The new source is saved before the check, so it stays stored in both branches below.
        SharedPreferences.Editor prefEd = config.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).edit();
        prefEd.putString("theme", source);
        prefEd.commit();
        // An empty source skips the check and goes straight to refreshTheme.
        if (source.length() > 0 && ResourceManager.checkTheme(config, source) == -1)
            {
            // In this branch the code sets the static flag, records a preference flag and logs an
            // analytics event. It then finishes like the normal branch, but without refreshTheme
            // or the wallpaper.
            ResourceManager.piracyDetected = true;
            SharedPreferences.Editor mainEd = config.getSharedPreferences("Make Look Good", Context.MODE_PRIVATE).edit();
            mainEd.putBoolean("SAIL_THE_SEVEN_SEAS", true);
            FlurryAgent.logEvent("Piracy detected");
            mainEd.commit();
            config.setResult(RESULT_OK, new Intent());
            config.finish();
            // Widgets are refreshed through the application context because the activity has just
            // been finished.
            WidgetRefresher.refreshAll(config.getApplicationContext());
            }
        else
            {
            ResourceManager.refreshTheme(config);
            // The wallpaper follows only when the flag that dialog 1 set to true is still true.
            if (applyWallpaper)
                {
                ResourceManager.applyWallpaper(config);
                }
            // The result is set before finish so that the caller receives RESULT_OK.
            config.setResult(RESULT_OK, new Intent());
            config.finish();
            WidgetRefresher.refreshAll(config);
            }
        }

    // Shows the details of a theme and sets up the install button
    static void showTheme (ThemeConfig config, Article article)
        {
        // A null article does nothing, leaving the list view in place.
        if (article != null)
            {
            // Stored first so that the update check below and onResume see this theme.
            config.selectedTheme = article;
            WebView themeText = (WebView) config.findViewById(R.id.ThemeText);
            Log.d("ThemeConfig", article.getContent());
            themeText.setBackgroundColor(Color.TRANSPARENT);
            // The HTML is loaded with the asset folder as its base URL, so relative references
            // resolve against the bundled assets.
            themeText.loadDataWithBaseURL("file:///android_asset/", article.getContent(), "text/html", "utf-8", null);
            if (article.getSource() != null)
                {
                String url = article.getSource();
                // The applied theme's source, or an empty string when none is stored. It is
                // compared with this article's source to choose the button.
                String oldUrl = config.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).getString("theme", "");
                Button applyButton = (Button) config.findViewById(R.id.InstallButton);
                applyButton.setVisibility(View.VISIBLE);
                // A negative installed version means updateThemeProvider did not report the theme as managed.
                // The button then shows the buy text and uses the install listener.
                if (article.getInstalledVersion() >= 0)
                    {
                    // Example: stored "x" and article source "x" with installed version 0 gives
                    // the set-wallpaper text. Source "y" would give the apply text instead.
                    if (oldUrl.equals(url))
                        {
                        applyButton.setText(R.string.setWallpaper);
                        applyButton.setOnClickListener(config.wallpaperClickListener);
                        }
                    else
                        {
                        applyButton.setText(R.string.applyTheme);
                        applyButton.setOnClickListener(config.applyClickListener);
                        }
                    }
                else
                    {
                    applyButton.setText(article.getBuyText());
                    applyButton.setOnClickListener(config.installClickListener);
                    }
                }
            else
                {
                // A theme without a source gets no button. INVISIBLE keeps the button's layout
                // space.
                config.findViewById(R.id.InstallButton).setVisibility(View.INVISIBLE);
                }
            // Switches to the details view only after the button is configured.
            config.switcher.showNext();
            // The info box now reflects the theme update, replacing any app update text.
            if (config.selectedTheme.isUpdateAvailable())
                {
                MakeLookGood.getInfoBoxText().setText(R.string.themeUpdate);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(config.installClickListener);
                }
            else
                {
                MakeLookGood.getInfoBox().setVisibility(View.GONE);
                }
            }
        }

    // static wrapper to send a message to the handler
    public static void refreshThemes ()
        {
        // Does nothing before the first onCreate. Otherwise it posts code 4 to the latest
        // activity's handler, which processes it on the handler's thread.
        if (instance != null) instance.handler.sendEmptyMessage (4);
        }

    // Opens the market page of the given package
    static void openMarket (ThemeConfig config, String packageName)
        {
        // Starts a view intent for the market scheme with the package id. If no activity handles
        // that intent, startActivity throws.
        config.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    
    final void loadArticles ()
        {
        int version;
        try
            {
            version = this.getPackageManager()
                .getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA)
                .versionCode;
            }
        catch (Exception e)
            {
            // If the versionCode can't be read, version 0 is used for the upgrade check.
            e.printStackTrace();
            version = 0;
            }
        
        // See if this is a version upgrade
        SharedPreferences prefs = getSharedPreferences("Make Look Good", MODE_PRIVATE);
        // lastVersion defaults to -1, so the first run counts as an upgrade. After that the block
        // runs only when versionCode grows. The new version is committed before the copy, so a
        // failed copy is not retried until the next upgrade.
        if (version > prefs.getInt("lastVersion", -1))
            {
            SharedPreferences.Editor prefEd = prefs.edit();
            prefEd.putInt("lastVersion", version);
            prefEd.commit();

            // Copy articles.xml and the image files to the internal filespace
            // If articles.xml was already in the filespace, will check for an update from the bundled version
            boolean copyBundled = true;
            if (getFileStreamPath("articles.xml").exists())
                {
                try
                    {
                    // Check the timestamp of the current filespace version and the bundled updates
    
                    InputStream input = this.openFileInput("articles.xml");
                    // Only the first 256 bytes are read, so the timeStamp attribute must appear
                    // within them. Otherwise the parse below throws and the catch leaves
                    // copyBundled true.
                    byte[] data = new byte[256];
                    input.read (data);
                    input.close();
                    String firstLines = new String (data);
                    // Adding 11 skips the 11 characters of `timeStamp="`, and the substring runs
                    // to the next quote. For example, timeStamp="1700" yields 1700.
                    int firstPos = firstLines.indexOf("timeStamp=\"") + 11;
                    int secondPos = firstLines.indexOf("\"", firstPos + 1);
                    long oldTime = Long.parseLong(firstLines.substring(firstPos, secondPos));
    
                    input = this.getResources().openRawResource(R.raw.articles);
                    data = new byte[256];
                    input.read (data);
                    input.close();
                    firstLines = new String (data);
                    firstPos = firstLines.indexOf("timeStamp=\"") + 11;
                    secondPos = firstLines.indexOf("\"", firstPos + 1);
                    long newTime = Long.parseLong(firstLines.substring(firstPos, secondPos));
    
                    // If the current filespace version is later than the bundled, don't update
                    if (oldTime <= newTime)
                        {
                        // Equal timestamps also copy. The bundled timestamp is stored as the
                        // current one.
                        articlesChanged = true;
                        prefEd = prefs.edit();
                        prefEd.putLong("timeStamp", newTime);
                        prefEd.commit();
                        }
                    else copyBundled = false;
                    }
                catch (Exception e)
                    {
                    // After a failure copyBundled stays true, so the bundled files overwrite the
                    // stored ones, but articlesChanged is not set.
                    e.printStackTrace();
                    }
                }
            
            if (copyBundled)
                {
                Resources res = this.getResources();
                // Copies articles.xml and six thumbnails. Each writeToFile call closes its raw
                // resource stream.
                writeToFile(res.openRawResource(R.raw.articles), "articles.xml");
                writeToFile(res.openRawResource(R.raw.gotham_thumb), "gotham_thumb.jpg");
                writeToFile(res.openRawResource(R.raw.deluxe_thumb), "deluxe_thumb.jpg");
                writeToFile(res.openRawResource(R.raw.aviator_thumb), "aviator_thumb.jpg");
                writeToFile(res.openRawResource(R.raw.lightspeed_thumb), "lightspeed_thumb.jpg");
                writeToFile(res.openRawResource(R.raw.medieval_thumb), "medieval_thumb.jpg");
                writeToFile(res.openRawResource(R.raw.mellow_thumb), "mellow_thumb.jpg");
                }
            }

        // Parse the stored articles.xml
        InputStream input = null;
        // errorValue tracks the stage: 100 while opening the file, 103 while building the reader
        // and 104 while parsing. After the parse it goes back to 100, so later failures
        // (preferences, versionCode, adapter) show dialog 100.
        int errorValue = 100;
        try
            {
            input = openFileInput("articles.xml");
            errorValue = 103;
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // External entities are turned off and namespaces are turned on before the handler is
            // attached.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            ArticleParser artParse = new ArticleParser();
            reader.setContentHandler (artParse);
            errorValue = 104;
            reader.parse(new InputSource (input));
            
            errorValue = 100;
            // Normally this will only happen for a new installation
            if (getSharedPreferences("Make Look Good", MODE_PRIVATE).getLong("timeStamp", -1) == -1)
                {
                SharedPreferences.Editor prefEd = getSharedPreferences("Make Look Good", MODE_PRIVATE).edit();
                prefEd.putLong("timeStamp", artParse.getTimeStamp());
                prefEd.commit();
                }
            themes = artParse.getArticles();

            // Fix the installed themes if there has been a change
            if (articlesChanged)
                {
                articlesChanged = false;
                SharedPreferences.Editor prefEd = getSharedPreferences("ThemePreferences", MODE_PRIVATE).edit();
                
                // Sources are numbered from key "1" in list order, and empty sources are skipped.
                // Example: sources ["a", "", "b"] give "1"=a and "2"=b.
                int pos = 1;
                int size = themes.size();
                for (int i = 0; i < size; ++i)
                    {
                    Article art = (Article)themes.elementAt(i);
                    if (art.getSource().length() > 0)
                        {
                        prefEd.putString(Integer.toString(pos), art.getSource());
                        pos++;
                        }
                    }
                
                prefEd.commit();
                }

            // Queue up all the thumbnails to load
            int size = themes.size();
            for (int i = 0; i < size; ++i)
                {
                ((Article)themes.elementAt(i)).downloadImages();
                }
            
            // Reloaded after the numbered sources above may have been rewritten.
            ResourceManager.loadPreferences(getApplicationContext());
            
            // An update is available when the parser's getMaxMinimumVersion value exceeds this
            // app's versionCode.
            updateAvailable = (artParse.getMaxMinimumVersion() >
                this.getPackageManager().getPackageInfo
                    (this.getPackageName(), PackageManager.GET_META_DATA).versionCode);
            if (updateAvailable)
                {
                MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(appUpdateClickListener);
                }

            // Set up the ListView
            themeList.setAdapter(new ArticleAdapter(this, buildThemeList(), thumbnailLoader, inflater));
            }
        catch (Exception e)
            {
            Log.w("ThemeConfig", e.toString());
            // Shows the fatal error dialog matching the stage that failed.
            showDialog (errorValue);
            }
        finally
            {
            // A failure while closing the file shows dialog 105, possibly after an earlier error
            // dialog.
            if (input != null) try { input.close(); } catch (IOException e)
                {
                e.printStackTrace();
                showDialog(105);
                }
            }

        // Refresh the themes in the background
        Thread refreshThread = new Thread (new UpdateCheckRunnable(this));
        // The background check starts even when loading failed.
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
        }

    // Downloads the article list, stores it and hands the new theme list to the handler
    static void downloadArticleList (ThemeConfig config)
        {
        InputStream input = null;
        try
            {
            // The server address is a setting, with the theme server as its default.
            input = new URL(config.getSharedPreferences("Make Look Good", Context.MODE_PRIVATE)
                .getString("articlesUrl", "https://themes.example/client/articles.xml")).openStream();
            // The whole response is buffered in memory so the same bytes can be both parsed and
            // written to storage.
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len;
            while ((len = input.read(buf)) != -1)
                {
                out.write(buf, 0, len);
                }
            byte[] data = out.toByteArray();

            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            ArticleParser artParse = new ArticleParser();
            reader.setContentHandler(artParse);
            reader.parse(new InputSource(new ByteArrayInputStream(data)));
            // Replaced only after a successful parse.
            config.themes = artParse.getArticles();

            // The adapter still holds the previous list, and each of its items, headers included,
            // is refreshed with the application context.
            ArticleAdapter adapter = (ArticleAdapter) config.themeList.getAdapter();
            for (int i = 0; i < adapter.getCount(); ++i)
                {
                ((Article) adapter.getItem(i)).refresh(config.getApplicationContext());
                }

            SharedPreferences.Editor prefEd = config.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).edit();
            // Uses the same numbering as loadArticles: key "1" upward, skipping empty sources.
            int pos = 1;
            for (int i = 0; i < config.themes.size(); ++i)
                {
                Article art = (Article) config.themes.elementAt(i);
                if (art.getSource().length() > 0)
                    {
                    prefEd.putString(Integer.toString(pos), art.getSource());
                    pos++;
                    }
                art.downloadImages();
                }
            prefEd.commit();

            // The file is written only after parsing succeeded, so a failed download keeps the
            // previous articles.xml.
            config.writeToFile(new ByteArrayInputStream(data), "articles.xml");
            SharedPreferences.Editor mainEd = config.getSharedPreferences("Make Look Good", Context.MODE_PRIVATE).edit();
            mainEd.putLong("timeStamp", artParse.getTimeStamp());
            mainEd.commit();

            config.updateAvailable = (artParse.getMaxMinimumVersion() >
                config.getPackageManager().getPackageInfo
                    (config.getPackageName(), PackageManager.GET_META_DATA).versionCode);
            // Sends code 2 with a freshly built list as the message object.
            config.handler.sendMessage(Message.obtain(config.handler, 2, config.buildThemeList()));
            }
        catch (Exception e)
            {
            e.printStackTrace();
            // Any failure in download, parse or storage sends code 3.
            config.handler.sendEmptyMessage(3);
            }
        finally
            {
            // Any exception from closing is swallowed, including the case where no stream was ever
            // opened.
            try { input.close(); } catch (Exception e) {}
            }
        }
    
    // Builds the list of themes to show. Managed themes are shown first, then available themes
    final Vector buildThemeList ()
        {
        // Vector.clone copies only the vector, not the articles. Reordering leaves themes intact,
        // but setInstalledVersion changes the shared Article objects.
        Vector themeList = (Vector) themes.clone();
        
        int version;
        try
            {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            version = info.versionCode;
            }
        catch (Exception e)
            {
            // Integer.MAX_VALUE here means no theme is hidden for needing a newer version.
            version = Integer.MAX_VALUE;
            e.printStackTrace();
            }

        // Managed themes stay in front, the others move to the end
        int pos = 0;
        // len is fixed before the loop, so themes moved to the end are not visited again.
        int len = themeList.size();
        // Runs once per original element. pos advances only for themes kept in place. Example with
        // installed versions [0, -1, 2]: the -1 theme moves behind the third, giving [A, C, B] with pos 2.
        for (int i = 0; i < len; ++i)
            {
            // The element at pos is always the next unprocessed original, because removals and
            // moves shift the later elements down onto pos.
            Article art = (Article) themeList.elementAt(pos);
            // A negative installed version marks a theme that is not managed.
            int installedVersion = ResourceManager.updateThemeProvider(this,art.getSource());
            art.setInstalledVersion(installedVersion);
            
            // Themes that need a newer version of the app are not shown
            if (art.getMinimumVersion() > version)
                {
                // Removed entirely, so pos stays put and the next original slides into pos.
                themeList.removeElementAt(pos);
                }
            else if (art.getInstalledVersion() < 0)
                {
                // Moved behind all later originals, keeping the unmanaged themes in their original
                // relative order.
                themeList.removeElementAt(pos);
                themeList.addElement(art);
                }
            else
                {
                pos++;
                }
            }

        // A header item before the available themes
        if (pos < themeList.size()) themeList.insertElementAt(new Article(R.string.available), pos);

        // A header item before the installed themes
        themeList.insertElementAt(new Article(R.string.installed), 0);
        
        // The list always starts with the installed header. The available header is added only
        // when unmanaged themes remain. Example: [A, C, B] with pos 2 becomes [installed, A, C,
        // available, B].
        return themeList;
        }

    // Return to the list and download the article list in the background
    protected final void downloadArticles ()
        {
        // From the details view it first goes back to the list and resets the info box, the same
        // way the back key does.
        if (selectedTheme != null)
            {
            switcher.showPrevious();
            selectedTheme = null;
            if (updateAvailable)
                {
                MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(appUpdateClickListener);
                }
            else if (ResourceManager.themeCount > 0)
                {
                MakeLookGood.getInfoBoxText().setText(R.string.buyMe);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(null);
                }
            else
                {
                MakeLookGood.getInfoBox().setVisibility(View.GONE);
                }
            }
        // An indeterminate progress dialog with an empty title.
        progressDialog = ProgressDialog.show(this, "", this.getResources().getText(R.string.downloading), true);
        progressDialog.show();
        
        // The download runs on a low-priority background thread.
        Thread downloadThread = new Thread(new RefreshRunnable(this));
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
        }
    
    // Set up the basic UI for ThemeConfig
    public void onCreate (Bundle savedInstanceState)
        {            
        // Set scaling for different screen densities
        
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // scale is static, so for medium or other densities it keeps whatever value it already
        // had.
        if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) scale = 1.5f;
        else if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) scale = 0.75f;
        
        setContentView(R.layout.theme);
        
        themeList = (ListView) findViewById (R.id.ListLayout);
        themeList.setOnItemClickListener(itemClickListener);
        inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        switcher = (ViewSwitcher) findViewById (R.id.AppArea);

        SharedPreferences mainPrefs =
            getSharedPreferences ("Make Look Good", Context.MODE_PRIVATE);
        
        Resources res = this.getResources();
        // The loading drawable is handed to the thumbnail loader.
        thumbnailLoader = new ImageLoader(res.getDrawable(R.drawable.loading_small));

        // Set before loadArticles so that dialogs 1 and 2 and refreshThemes can use it.
        instance = this;

        // Only the key's presence counts, not its value.
        if (mainPrefs.contains("USER_ACCEPTED_DISCLAIMER"))
            {
            loadArticles();
            }
        else
            {
            // Until the disclaimer is accepted, articles are not loaded here.
            showDialog(0);
            }
        }
    
    // Set up the dialogs to be shown
    protected Dialog onCreateDialog (int code)
        {
        Dialog dialog;
        switch (code)
            {
            case 0:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.disclaimer);
                WebView disclaimer = (WebView)dialog.findViewById (R.id.DisclaimerText);
                disclaimer.setBackgroundColor(Color.TRANSPARENT);
                disclaimer.loadUrl("file:///android_asset/eula.html");

                Button okButton = (Button) dialog.findViewById (R.id.DisclaimerOk);
                okButton.setOnClickListener (dialogClickListener);
                Button noButton = (Button) dialog.findViewById (R.id.DisclaimerQuit);
                noButton.setOnClickListener (dialogClickListener);
                break;
            case 1:
                // Uses instance, which is this activity once onCreate has run.
                dialog = new Dialog(instance);
                dialog.setContentView(R.layout.activate_dialog);
                dialog.setTitle(R.string.applyTheme);
                
                CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.Wallpaper);
                // The checkbox starts checked, and the flag is set to match it.
                checkBox.setChecked(true);
                applyWallpaper = true;
                checkBox.setOnClickListener(dialogClickListener);
                
                Button applyButton = (Button)dialog.findViewById(R.id.ActivateOk);
                applyButton.setOnClickListener(dialogClickListener);
                Button cancelButton = (Button)dialog.findViewById(R.id.ActivateCancel);
                cancelButton.setOnClickListener(dialogClickListener);
                break;
            case 2:
                dialog = new Dialog(instance);
                dialog.setContentView(R.layout.wallpaper_dialog);
                dialog.setTitle(R.string.wallpaper);

                Button setButton = (Button)dialog.findViewById(R.id.WallpaperOk);
                setButton.setOnClickListener(dialogClickListener);
                Button noWallpaperButton = (Button)dialog.findViewById(R.id.WallpaperCancel);
                noWallpaperButton.setOnClickListener(dialogClickListener);
                break;
            // Codes 100 to 105 share one fatal error layout. The inner switch picks the title and
            // text.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.fatal_error);
                Button errButton = (Button)dialog.findViewById(R.id.FatalErrorQuit);
                errButton.setOnClickListener(dialogClickListener);
                // These defaults are overwritten for every code that reaches this branch.
                int title = R.string.error;
                int text = R.string.error;
                switch (code)
                    {
                    case 100:
                        title = R.string.title_no_error;
                        text = R.string.text_no_error;
                        break;
                    case 101:
                        title = R.string.title_malformed_url;
                        text = R.string.text_malformed_url;
                        break;
                    case 102:
                        title = R.string.title_open_stream;
                        text = R.string.text_open_stream;
                        break;
                    case 103:
                        title = R.string.title_creating_parser;
                        text = R.string.text_creating_parser;
                        break;
                    case 104:
                        title = R.string.title_parsing_articles;
                        text = R.string.text_parsing_articles;
                        break;
                    case 105:
                        title = R.string.title_closing_stream;
                        text = R.string.text_closing_stream;
                        break;
                    }
                dialog.setTitle(title);
                TextView textView = (TextView) dialog.findViewById(R.id.FatalErrorText);
                textView.setText(text);
                break;
            // Any other code gets an empty dialog.
            default:
                dialog = new Dialog(this);
            }
        return dialog;
        }
    
    // If they hit "back" from a theme's details, return to the list
    // Otherwise finish the activity
    public boolean onKeyDown (int keyCode, KeyEvent event)
        {
        boolean ret = true;
        // Only the first back press is handled. Repeats and other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
            // SimpleImageLayout identifies the details view. Any other view counts as the list.
            if (switcher.getCurrentView().getId() == R.id.SimpleImageLayout)
                {
                switcher.showPrevious();
                selectedTheme = null;
                if (updateAvailable)
                    {
                    MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
                    MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                    MakeLookGood.getInfoBox().setOnClickListener(appUpdateClickListener);
                    }
                else if (ResourceManager.themeCount > 0)
                    {
                    MakeLookGood.getInfoBoxText().setText(R.string.buyMe);
                    MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                    MakeLookGood.getInfoBox().setOnClickListener(null);
                    }
                else
                    {
                    MakeLookGood.getInfoBox().setVisibility(View.GONE);
                    }
                }
            else
                {
                // From the list view, back closes the activity.
                this.finish();
                }
            }
        else
            {
            // Other keys keep the default behaviour, and the return value comes from the
            // superclass.
            ret = super.onKeyDown(keyCode, event);
            }
        
        return ret;
        }

    // Make changes to the UI to keep the app up-to-date
    protected void onResume ()
        {
        super.onResume();
        // Static, so it is visible to other classes.
        resumed = true;

        // Rebuilds the details button, because the stored theme or its installed version may have changed while
        // paused.
        if (selectedTheme != null)
            {
            // The info box is rebuilt from the selected theme's update state.
            if (!selectedTheme.isUpdateAvailable())
                {
                MakeLookGood.getInfoBox().setVisibility(View.GONE);
                }
            else
                {
                MakeLookGood.getInfoBoxText().setText(R.string.themeUpdate);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(installClickListener);
                }
            
            String url = selectedTheme.getSource();
            SharedPreferences prefs = this.getSharedPreferences
                ("ThemePreferences", Context.MODE_PRIVATE);
            String oldUrl = prefs.getString("theme", "");

            // The button logic repeats showTheme's, using this activity's listener fields.
            Button applyButton = (Button)findViewById(R.id.InstallButton);
            applyButton.setVisibility(View.VISIBLE);
            if (selectedTheme.getInstalledVersion() >= 0)
                {
                if (oldUrl.equals(url))
                    {
                    applyButton.setText(R.string.setWallpaper);
                    applyButton.setOnClickListener(wallpaperClickListener);
                    }
                else
                    {
                    applyButton.setText(R.string.applyTheme);
                    applyButton.setOnClickListener(applyClickListener);
                    }
                }
            else
                {
                applyButton.setText(selectedTheme.getBuyText());
                applyButton.setOnClickListener(installClickListener);
                }
            }
        else
            {
            // Preferences are reloaded only when the list view is showing.
            ResourceManager.loadPreferences(this);
            
            if (updateAvailable)
                {
                MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
                MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
                MakeLookGood.getInfoBox().setOnClickListener(appUpdateClickListener);
                }
            else if (ResourceManager.themeCount <= 0)
                {
                MakeLookGood.getInfoBox().setVisibility(View.GONE);
                }
            }
        }
    
    public void onClick (View v)
        {
        }

    public boolean onTouch (View v, MotionEvent event)
        {
        // Returning false leaves touch events to other handlers.
        return false;
        }
    }
