/*
 * Keeps the app's on-disk content under one content directory, in internal or app-specific
 * external storage, which it seeds from bundled ZIP resources on first install and again whenever
 * the app's version code rises. It opens one FileRepository per kind of content below that
 * directory on first use and caches it in a static field: datasets, layouts, templates,
 * datasources, feeds, portfolios, watchlists, bookmarks, screener and notes. initialize must run
 * before any store getter, because getContentDir throws until contentDirectory is set. Import,
 * reload, backup and configuration helpers all work on that same directory. collectStaleKeys
 * cross-checks watchlists, portfolios and notes to find datasets that nothing references.
 */
package org.drarivan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.dataset.codec.ChartXmlCodec;
import app.dataset.codec.LayoutSerializer;
import app.config.XmlConfigSerializer;
import app.dataset.Dataset;
import app.dataset.DatasetZipFormat;
import app.dataset.IndicatorRegistry;
import app.datasource.xml.Datasource;
import app.datasource.xml.DatasourceFiles;
import app.layout.LayoutXmlFile;
import app.model.Identifier;
import app.params.ParameterSet;
import app.params.ParameterXml;
import app.template.UrlFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib.drarivan.datastructure.datasource.resource.Bookmarks;
import lib.drarivan.datastructure.datasource.resource.NotesResource;
import lib.drarivan.datastructure.datasource.resource.RssResource;
import lib.drarivan.datastructure.datasource.resource.Watchlist;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;

import org.drarivan.app.dataset.screener.ScreenerViewModel;
import org.drarivan.app.dataset.watchlist.MarketWatchlists;

public final class ContentEnvironment {

	/**
	 * These URLs are plain static fields, not final, so any code can reassign them at runtime.
	 */
	public static String feedbackUrl = "https://app.example/cms2/feedback/";
	public static String faqUrl = "https://app.example/cms2/faq";
	public static String aboutUrl = "file:///android_asset/about.html";

	public static String riskHelpUrl = "https://app.example/cms2/help-risk-metrics/";
	public static String analyticsHelpUrl = "https://app.example/cms2/help-portfolio-analytics/";
	public static String trackingHelpUrl = "https://app.example/cms2/help-portfolio-tracking/";
	
	/**
	 * The two feed keys are the only slots getFeed and saveFeed use, chosen by their boolean flag;
	 * collectStaleKeys reads the note list stored under notesKey.
	 */
	public static final Identifier newsFeedKey = new Identifier("NEWS", "RSS-Feed");
	public static final Identifier userFeedKey = new Identifier("USER", "RSS-Feed");
	public static final Identifier bookmarksKey = new Identifier("USER", "Bookmarks");
	public static final Identifier notesKey = new Identifier("USER", "Notes");	

	/**
	 * Set only by initialize. Null means "not initialized", which isInitialized reports and
	 * getContentDir turns into a RuntimeException.
	 */
	private static File contentDirectory;
	/**
	 * Each store is created by its getter on first call and then reused. Nothing here clears these
	 * fields, so a store stays bound to the directory that was current when it was first opened.
	 */
	private static FileRepository dataStore, layoutStore, templateStore, datasourceStore, feedsStore, portfolioStore, 
		watchlistStore, bookmarksStore, screenerStore, notesStore ;
		

	public static final boolean isDebug() {
		return false;
	}

	public static final boolean isRelease() {
		return true;
	}

	

	/**
	 * Never returns null: when nothing is stored under the key, a new empty list carrying that key
	 * is returned, and it is not persisted until saveNote. Being static synchronized, it shares
	 * the class lock with the save methods and with storeConfig and loadConfig.
	 */
	public static synchronized NotesResource.NoteList getNote(Identifier key) {
		NotesResource.NoteList note = (NotesResource.NoteList) getNotesStore().load(key);
		if (note == null) {
			note = new NotesResource.NoteList(key);
		}
		return note;
	}
	
	/**
	 * Same pattern as getNote: the stored list, or an unsaved empty list for the key.
	 */
	public static synchronized Bookmarks.BookmarkList getBookmark(Identifier key) {
		Bookmarks.BookmarkList list = (Bookmarks.BookmarkList) getBookmarkStore().load(key);
		if (list == null) {
			list = new Bookmarks.BookmarkList(key);
		}
		return list;
	}


	/**
	 * The flag picks userFeedKey or newsFeedKey. A missing entry yields empty feed groups under
	 * that key.
	 */
	public static synchronized RssResource.RssFeedGroups getFeed(boolean userFeed) {
		Identifier key = userFeed ? userFeedKey : newsFeedKey;
		RssResource.RssFeedGroups settings = (RssResource.RssFeedGroups) getFeedsStore().load(key);
		if (settings == null) {
			settings = new RssResource.RssFeedGroups(key);
		}
		return settings;
	}

	/**
	 * Calling the getters opens any store not yet created, so the first call may both create and
	 * reload a store. Exceptions are logged and swallowed, so callers cannot tell whether the
	 * reload succeeded.
	 */
	public static void reloadContent() {
		try {
			long t = System.currentTimeMillis();
			FileRepository.reloadAll(getDataStore(), getDatasourceStore(), 
					getLayoutStore(null), getLayoutTemplateStore(), 
					getFeedsStore(), getBookmarkStore(), getNotesStore(), 
					getScreenerStore(), getWatchlistStore(), 
					getPortfolioStore());
			System.out.println(">>> Environment: Reload of Content Files (" + (System.currentTimeMillis() - t) + " ms)");
		} catch (Exception ex) {
			Log.e("Drarivan", "Unable to load content: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static void removeKey(Identifier key) {
		removeFromStores(key.getId(), key.getGroup());
	}
	
	/**
	 * Only the data and layout stores are purged; entries with the same id and group in the other
	 * stores stay. Passing null to getLayoutStore also resets the layout codec's factory to an
	 * EnvironmentResolver.
	 */
	public static void removeFromStores(String id, String group) {
		try {
			getDataStore().remove(id, group);
			getLayoutStore(null).remove(id, group);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Order matters: the archive is fully validated before unzipping, the bundled sync files are
	 * applied over the imported ones, the stores are reloaded from disk, and the configuration is
	 * read last so it reflects the imported "drarivan.cfg". The URI is opened twice, once for
	 * the check and once for the unzip.
	 */
	public static void importContent(Context context, Uri contentUri, boolean replace) throws IOException {
		checkZipEntries(context, contentUri, getContentDir());
		ZipInputStream in = new ZipInputStream(context.getContentResolver().openInputStream(contentUri));
		FileRepository.unzip(in, getContentDir(), replace);
		updateContent(context.getResources());
		reloadContent();
		// reload configuration
		applyConfig();
	}

	/**
	 * Resolves every entry name against the target directory and rejects the whole archive if any
	 * entry lands outside it, for example "../x" or an absolute path. The prefix carries a
	 * trailing separator so that a sibling such as "drarivan2" does not pass as a child of
	 * "drarivan". Nothing is written until every entry has passed.
	 */
	private static void checkZipEntries(Context context, Uri contentUri, File dir) throws IOException {
		String basePath = dir.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipInputStream zin = new ZipInputStream(context.getContentResolver().openInputStream(contentUri));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String path = new File(dir, entry.getName()).getCanonicalPath();
				// The equality test also accepts an entry that resolves to the directory itself,
				// such as "./". Canonicalisation collapses ".." before the comparison, so "a/../b"
				// is accepted as the child "b".
				if (!path.equals(basePath) && !path.startsWith(basePrefix)) {
					throw new IOException("Invalid archive entry: " + entry.getName());
				}
			}
		} finally {
			zin.close();
		}
	}


	/**
	 * Overwrites drarivan.cfg in the content directory with every parameter set in
	 * AppSettings.configStore. Any Throwable, including a content directory that is not yet
	 * initialized, makes it return false.
	 */
	public static boolean storeConfig() {
		synchronized (ContentEnvironment.class) {
			Log.i("Drarivan", "Store config...");
			try {
				File file = new File(getContentDir().getAbsolutePath() + File.separator + "drarivan.cfg");
				ParameterXml.write(new FileOutputStream(file), AppSettings.configStore.getSets(), 
						AppSettings.configStore.getGroupName());
				
			} catch (Throwable ex) {
				Log.i("Drarivan", "Unable to save configurations.");
				ex.printStackTrace();
				return false;
			}
			return true; // everything is fine
		}
	}


	/**
	 * Returns false both when drarivan.cfg does not exist yet, for example before the first
	 * storeConfig, and on any read error. Sets that are read are handed to configStore.addSets.
	 */
	public static boolean loadConfig() {
		synchronized (ContentEnvironment.class) {
			try {
				
				File file = new File(getContentDir().getAbsolutePath() + File.separator + "drarivan.cfg");
				if (!file.exists()) {
					return false;
				}
				
				ParameterSet[] sets =  
					ParameterXml.read(new FileInputStream(file));
				AppSettings.configStore.addSets(sets);
				
				System.out.println(">>> Environment: Loading Config File: " + file.getAbsolutePath());
				return true; 
			} catch (Throwable ex) {
				Log.e("Drarivan", "Unable to load configurations.");
				ex.printStackTrace();
				return false;
			}
		}
	}

	public static Dataset[] loadDatasets(Identifier... keys) {
		try {
			// The target array is sized to keys.length. If loadAll returns fewer items, toArray
			// still returns that array, with a null after the last loaded entry. Any exception
			// yields an empty array rather than null.
			return (Dataset[]) getDataStore().loadAll(keys).toArray(new Dataset[keys.length]);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Dataset[0];
		}
	}

	
	/**
	 * Fire-and-forget: the request runs on a new thread and its outcome is only printed. Subject
	 * and message are URL-encoded as UTF-8 into the query string. A null argument makes encode
	 * throw inside the thread, where it is caught, so nothing is sent.
	 */
	public static void sendFeedback(final String subject, final String message) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					String url = "https://app.example/resources/send-message.php?";
					url += "subject=" + URLEncoder.encode(subject, "UTF-8");
					url += "&";
					url += "message=" + URLEncoder.encode(message, "UTF-8");
					UrlFetcher.fetchUrl(url, 30);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		});
		t.start();
	}
	
	
	/*
	 * Saving... 
	 */	
	public static synchronized void saveBookmark(Bookmarks.BookmarkList list) throws Exception {
		getBookmarkStore().store(list);
	}

	public static synchronized void saveNote(NotesResource.NoteList note) throws Exception {
		getNotesStore().store(note);
	}

	/**
	 * The feed's identifier is overwritten with the slot key, so whatever key the object carried,
	 * it is stored under the slot the flag selects.
	 */
	public static synchronized void saveFeed(boolean userFeed, RssResource.RssFeedGroups feed) throws Exception {
		Identifier key = userFeed ? userFeedKey : newsFeedKey;
		feed.setIdentifier(key);
		getFeedsStore().store(feed);
	}
	
	/**
	 * Unpacks R.raw.content only when the directory is missing or empty. The true result tells
	 * checkVersionUpdate to force the sync pass. If the path exists but is not a directory,
	 * listFiles returns null; the resulting exception is caught and the method returns false.
	 */
	private static boolean installContentDirectory(Resources res) {
		try {
			File dir = getContentDir();
			if (dir.exists() && dir.listFiles().length > 0) { 
				return false; // no install required..
			}
			
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			System.out.println(">>> Environment: Installation of Content Directory Files: " + dir.getAbsolutePath());
			InputStream in = res.openRawResource(R.raw.content); // retrieve ZIP
			FileRepository.unzip(new ZipInputStream(in), dir, false);
			return true;
			
		} catch (Exception ex) {
			Log.e("Drarivan", "Unable to initialize content directory.");
			ex.printStackTrace();
			return false;
		}
	}

	public static boolean updateContent(Resources res) throws IOException {
		return updateContentFiles(res, getContentDir());
	}
	
	/**
	 * Unpacks R.raw.content_sync with the replace flag set, unlike the first-install unpack. It
	 * only ever returns true; failures surface as an IOException.
	 */
	public static boolean updateContentFiles(Resources res, File dir) throws IOException {
		if (!dir.exists()) {
			dir.mkdirs();
		} 
		System.out.println(">>> Environment: Updating of Content Directory Files: " + dir.getAbsolutePath());
		InputStream in = res.openRawResource(R.raw.content_sync); // retrieve ZIP
		FileRepository.unzip(new ZipInputStream(in), dir, true);
		return true;
	}
	
	/**
	 * The last synced version code is kept in the private "APPLICATION" preferences under
	 * "<package>-version" and defaults to 0, so a fresh install always syncs. Example: stored 12
	 * with installed versionCode 13 syncs and records 13; stored 13, not on install, returns
	 * false. The sync runs before the version is written, so a sync that throws leaves the old
	 * value in place and the sync is retried on the next launch.
	 */
	private static boolean checkVersionUpdate(Context context, boolean onInstall) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String appName = pInfo.packageName + "-version";
			
			SharedPreferences prefs = context.getSharedPreferences("APPLICATION", Context.MODE_PRIVATE);
			int oldVersion = prefs.getInt(appName, 0);
			
			if (oldVersion < pInfo.versionCode || onInstall) {
				updateContent(context.getResources());
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(appName, pInfo.versionCode);
				editor.apply();
				return true;
			} 
			return false;
			
		} catch (Exception ex) {
			Log.e("Drarivan", "Unable to update content directory.");
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Starts from every dataset identifier and removes each one that is referenced somewhere.
	 * References come from the default and the stored watchlists (benchmark and securities), from
	 * portfolios (benchmark, position securities and base securities of their collections), and
	 * from the DATASET hashtags of the stored notes. What is left is unreferenced. With remove
	 * set, each leftover is deleted through removeKey; otherwise the leftovers are only printed.
	 * The same list is returned in both cases.
	 */
	public static final synchronized List collectStaleKeys(Context context, boolean remove) {
		List<Identifier> all = new ArrayList<Identifier>(Arrays.asList(getDataStore().getAllIdentifiers()));
		
		List<Watchlist.WatchlistSettings> watchlists = new ArrayList<Watchlist.WatchlistSettings>(Arrays.asList(MarketWatchlists.getDefaultWatchlists(context)));;
		List<Portfolio> portfolios = new ArrayList<Portfolio>();
		NotesResource.NoteList notes = ContentEnvironment.getNote(ContentEnvironment.notesKey);
		
		{ // load watchlists and portfolios
			for (Identifier watchlistKey : getWatchlistStore().getAllIdentifiers()) {
				watchlists.add((Watchlist.WatchlistSettings) getWatchlistStore().load(watchlistKey));
			}
			for (Identifier portfolioKey : getPortfolioStore().getAllIdentifiers()) {
				portfolios.add((Portfolio) getPortfolioStore().load(portfolioKey));
			}
		}
		
		{
			
			// remove all referenced objects
			for (Watchlist.WatchlistSettings watchlist : watchlists) {
				all.remove(watchlist.getBenchmark());
				all.removeAll(Arrays.asList(watchlist.getSecurities()));
			}
			for (Portfolio portfolio : portfolios) {
				all.remove(portfolio.getBenchmark());
				for (Position pos : portfolio.getPositions()) {
					all.remove(pos.getSecurity());
				}
				for (SecurityCollection.Security security : portfolio.getOrCreateSecurities().getSecurities()) {
					all.remove(security.getBaseSecurity());
				}
			}
			for (NotesResource.Note note : notes == null ? new NotesResource.Note[0] : notes.sortedNotes()) {
				all.removeAll(note.getHashtagValues("DATASET"));
			}
		}
		
		if (remove) {
			// info
			for (Identifier key : all) {
				System.out.println("###> Cleanup: " + key.getLabel());
				removeKey(key);;
			}
			
		} else {
			// debug
			for (Identifier key : all) {
				System.out.println("###> Cleanup: " + key.getLabel());
			}
		}
		
		
		return all;
	} 
	
	
	/**
	 * With external storage, a legacy "drarivan" folder at the external storage root is copied
	 * into the app-specific external folder and then deleted. Errors during that migration are
	 * printed and ignored. The returned path is "<files dir>/drarivan" under the chosen root and
	 * is not created here. The local variable shadows the static field, so only initialize stores
	 * the result.
	 */
	public static File getContentDirectory(Context context, boolean externalStorage) {

		if (externalStorage) {
				// get app directory on external storage
				try {
					File legacyAppDirectory = new File (Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ File.separator + "drarivan");

					File externalAppDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath() 
							+ File.separator + "drarivan");

					if (legacyAppDirectory.exists()) {
						FileRepository.copy(legacyAppDirectory, externalAppDirectory, true);
						FileRepository.deleteRecursively(legacyAppDirectory);
					}
				
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		
		File appFiles = externalStorage ? context.getExternalFilesDir(null) : context.getFilesDir();
		File contentDirectory = new File (appFiles.getAbsolutePath() + File.separator + "drarivan");
		
		return contentDirectory;
		
	}
	
	/**
	 * The authority "<package>.fileprovider" must match a FileProvider declared in the manifest,
	 * or getUriForFile throws.
	 */
	public static Uri getBackupUri(Context context) {
		File f = createBackup(context);
		Uri u = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName()
                        + ".fileprovider", f);
		return u;
	}
	
	/**
	 * Zips the whole content directory into a fixed file name in the cache directory, so each
	 * backup replaces the previous one.
	 */
	public static File createBackup(Context context) {
		
		File f = new File(context.getCacheDir().getPath() + File.separator + "drarivan.backup");
		FileRepository.zip(getContentDir(), f, false);
		
		return f;
	}
	
	public static FileRepository getBookmarkStore() {
		if (bookmarksStore != null) {
			return bookmarksStore;
		}
		
		bookmarksStore = createStore(null, "bookmarks", Bookmarks.createTypeRegistry());
		return bookmarksStore;
	}
	
	/**
	 * Get directory where content is stored. 
	 */
	public static File getContentDir() {
		if (contentDirectory == null) {
			throw new RuntimeException("Content directory is not initialized.");
		}
		return contentDirectory;
	}
	

	/**
	 * Scans the bundled sectors ZIP for the first entry whose trimmed name equals key + ".png",
	 * ignoring case; for example key " Energy " matches "energy.png". Returns null when no entry
	 * matches or BitmapFactory cannot decode the entry.
	 */
	public static Bitmap loadBitmap(Resources res, String key) throws IOException {		
		// retrieve ZIP
		InputStream in = res.openRawResource(R.raw.sectors);
		
		ZipInputStream zin = new ZipInputStream(in); // ZIP input stream
		
		ZipEntry entry = null;
		Bitmap bitmap = null;
		
		while ((entry = zin.getNextEntry()) != null) {
			if (entry.getName().trim().equalsIgnoreCase(key.trim() + ".png")) {
				bitmap = BitmapFactory.decodeStream(zin);
				break;
			}
		}
		
		zin.close();
		
		return bitmap;
	}
	
	
	
	
	/*
	 * Stores
	 */
	public static FileRepository getDataStore() {
		if (dataStore != null) {
			return dataStore;
		}
		// Datasets live under "data/v1" and are opened through IndicatorRegistry.
		File dir = new File(getContentDir().getAbsolutePath()
				+ File.separator + "data" + File.separator + "v1");
		
		if (!dir.exists()) { // no dir exists
			dir.mkdirs();
		}
		
		dataStore = IndicatorRegistry.openDataset(dir);
		return dataStore;
	}
	
	/**
	 * Falls back to the leaf icon when the header is missing, is not a dataset result, or reading
	 * it throws.
	 */
	public static int getIconResource(Identifier key) {
		try {
			FileSerializer.FileHeader head = getDataStore().getHeader(key);
			if (head instanceof DatasetZipFormat.DatasetResult) {
				return getIconForType(((DatasetZipFormat.DatasetResult) head).getType());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return R.drawable.ic_treeview_leaf;
	}
	
	/**
	 * Only the type "FINANCIAL", in any letter case, maps to its own icon; every other type, and
	 * null, gets the leaf icon.
	 */
	public static int getIconForType(String type) {
		int icon = R.drawable.ic_treeview_leaf;
		if (type == null) {
			return icon;
		}
		
		if (type.equalsIgnoreCase("FINANCIAL")) {
			icon = R.drawable.financial;
		}
		
		return icon;
	}

	/**
	 * Returns null for an unknown key or for a header of another kind; only the header is read,
	 * not the full dataset.
	 */
	public static DatasetZipFormat.DatasetResult getDataset(Identifier key) {
		FileSerializer.FileHeader header = getDataStore().getHeader(key);
		if (!(header instanceof DatasetZipFormat.DatasetResult)) {
			return null;
		}

		DatasetZipFormat.DatasetResult result = (DatasetZipFormat.DatasetResult) header;
		return result;
	}
	
	public static FileRepository getDatasourceStore() {
		if (datasourceStore != null) {
			return datasourceStore;
		}
		File dir = new File(getContentDir().getAbsolutePath()
				+ File.separator + "datasource" + File.separator + "v1");
		
		if (!dir.exists()) { // no dir exists
			dir.mkdirs();
		}
		
		datasourceStore = DatasourceFiles.openRepository(dir);
		return datasourceStore;
	}
	
	/**
	 * Datasources that fail to load are printed and skipped, so the list can be shorter than the
	 * store's identifier count.
	 */
	public static List<Datasource> listDatasources() {
		List<Datasource> datasources = new ArrayList<Datasource>();
		// datasource
		FileRepository repository = getDatasourceStore();
		for (Identifier id : repository.getAllIdentifiers()) {
			try {
				Datasource source = (Datasource) repository.load(id);
				datasources.add(source);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return datasources;
	}
	

	/**
	 * Returns 0 if the package info cannot be read.
	 */
	public static long getFirstInstallTime(Context context) {
		try {
			final String packetName = context.getPackageName();
			PackageInfo	myPackageInfo = context.getPackageManager().getPackageInfo(packetName, 0);
			return myPackageInfo.firstInstallTime;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
	/**
	 * On reuse, this re-points the layout codec's dataset factory on every call, using an
	 * EnvironmentResolver when factory is null. Callers passing null, such as reloadContent and
	 * removeFromStores, therefore switch layouts back to resolving from the data store. On first
	 * creation the factory goes to openLayout unchanged, null included.
	 */
	public static FileRepository getLayoutStore(Dataset.DatasetFactory factory) throws IllegalAccessException, InstantiationException {
		if (layoutStore != null) {
			((LayoutSerializer) ((LayoutXmlFile) layoutStore.getSerializer()).getSerializer().getEntityCodec()).setDatasetFactory(factory == null ? new EnvironmentResolver() : factory);
			return layoutStore;
		}
		
		File dir = new File(getContentDir().getAbsolutePath() + File.separator
				+ "layout" + File.separator + "v1");
		
		if (!dir.exists()) { // no dir exists
			dir.mkdirs();
		}
		
		layoutStore = IndicatorRegistry.openLayout(factory, dir);
		return layoutStore;
	}
	
	
	public static FileRepository getLayoutTemplateStore() {
		return getTemplateStore(null);
	}
	
	/**
	 * Unlike layouts, the series loader is set to the given factory even when it is null, so
	 * getLayoutTemplateStore clears it. The serializer is configured before the initial reload, so
	 * templates read during that reload see the loader.
	 */
	public static FileRepository getTemplateStore(Dataset.DatasetFactory factory) {
		if (templateStore != null) {
			((ChartXmlCodec) templateStore.getSerializer()).setSeriesLoader(factory);
			return templateStore;
		}
		
		File dir = new File(getContentDir().getAbsolutePath() + File.separator
				+ "layout-template" + File.separator + "v1");
		
		if (!dir.exists()) { // no dir exists
			dir.mkdirs();
		}
		
		ChartXmlCodec serializer = new ChartXmlCodec();
		templateStore = new FileRepository(dir, "template", serializer);
		((ChartXmlCodec) templateStore.getSerializer()).setSeriesLoader(factory);
		templateStore.reload();
		
		return templateStore;
	}
	
	
	public static FileRepository getNotesStore() {
		if (notesStore != null) {
			return notesStore;
		}
		
		notesStore = createStore(null, "notes", NotesResource.createTypeRegistry());
		return notesStore;
	}
	
	/**
	 * Roots the store at the content directory, or at a subdirectory of it when subDir is given.
	 * Several stores share the root and differ only by name. reload runs at creation, so the first
	 * caller sees what is already on disk.
	 */
	private static FileRepository createStore(String subDir, String name, XmlConfigSerializer codec ) {
		File dir = new File(getContentDir().getAbsolutePath() + (subDir == null ? "" : File.separator + subDir));
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		FileRepository store = new FileRepository(dir, name, codec);
		store.reload();
		return store;
	}
	
	
	public static FileRepository getPortfolioStore() {
		if (portfolioStore != null) {
			return portfolioStore;
		}
		portfolioStore = createStore(null, "portfolio", Portfolio.createTypeRegistry());
		return portfolioStore;
	}

	public static FileRepository getFeedsStore() {
		if (feedsStore != null) {
			return feedsStore;
		}
		feedsStore = createStore(null, "feeds", RssResource.createRegistry());
		return feedsStore;
	}
	
	public static FileRepository getScreenerStore() {
		if (screenerStore != null) {
			return screenerStore;
		}
		screenerStore = createStore("screener", "screener", ScreenerViewModel.createTypeRegistry());
		return screenerStore;
	}

	public static FileRepository getWatchlistStore() {
		if (watchlistStore != null) {
			return watchlistStore;
		}
		watchlistStore = createStore(null, "watchlist", Watchlist.createTypeRegistry());
		return watchlistStore;
	}
	
	// resolves datasets from the data store
	public static class EnvironmentResolver implements Dataset.DatasetFactory {

		@Override
		public Dataset create(Identifier key) {
			return (Dataset) ContentEnvironment.getDataStore().load(key);
		}
		
	}

	
	/**
	 * Loads drarivan.cfg, then copies the currency preference into Datasource.defaultCurrency.
	 * This happens even when the file is missing, using whatever the preference currently holds.
	 * The method always returns false, whatever the outcome.
	 */
	public static boolean applyConfig() {
		try {
			loadConfig();
			Datasource.defaultCurrency = AppSettings.currencyPref.getStringOrNull();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
	 * The directory is chosen only on the first call; later calls keep it even if the storage
	 * preference has changed. On a first install, content.zip is unpacked and then the sync pass
	 * is forced. Configuration is not loaded and stores are not reloaded here.
	 */
	public static void initialize(Context context) {
        long t = System.currentTimeMillis();
        boolean externalStorage = AppSettings.usesExternalStorage(context);
        
		if (contentDirectory == null) {
			contentDirectory = getContentDirectory(context, externalStorage);
		}
		
		boolean isFirstInstall = installContentDirectory(context.getResources());
		checkVersionUpdate(context, isFirstInstall);
		
		System.out.println(">>> Environment: Initialization of Content Directory (" + (System.currentTimeMillis() - t) + " ms)");
	}

	public static boolean isInitialized() {
		return contentDirectory != null;
	}

	
}
