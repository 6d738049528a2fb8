package lib.drarivan.datastructure.datatype;

/**
 * The shared data type instances of {@link ColumnType} under the name most callers use.
 */
public abstract class DataTypes extends ColumnType {
}
