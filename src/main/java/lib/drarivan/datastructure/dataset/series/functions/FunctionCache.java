/*
 * Caches computed series functions and their named output series for one owning function.
 * Functions are keyed by upper-cased name, source series id and serialized arguments; on a miss
 * getOrCreateFunction creates one from the registry, applies the arguments in order, initializes
 * it on the source and stores it. Outputs are keyed by upper-cased name and given ids whose parent
 * is the owner's id. clearOutputs and updateDate act on every output, and destroyAll destroys and
 * drops every cached function.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import app.model.Identifier;
import app.params.Parameter;
import app.dataset.IndicatorRegistry;

public class FunctionCache {
	private Hashtable instances = new Hashtable();
	private Hashtable outputs   = new Hashtable();
	private SeriesFunction owner;
	/**
	 * Example: name " ma", source id "S1", arguments {"SMA", 20} gives "MA(S1,SMA, 20)"; there is
	 * no space after the source id, and ", " goes between arguments.
	 */
	private  String buildKey(String name, TimeSeries source, Object[] parameters) {
		String id = name.trim().toUpperCase();
		return  id + "("+source.getIdentifier().getId() +","+ describeArgs(parameters) +")";
	}
	/**
	 * An empty array gives "". A Parameter adds its type's serialized current value rather than
	 * itself, so two Parameter objects with equal values yield the same text.
	 */
	public static String describeArgs(Object[] args) {
		String result = "";
		for(int i = 0; i < args.length; i++) {
			Object arg =  args[i];
			if(arg instanceof Parameter) {
				Parameter param = (Parameter)arg;
				result +=param.getType().serializeValue( param.getValue() );
			}else
				result +=""+args[i];
			if(i != (args.length-1)) result +=", ";
		}
		return result;
	}
	/**
	 * Positional: descriptors[i] sets the i-th parameter the function defines, and a Parameter
	 * descriptor passes only its value. A count mismatch throws IllegalArgumentException naming
	 * the label and the expected count.
	 */
	public static void applyParameters(SeriesFunction function,  Object[] descriptors) {
        Parameter[] definitions = function.getAllParameters();

        if(definitions.length != descriptors.length)
           throw new IllegalArgumentException(function.getIdentifier().getLabel()  +": Input Parameters length = "+definitions.length);
   	
        for (int i = 0; i < definitions.length; i++) {
            
            Object value = descriptors[i];
            
            Parameter param = null;
            if(value instanceof Parameter) {
            		param = definitions[i];
            		value= ((Parameter)value).getValue();
            } else {
            		param = definitions[i];
            }
	        param.setValue( value );
        }
	}
	/**
	 * Replaces any output already stored under the same normalized name.
	 */
	public void register(SeriesFunction.FunctionSeries def) {
		outputs.put(def.getName3().trim().toUpperCase(), def);
	}

	/**
	 * Destroys each cached function before emptying the table, so the next getOrCreateFunction
	 * call builds a fresh instance.
	 */
	public void destroyAll() {
	  	Enumeration e = instances.elements();
	  	while(e.hasMoreElements()) {
	  		SeriesFunction sf = (SeriesFunction)e.nextElement();
	  		sf.destroy();
	  	}	
	  	instances.clear();	
	}
	
	/**
	 * Output series are emptied but stay registered, so getOrCreateOutput still returns the same
	 * objects.
	 */
	public void clearOutputs() {
	  	Enumeration e = outputs.elements();
	  	while(e.hasMoreElements()) {
	  		SeriesFunction.FunctionSeries fs = (SeriesFunction.FunctionSeries)e.nextElement();
	  		fs.clear();
	  	}		
	}
	/**
	 * Each output drops its values dated before the given date.
	 */
	public void updateDate(Date date) {
	  	Enumeration e = outputs.elements();
	  	while(e.hasMoreElements()) {
	  		SeriesFunction.FunctionSeries fs = (SeriesFunction.FunctionSeries)e.nextElement();
	  		fs.removeBefore(date);
	  	}
	}
	/**
	 * The input column is not part of the key, so a hit returns the instance built with the column
	 * from the first call. If applyParameters or initialize throws, nothing is stored.
	 */
	public SeriesFunction getOrCreateFunction(String name, TimeSeries source, Column input, Object ... parameters) {
		String cacheKey = buildKey(name, source, parameters);
		
		SeriesFunction sf = (SeriesFunction)instances.get(cacheKey);
		if(sf == null) {
			sf = IndicatorRegistry.createIndicator(name);  // create instance 
			applyParameters(sf, parameters);     // parse and apply parameters
			sf.initialize(source, input);       // initialize time series with source
			instances.put(cacheKey, sf);         // store indicator in runtime cache by its key + parameters
		}
		
		return sf;
	}
	
	/**
	 * The id is the normalized name, "_" and the upper-case hex of a random identifier's hash,
	 * e.g. "TP_" followed by hex digits. Creating one needs a non-null owner for the parent id.
	 */
	public SeriesFunction.FunctionSeries getOrCreateOutput(String name) {
	    	String cacheKey = name.trim().toUpperCase();
	    	SeriesFunction.FunctionSeries series 	=  (SeriesFunction.FunctionSeries)outputs.get(cacheKey);
	    	if(series == null) {
	    		// create new and register
	    		String uniqueId = Identifier.random(true).getId(); 
	    		String id = cacheKey + "_" + Integer.toHexString(uniqueId.hashCode()).toUpperCase();
	    		String parentId = owner.getIdentifier().getId();
	    		 		
		    	Identifier indicatorInfo = new Identifier(id, parentId, name);
		    	series =  new SeriesFunction.NamedSeriesFunction(indicatorInfo, cacheKey); 
		    	outputs.put(cacheKey, series);
	    	}
	    	return series;
	}
	public  Hashtable getOutputs() {
		return outputs;
	}
	
    public FunctionCache(SeriesFunction owner) {
    		this.owner = owner;
    }
}
