package app.dataset;

import app.model.Identifiable;
import app.model.Identifier;

/**
 * A series known by its name and by the identifier of its data source.
 */
public interface NamedSeries extends Identifiable {
	// returns the series name
	String getName();

	// returns the data source id
	Identifier getDataSource();
}
