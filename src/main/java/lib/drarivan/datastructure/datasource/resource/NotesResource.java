/*
 * Stores dated, coloured notes as a tree of configuration nodes that an XML serializer can read
 * and write. Each Note keeps a title, text, date and colour. It also keeps four hashtag lists
 * stored as string parameters, chosen by a case-insensitive type name. NoteList is the group
 * holding the notes, and it offers lookup, removal, sorted listing and filtering by hashtag.
 * NotesResource exposes that group through getRecord and applyRecord, and getSchema builds a
 * registry that maps the element names NOTES and NOTE to the matching classes.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.config.XmlConfigSerializer;
import app.datasource.xml.AbstractDatasource;
import app.model.Identifier;
import app.params.Parameter;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.DataTypes;

public class NotesResource extends AbstractDatasource implements AbstractDatasource.DatasourceCallback {
	public NoteList notes = new NoteList();
	
	public static class Note extends ConfigNode.BaseConfigNode {
		public final String typeLabel = setParameterName("Note", "Note");
		
		public final Parameter titleField = addParameter("Note:Title", "Title", DataTypes.textType, "Title");
		public final Parameter textField = addParameter("Note:Text", "Text", DataTypes.textType, "Text");
		
		public final Parameter dateField = addParameter("Note:Date", "Date", DataTypes.dateType, null);
		public final Parameter colorField = addParameter("Note:Color", "Color", DataTypes.colorType, null);

		public final String hashtagLabel = setParameterName("Hashtag", "Hashtag");
		public final Parameter datasetHashtag = addParameter("Hashtag:Dataset", null, DataTypes.textType, "");
		public final Parameter portfolioHashtag = addParameter("Hashtag:Portfolio", null, DataTypes.textType, "");
		public final Parameter watchlistHashtag = addParameter("Hashtag:Watchlist", null, DataTypes.textType, "");
		public final Parameter newsHashtag = addParameter("Hashtag:News", null, DataTypes.textType, "");
		
		public Note(String title, String text, Color2 color) {
			this();
			dateField.setValue(new Date());
			
			titleField.setValue(title);
			textField.setValue(text);
			
			colorField.setValue(color);
		}
		
		public Note() {
			super("NOTE");
		}
		
		/**
		 * A null value leaves the stored hashtags unchanged. Otherwise the value is appended to
		 * the current string.
		 */
		private void addHashtagValue(Parameter hashtagParam, Identifier value) {
			if (value != null) {
				String current = hashtagParam.getStringOrNull();
				hashtagParam.setValue(Identifier.appendAll(current, value));
			}
		}
		
		private List<Identifier> hashtagValues(Parameter hashtagParam) {
			String current = hashtagParam.getStringOrNull();
			
			return Identifier.parseList(current, true);
		}
		
		@Override
		public int compareOrdering(ConfigNode that) {
			if (that instanceof Note) {
				// The date comparison is negated so that newer notes order first. A note whose
				// date was never set fails here with a NullPointerException.
				return getDate().compareTo(((Note) that).getDate()) * -1;
			} else {
				return super.compareOrdering(that);
			}
		}

		public void addHashtag(String type, Identifier value) {
			Parameter hashtagParam = getHashtagField(type);
			if (hashtagParam != null) addHashtagValue(hashtagParam, value);
		}
		
		public Date getDate() {
			return (Date) dateField.getValue();
		}
		
		public List<Identifier> getHashtagValues(String type) {
			Parameter hashtagParam = getHashtagField(type);
			if (hashtagParam != null) return hashtagValues(hashtagParam);
			
			return new ArrayList<>();
		}
		
		/**
		 * Unknown types give null, so addHashtag and setHashtags then do nothing and
		 * getHashtagValues returns an empty list.
		 */
		public Parameter getHashtagField(String type) {
			if ("DATASET".equalsIgnoreCase(type)) return datasetHashtag;
			if ("PORTFOLIO".equalsIgnoreCase(type)) return portfolioHashtag;
			if ("WATCHLIST".equalsIgnoreCase(type)) return watchlistHashtag;
			if ("NEWS".equalsIgnoreCase(type)) return newsHashtag;
			
			return null;
		}

		public String getText() {
			return textField.getStringOrNull();
		}

		public String getTitle() {
			return titleField.getStringOrNull();
		}
		
		public void setHashtags(String type, Identifier ... values) {
			Parameter hashtagParam = getHashtagField(type);
			// Replaces all hashtags of that type, while addHashtag appends to them.
			if (hashtagParam != null) hashtagParam.setValue(Identifier.toIdentifierList(values));
		}
	}
	
	public static class NoteList extends ConfigGroup.BaseConfigGroup {

		public NoteList(Identifier id) {
			super("NOTES");
			setIdentifier(id);
		}

		public void addNote(Note note) {
			addChild(note);
		}
		
		public boolean containsNote(Identifier id) {
			return hasChild(id);
		}

		public Note getNote(Identifier id) {
			return (Note) findChild(id);
		}

		public Note[] sortedNotes() {
			// The cast assumes every child of this group is a Note.
			Note[] array = (Note[]) toObjectArray(new Note[childCount()]);
			Arrays.sort(array);
			return array;
		}
		
		public Note[] notesWithHashtag(String type, Identifier value) {
			List<Note> list = new ArrayList<>();
			
			// The filtered notes are sorted again before they are returned.
			for (Note note : sortedNotes()) {
				List<Identifier> ids = note.getHashtagValues(type);
				if (ids.contains(value)) list.add(note);
			}
			
			Note[] array = list.toArray(new Note[list.size()]);
			Arrays.sort(array);
			
			return array;
		}

		public void removeNote(Note note) {
			removeChild(note);
		}

		public NoteList() {
			super("NOTES");
		}
	}

	/**
	 * The keys must equal the type names that NoteList and Note pass to their super constructors,
	 * or those nodes cannot be resolved.
	 */
	public static XmlConfigSerializer createTypeRegistry() {
		Map<String, Class<? extends ConfigNode>> map = new HashMap<>();
		map.put("NOTES", NoteList.class);
		map.put("NOTE", Note.class);

		XmlConfigSerializer serializer = new XmlConfigSerializer(map);
		return serializer;
	}

	public NotesResource(String title) {
		super("NOTES", title);
	}
	
	public NotesResource() {
		this("Unnamed");
	}
	
	public void applyRecord(ConfigGroup record) {
		// The cast fails with a ClassCastException for any group that is not a NoteList.
		this.notes = (NoteList) record;
	}

	public XmlConfigSerializer getSchema() {
		return createTypeRegistry();
	}

	public ConfigGroup getRecord() {
		return notes;
	}
}
