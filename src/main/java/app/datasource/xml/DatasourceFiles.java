/*
 * Static helpers that locate datasource files in a FileRepository and route dataset updates to the
 * datasource loaded from it. openRepository builds a repository over a work directory with a
 * DatasourceFileHandler and reloads it before returning it. findDatasource loads an entry by
 * identifier and attaches the update listener. The two update methods resolve the dataset's
 * datasource through findDatasource and delegate the change to it. Autocomplete files are looked
 * up beside the datasource file under a derived name.
 */
package app.datasource.xml;

import app.dataset.Dataset;
import app.model.Identifier;

import java.io.File;

import lib.drarivan.datastructure.io.file.FileRepository;

/**
 * Static resource management for the datasources
 */
public final class DatasourceFiles
{
    public static File getAutocompleteFile( FileRepository repository, Identifier id)
    {
        return resolveAutocompleteFile( repository, id.getId(), id.getGroup());
    }

    public static File resolveAutocompleteFile( FileRepository repository, String id, String group)
    {
        // A missing entry yields null instead of a path.
        FileRepository.FileEntry datasourceFile = repository.getEntry( id, group);
        if( datasourceFile == null)
        {
            return null;
        }

        // Derives the sibling name, so orders.datasource becomes orders.autocomplete;
        // String.replace changes every occurrence of the substring.
        String filename = datasourceFile.getName().replace( ".datasource", ".autocomplete");
        File parent = datasourceFile.getParent();
        File autocompleteFile = new File( parent.getAbsolutePath() + File.separator + filename);

        autocompleteFile.exists();
        // The file is returned whether or not it exists on disk.
        return autocompleteFile;
    }

    public static FileRepository openRepository( File workDir)
    {
        DatasourceFileHandler handler = new DatasourceFileHandler();
        FileRepository repository = new FileRepository(workDir, "datasource", handler);
        // Calls reload before returning, so callers receive a repository that is already loaded.
        repository.reload();
        return repository;
    }

    public static Datasource findDatasource(Identifier datasourceId,
                                            FileRepository repository, Datasource.UpdateListener listener)
    {
        // A null identifier returns null, while an identifier with no matching entry throws, so
        // callers see these two cases differently.
        if( datasourceId == null)
        {
            return null;
        }

        Datasource dataSource = (Datasource) repository.load( datasourceId);
        if( dataSource == null)
        {
            throw new IllegalArgumentException("Datasource '" + datasourceId + "' is not found");
        }
        // The listener is attached before the instance is handed back to the caller.
        dataSource.setListener( listener);
        return dataSource;
    }

    public static boolean updateStringValue(Dataset dataset, String value, boolean isCurrent,
                                            FileRepository repository, Datasource.UpdateListener listener)
    {
        if( dataset == null)
        {
            return false;
        }
        Datasource dataSource = findDatasource( dataset.getDataSource(), repository, listener);

        // The false branch is reached only when the dataset has no datasource identifier; an
        // unknown identifier throws from findDatasource instead.
        return (dataSource != null) ? dataSource.updateDataset( dataset, value, isCurrent) : false;
    }

    public static boolean updateBooleanValue(Dataset dataset, boolean isCurrent,
                                             FileRepository repository, Datasource.UpdateListener listener)
    {
        if( dataset == null)
        {
            return false;
        }
        Datasource dataSource = findDatasource( dataset.getDataSource(), repository, listener);

        // Same flow as updateStringValue, but it calls updateAll and passes no value.
        return (dataSource != null) ? dataSource.updateAll( dataset, isCurrent) : false;
    }

}
