/*
 * Base for datasources that expose column parameter sets and also hold an identifier, a key-value
 * resource and a resource name. Column sets go into resourceConfig, and getSets hands them out to
 * ParameterSetProvider callers. dataConfig is a separate container reached through getDataConfig.
 * The constructor sets the name and resource name, and initialize later replaces the identifier,
 * resource and resource name together. isComplete reports whether all three are non-null, while
 * validate checks only the identifier and the resource name.
 */
package app.datasource.xml;

import app.config.ConfigGroup;
import app.config.XmlConfigSerializer;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;

public abstract class AbstractDatasource implements ParameterSetProvider
{
    public interface DatasourceCallback
    {
        XmlConfigSerializer getSchema();
        ConfigGroup getRecord();
        void applyRecord( ConfigGroup group);
    }

    protected Identifier identifier;
    protected KeyValueMap resource;

    private String resourceName;
    private String name;
    protected ParameterContainer resourceConfig = new ParameterContainer("RESOURCE-CONFIG");
    protected ParameterContainer dataConfig = new ParameterContainer("DATA-CONFIG");

    public AbstractDatasource(String name, String resourceName) {
        this.resourceName = resourceName;
        this.name = name;
    }

    public void setColumns(ParameterSet[] parameters)
    {
        resourceConfig.addSets( parameters);
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public void setName( String name)
    {
        this.name = name;
    }

    /**
     * Throws on the first missing piece, checking the identifier before the resource name.
     */
    public void validate()
    {
        String resName = getResourceName();
        if( getIdentifier() == null)
        {
            throw new IllegalArgumentException("Datasource identifier is not set for '" + this + "'.");
        }
        // A resource name made only of whitespace counts as unset, so "  " fails here while
        // isComplete would still accept it.
        if( (resName == null) || resName.trim().isEmpty() )
        {
            throw new IllegalArgumentException("Datasource '" + getIdentifier() + "': Resource name is not set for '" + this + "'.");
        }
    }

    @Override
    public ParameterSet[] getSets()
    {
        return resourceConfig.getSets();
    }

    public ParameterContainer getDataConfig()
    {
        return dataConfig;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public String getName() {
        return name;
    }

    public void initialize( String namespace, Identifier id, KeyValueMap data )
    {
        identifier = id;
        resource = data;
        // The namespace argument overwrites the resource name given to the constructor or to
        // setResourceName.
        resourceName = namespace;
    }

    public boolean isComplete()
    {
        return (identifier != null) && (resource != null) && (resourceName != null);
    }

    public void setIdentifier( Identifier id)
    {
        identifier = id;
    }
}
