/*
 * Stores a list of web-page bookmarks as a datasource record and fills in their URL templates on
 * request. The datasource holds one BookmarkList in settings. createTypeRegistry maps the element
 * names BOOKMARKS and BOOKMARK to the two node classes so XmlConfigSerializer can read and write
 * them, and applyRecord swaps in the group it is handed. resolveUrls reads the sorted bookmarks
 * and returns copies whose URLs are rendered with the given values.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.util.HashMap;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigGroup.BaseConfigGroup;
import app.config.ConfigNode;
import app.config.ConfigNode.BaseConfigNode;
import app.config.XmlConfigSerializer;
import app.datasource.xml.AbstractDatasource;
import app.datasource.xml.AbstractDatasource.DatasourceCallback;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;
import app.template.TemplateEngine;
import lib.drarivan.datastructure.datatype.DataTypes;

public class Bookmarks extends AbstractDatasource implements DatasourceCallback {
	static public class Bookmark extends BaseConfigNode {

		public final String typeLabel = setParameterName("WEBPAGE", "Web Page");
		public final Parameter title = addParameter("WEBPAGE:TITLE", "Title", DataTypes.textType, "New Bookmark");
		public final Parameter url = addParameter("WEBPAGE:URL", "Web Page URL", DataTypes.textType, "http://");
		public final Parameter disableJavascript = addParameter("WEBPAGE:JS", "Disable Javascript", DataTypes.booleanType, false);

		public String getTitle() {
			return title.getStringOrNull();
		}

		public String getUrl() {
			return url.getStringOrNull();
		}

		public boolean isJavascriptDisabled() {
			// An unset value counts as false.
			return disableJavascript.isNull() ? false : disableJavascript.getBoolean().booleanValue();
		}
		
		public Bookmark(String title, String url, boolean disableJavascript) {
			super("BOOKMARK");	
			// A null or blank title becomes "?", and that same text is used both as the identifier
			// label and as the title parameter.
			if (title == null || title.trim().isEmpty())
				title = "?";
			getIdentifier().setLabel(title);
			this.url.setValue(url);
			this.title.setValue(title);
			this.disableJavascript.setValue(disableJavascript);
		}
		
		public Bookmark() {
			super("BOOKMARK");
		}

	}

	static public class BookmarkList extends BaseConfigGroup {
		public Bookmark[] getBookmarks() {
			// Sorting is applied to the group itself before the copy, so both the returned array
			// and the group's later child order follow the natural order.
			sortNaturally();
			return (Bookmark[]) toObjectArray(new Bookmark[childCount()]);
		}

		public void removeBookmark(Identifier uri) {
			removeChildren(uri);
		}

		public BookmarkList(Identifier baseIdentifier) {
			super("BOOKMARKS");
			setIdentifier(baseIdentifier);
		}

		public BookmarkList() {
			super("BOOKMARKS");
		}

	}

	public BookmarkList settings = new BookmarkList();

	public static XmlConfigSerializer createTypeRegistry() {
		Map<String, Class<? extends ConfigNode>> registry = new HashMap<String, Class<? extends ConfigNode>>();
		registry.put("BOOKMARKS", BookmarkList.class);
		registry.put("BOOKMARK", Bookmark.class);
		return new XmlConfigSerializer(registry);
	}

	/**
	 * Fills the URL templates of all bookmarks with the given values.
	 */
	public Bookmark[] resolveUrls(KeyValueMap secData) {
		// With null secData the loop does nothing, and the sorted bookmarks come back with their
		// URL templates unrendered.
		Bookmark[] pages = settings.getBookmarks();
		for (int i = 0; i < pages.length; i++) {
			if (secData != null) {
				try {
					if (resource != null)
						secData.mergeAll(resource);
					String url = TemplateEngine.render(pages[i].getUrl(), secData.asMap());
					// The rendered URL goes into a copy of the bookmark, so the stored template
					// stays intact for later calls.
					pages[i] = new Bookmark(pages[i].getTitle(), url, pages[i].isJavascriptDisabled());

				} catch (Exception e) {
					// On any failure the array slot keeps the unrendered bookmark, and the loop
					// goes on with the next one.
					e.printStackTrace();
				}
			}
		}
		return pages;
	}

	public Bookmarks() {
		this("Unnamed");
	}

	@Override
	public void applyRecord(ConfigGroup record) {
		// The record must be a BookmarkList, the class registered for BOOKMARKS; any other
		// ConfigGroup throws ClassCastException here.
		this.settings  = (BookmarkList) record;
	}

	@Override
	public XmlConfigSerializer getSchema() {
		return createTypeRegistry();
	}

	@Override
	public ConfigGroup getRecord() {
		return this.settings;
	}

	public Bookmarks(String title) {
		super("WEBPAGE", title);

	}

}
