/*
 * Stores one identifier per row as id, group and label columns, plus any further columns a caller
 * adds. getIdentifiers rebuilds Identifier objects row by row and replaces a blank group with a
 * fixed default. getIdentifierMetadata pairs each of those identifiers with the values of its
 * row's extra columns, turned into strings.
 */
package lib.drarivan.datastructure.dataset.series;

import app.model.Identifier;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;

public class IdentifierSeries extends DataSeries
{
    public static final Column ID_COLUMN = new Column("ID", DataTypes.textType, null, "Id");
    public static final Column GROUP_COLUMN = new Column("GROUP", DataTypes.textType, null, "Group");
    public static final Column LABEL_COLUMN = new Column("LABEL", DataTypes.textType, null, "Label");
    public static final Column[] COLUMNS =
    {
        ID_COLUMN, GROUP_COLUMN, LABEL_COLUMN
    };
    
    public IdentifierSeries()
    {
        this(null);
    }

    /**
     * Row i of the result matches row i of getIdentifiers; every column apart from ID, GROUP and
     * LABEL becomes an attribute keyed by column name. A null cell is stored as null, and any
     * other value as its String.valueOf form, so 3.5 becomes "3.5".
     */
    public KeyValueMap.IdentifiedItem[] getIdentifierMetadata()
    {
        Column[] rc = getColumns();
        Identifier[] ids = getIdentifiers();
        KeyValueMap.IdentifiedItem[] ids1 = new KeyValueMap.IdentifiedItem[ids.length];
        for(int i = 0; i < ids.length; i++)
        {
            ids1[i] = new KeyValueMap.IdentifiedItem(ids[i]);
            for(int c = 0; c < rc.length; c++)
            {
                if (ID_COLUMN.equals(rc[c]) || GROUP_COLUMN.equals(rc[c]) || LABEL_COLUMN.equals(rc[c]))
                {
                    continue;
                }
                Object value = getValue(rc[c], i);
                ids1[i].getAttributes().put(rc[c].getName(), value == null ? null : String.valueOf(value));    
            }
        }
        return ids1;
    }

    @Override
    public String getTypeName()
    {
        return "IDENTIFIER-SERIES";
    }
    
    public Identifier[] getIdentifiers()
    {
        int length = size();
        Identifier ids[] = new Identifier[length];
        for (int i = 0; i < length; i++) 
        {
            String id = (String) getValue(ID_COLUMN, i);
            String group = (String) getValue(GROUP_COLUMN, i);
            String label = (String) getValue(LABEL_COLUMN, i);
            // A null, empty or whitespace-only group becomes "UNDEFINED", so every Identifier gets
            // a non-blank group.
            if (group == null || group.trim().isEmpty())
            {
                group = "UNDEFINED";
            }
            ids[i] = new Identifier(id, group, label);
        }
        return ids;
    }

    public IdentifierSeries(String name) 
    {
        super(ID_COLUMN, COLUMNS);
        super.getIdentifier().setLabel(name);
    }
}
