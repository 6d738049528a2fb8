/*
 * Holds the screener state shared by an activity: the selected screener and the group that lists,
 * saves, deletes and loads screeners. The constructor builds a concrete group and takes its
 * default screener as the selection. If that fails, both fields stay null, and the fragment checks
 * for this. loadScreenerAsync runs each load on a new thread, and the callbacks are posted to the
 * caller's handler. The static registry maps the XML tag names used by the screener classes to
 * those classes for serialization.
 */
package org.drarivan.app.dataset.screener;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.lifecycle.AndroidViewModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.config.XmlConfigSerializer;
import app.model.Identifier;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;

public class ScreenerViewModel
	extends AndroidViewModel
{
	/**
	 * Public and assigned directly by the fragment. Select through the fragment so the stored id
	 * stays in sync.
	 */
	public Screener selected;

	public ScreenerGroup screeners;

	public ScreenerViewModel(Application application)
	{
		super(application);
		try {
			screeners = new YahooFinanceScreener();
			selected = screeners.getDefaultScreener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// =================================================

	public static XmlConfigSerializer createTypeRegistry() {
		// The keys match the names passed to the config base constructors: "SCREENER" for Screener
		// and "SCREENERS" for ScreenerCollection.
		Map map = new HashMap<>();
		map.put("SCREENERS", ScreenerCollection.class);
		map.put("SCREENER", Screener.class);
		map.put("YF-CUSTOM-EQUITY-SCREENER", QueryScreener.EquityScreener.class);
		map.put("YF-CUSTOM-FUND-SCREENER", QueryScreener.FundScreener.class);
		return new XmlConfigSerializer(map);
	}

	public static abstract class ScreenerGroup
	{
		public String name;
		/**
		 * Replaced as a whole by postItems on the handler thread rather than changed in place.
		 */
		public List items = new Vector<>();

		public ScreenerGroup(String name) {
			this.name = name;
		}

		/**
		 * The base group offers no user, preset, custom or displayed screeners; subclasses supply
		 * them.
		 */
		public Screener[] getUserScreeners() {
			return new Screener[0];
		}

		public Screener[] getPresetScreeners() {
			return new Screener[0];
		}

		public Screener[] getCustomScreeners() {
			return new Screener[0];
		}

		public abstract Screener getDefaultScreener();

		public abstract long fetchResultCount(Context context, Screener screener, Handler handler, LoadCallback callback) throws IOException, JSONException;

		public List getItems() {
			return items;
		}

		public void postItems(Handler handler, final LoadCallback callback, final List items) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The list is assigned inside the posted task, so it changes only on the
					// handler's thread, right before onComplete is notified.
					ScreenerGroup.this.items = items;
					callback.onComplete(ScreenerGroup.this);
				}
			});
		}

		public Screener[] getDisplayedScreeners() {
			return new Screener[0];
		}

		public abstract Screener findScreenerById(String id);

		public abstract void saveScreener(Screener screener);

		public abstract void deleteScreener(Screener screener);

		@Override
		public String toString() {
			return this.name;
		}

		public static class ScreenerItem
				implements Comparable
		{
			public CharSequence label, hint, value, detail;
			public int rank = 0;
			public Bitmap icon = null;
			public String sortKey = "?";

			/**
			 * Items order by sortKey using String ordering, and every item defaults to "?".
			 * compareTo casts, so comparing with a non-ScreenerItem throws ClassCastException.
			 */
			public int compareByKey(ScreenerItem item) {
				return sortKey.compareTo(item.sortKey);
			}

			@Override
			public int compareTo(Object o) {
				return compareByKey((ScreenerItem) o);
			}

			/**
			 * The base item has no dataset, so opening it in the fragment does nothing.
			 */
			public AutocompleteSource.Suggestion getDataset() {
				return null;
			}
		}
	}

	public void loadScreenerAsync(final Context context, final Screener screener, final Handler handler, final LoadCallback callback) {
		// Each call starts its own thread. Overlapping loads run independently, and each posts its
		// own callbacks.
		new Thread(new LoadTask(this, handler, callback, context, screener)).start();
	}

	/**
	 * onStart and onResult are posted by LoadTask. onComplete comes from postItems, and after a
	 * failed load it arrives before onResult.
	 */
	public interface LoadCallback {
		void onStart(final ScreenerGroup group);
		void onResult(final ScreenerGroup group, long count, Exception e);
		void onComplete(final ScreenerGroup group);
	}

	/**
	 * The fragment treats screeners carrying this marker as deletable, and shows their estimated
	 * result count.
	 */
	public interface ScreenerMarker {}

	// =================================================

	public static class ScreenerCollection extends ConfigGroup.BaseConfigGroup {
		public ScreenerCollection() {
			super("SCREENERS");

		}

		public ScreenerCollection(Identifier id, Screener... items) {
			super("SCREENERS");
			setIdentifier(id);
			for(Screener s : items)
				addChild(s);
		}
	}

	public static class Screener
			extends ConfigNode.BaseConfigNode
	{
		public Screener() {
			super("SCREENER");
		}

		public Screener(String id, String title)
		{
			super("SCREENER");
			// The title becomes the identifier's label, which getTitle and equals read back.
			setIdentifier(new Identifier(id, "SCREENER", title));
		}

		public String getTitle()
		{
			return getIdentifier().getLabel();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality uses the title only, so two screeners with different ids but the same title
			// are equal. This affects list contains checks and label highlighting.
			if(obj instanceof Screener)
				return ((Screener) obj).getTitle().equals(getTitle());
			else
				return super.equals(obj);
		}

		@Override
		public int hashCode() {
			// Consistent with equals: based on the title only.
			Identifier id = getIdentifier();
			String title = id == null ? null : id.getLabel();
			return title == null ? 0 : title.hashCode();
		}

		@Override
		public String toString() {
			return getTitle();
		}

		/**
		 * Called by the fragment just before a screener from the dialog is saved.
		 */
		public void prepareForSave() {
			// default action. Does nothing.
		}
	}


}
