/*
 * Empty abstract base type that declares no fields or methods.
 */
package lib.drarivan.datastructure.datasource.provider;

public abstract class BaseProvider {
}
