/*
 * Supplies the content and checked state of an expandable two-level list of groups, each with
 * child rows, and the cells shown for each row. TableModel leaves only group count, child count,
 * item and title abstract and gives empty cells, no-op change notifications and unchecked state by
 * default. FileTableModel fills groups from a FileRepository, one group per key with its file
 * headers sorted, and keeps a checked flag per file plus an all-checked flag per group. Check
 * changes that alter a group's all-checked state call refresh on the ExpandableListPanel observer,
 * and loadItems rebuilds everything, dropping all checks.
 */
package org.drarivan.app.components.data;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.Gravity;

import app.model.Identifier;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer.FileHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableModel {
	public abstract int getGroupCount();
	
	// Content cells, empty by default
	public Cell getLeftCell(int row, int column) { return new Cell(null); }
	public Cell getRightCell(int row, int column) { return new Cell(null); }
	public Cell getPrimaryCell(int row, int column) { return new Cell(null); }
	public Cell getTopCell(int row, int column){ return new Cell(null); }
	public Cell getBottomCell(int row, int column){ return new Cell(null); }
	public Cell getExtraCell(int row, int column){ return new Cell(null); }
	public Cell getSecondaryCell(int row, int column) { return new Cell(null); }
	
	/**
	 * No span by default; getCountLabelCell passes this value on.
	 */
	public int getSpan(int column){ return 0; }
	/**
	 * The span is passed as the cell's icon resource.
	 */
	public Cell getCountLabelCell(int position) { return new Cell(String.valueOf(getChildCount(position)), getSpan(position)); }
	public Cell getFooterCell(int position){ return new Cell(null); }
	public Cell getGroupTitleCell(int position) { return new Cell(null); }
	
	public int getLevel(int position){ return 0; }
	public boolean isGroupChecked(int position){ return false; }
	public boolean isChildChecked(int position, int column){ return false; }
	
	// Override for custom cell content like a bitmap thumbnail
	public Bitmap getThumbnail(int column, int position) { return null; }
	
	// Change notifications, no-ops by default
	public void onDataChanged(){}
	public void onRangeChanged(int start, int end){}
	public void onRowChanged(int position){}
	
	public abstract int getChildCount(int groupPosition);
	public abstract Object getItem(int groupPosition, int childPosition);
	public abstract Object getTitle(int groupPosition);
	
	public void setCellChecked(int groupPosition, int column, boolean value){}
	public void setRowChecked(int groupPosition, boolean value){}

	/**
	 * Holder of display data for one cell; its fields are public and set directly by models.
	 */
	public static class Cell {
		public CharSequence text;
		public Bitmap bitmap;
		public String label = null;
		
		/**
		 * Holds the constructor's x argument; getCountLabelCell stores a span in it.
		 */
		public int iconRes;
		/**
		 * Holds the constructor's y argument.
		 */
		public int tintColor;
		public int width;
		public int height;
		
		/**
		 * Defaults of -1 here and in the color fields below, while iconRes, tintColor, width and
		 * height get 0 through the constructors.
		 */
		public int imageResId = -1;
		public int leftPadding = 0;
		public int topPadding = 0;
		
		// setColors sets underline, background, strike and border colors at once
		public int foregroundColor = -1;
		public int backgroundColor = -1;
		public int borderColor = -1;
		public int underlineColor = -1;
		public int strikeColor = -1;
		public int highlightColor = -1;
		public int alignment = Gravity.LEFT;
		public float weight = 0;
		public boolean selected = false;
		
		/**
		 * Set by the constructor when the text is a Spanned; null or String text leaves it false.
		 */
		public boolean spanned = false;
		
		public void setColors(int underline, int background, int strike, int border){
			this.underlineColor = underline;
			this.backgroundColor = background;
			this.strikeColor = strike;
			this.borderColor = border;
		}
		
		public Cell(CharSequence text){
			this(text, 0, null, 0, 0);
		}
		
		public Cell(CharSequence text, int x){
			this(text, x, null, 0, 0);
		}
		
		public Cell(CharSequence text, int x, Bitmap bitmap, int y, int width){
			this(text, x, bitmap, y, width, 0);
		}
		
		/**
		 * Full constructor; the shorter ones pass 0 or null for the rest, e.g. Cell("3", 2) stores
		 * iconRes 2, tintColor 0, width 0, height 0 and no bitmap.
		 */
		public Cell(CharSequence text, int x, Bitmap bitmap, int y, int width, int height){
			this.text = text;
			this.bitmap = bitmap;
			this.iconRes = x;
			this.tintColor = y;
			this.width = width;
			this.height = height;
			this.spanned = text instanceof Spanned;
		}
	}
	
	/**
	 * Builds groups from a FileRepository and tracks checks; the methods that change or collect
	 * check flags synchronize on the model.
	 */
	public static abstract class FileTableModel extends TableModel {
		/**
		 * Starts as an empty array, so counts are zero until loadItems succeeds.
		 */
		private Group[] groups = new Group[0];
		protected ExpandableListPanel observer;
		protected FileRepository file;
		
		public int getGroupCount() { return groups.length; }
		public int getChildCount(int groupPosition) { return groups[groupPosition].files.length; }
		public synchronized void setCellChecked(int groupPosition, int childPosition, boolean value) {
			Group data = groups[groupPosition];
			data.checkedFlags[childPosition] = value;
			// allChecked is cleared only here and in clearAllChecks. Checking every file one by one never sets it,
			// and the observer refreshes only when the flag flips.
			if (data.allChecked && !value){
				data.allChecked = false;
				observer.refresh();
			}
		}
		
		@Override
		public synchronized void setRowChecked(int groupPosition, boolean value) {
			Group data = groups[groupPosition];
			for(int i = 0; i < data.checkedFlags.length; i++){
				data.checkedFlags[i] = value;
			}
			data.allChecked = value;
			observer.refresh();
		}
		
		/**
		 * Clears every flag without notifying the observer.
		 */
		public synchronized void clearAllChecks(){
			for(int i = 0; i < groups.length; i++){
				groups[i].allChecked = false;
				for(int j = 0; j < groups[i].checkedFlags.length; j++){
					groups[i].checkedFlags[j] = false;
				}
			}
		}

		/**
		 * Parameters are the group index then the child index despite their names; out-of-range
		 * indices throw ArrayIndexOutOfBoundsException.
		 */
		public FileHeader getItem(int column, int position) { return groups[column].files[position]; }
		public String getTitle(int position) { return groups[position].name; }
		public boolean isGroupChecked(int groupPosition){ return groups[groupPosition].allChecked; }
		public boolean isChildChecked(int groupPosition, int childPosition){ return groups[groupPosition].checkedFlags[childPosition]; }

		/**
		 * Identifiers of getCheckedItems, in the same order.
		 */
		public Identifier[] getCheckedValues(){
			FileHeader[] items = getCheckedItems();
			Identifier[] values = new Identifier[items.length];
			for(int i = 0; i < items.length; i++){
				values[i] = items[i].getIdentifier();
			}
			return values;
		}
		
		/**
		 * Walks groups in list order and files within each, so the result follows the sorted list.
		 */
		public synchronized FileHeader[] getCheckedItems(){
			List<FileHeader> values = new ArrayList<FileHeader>();
			for(int i = 0; i < groups.length; i++){
				for(int j = 0; j < groups[i].checkedFlags.length; j++){
					if (groups[i].checkedFlags[j]){
						values.add(groups[i].files[j]);
					}
				}
			}
			return values.toArray(new FileHeader[values.size()]);
		}
		
		public synchronized void loadItems(){
			// Kept so a failed reload leaves the old groups in place.
			Group[] previous = groups;
			try {
				String[] keys = file.getSortedKeys();
				// The field is replaced before it is filled; if any step throws, the catch
				// restores previous. Each reload creates all-false flag arrays, so earlier checks
				// are lost.
				groups = new Group[keys.length];
				for(int i = 0; i < keys.length; i++){
					groups[i] = new Group();
					groups[i].name = keys[i];
					groups[i].files = file.getHeaders(groups[i].name);
					groups[i].checkedFlags = new boolean[groups[i].files.length];
					// Sorting files after creating the flags is harmless because all flags are
					// still false.
					Arrays.sort(groups[i].files);
				}
				// Groups are sorted by name with String.compareTo, which orders by character code,
				// so "B" sorts before "a".
				Arrays.sort(groups);
				// An exception here, such as from a null observer, also discards the newly built
				// groups.
				observer.refresh();
			} catch (Exception ex){
				groups = previous;
				ex.printStackTrace();
			}
		}
		
		@Override
		public Cell getPrimaryCell(int groupPosition, int childPosition) { return new Cell(getItem(groupPosition, childPosition).getIdentifier().getDescription()); }
		@Override
		public Cell getSecondaryCell(int groupPosition, int childPosition){ return new Cell(getItem(groupPosition, childPosition).getIdentifier().getLabel()); }
		@Override
		public Cell getGroupTitleCell(int groupPosition){ return new Cell(getTitle(groupPosition)); }

		public FileTableModel(ExpandableListPanel observer, FileRepository file){
			this.file = file;
			this.observer = observer;
			// Loads during construction, so observer and file are assigned first.
			loadItems();
		}

		private static class Group implements Comparable<Group> {
			public String name;
			public boolean allChecked;
			public boolean[] checkedFlags;
			public FileHeader[] files;
			
			public int compareName(Group compared){
				return name.compareTo(compared.name);
			}

			@Override
			public int compareTo(Group another) {
				return compareName(another);
			}
		}
	}
}
