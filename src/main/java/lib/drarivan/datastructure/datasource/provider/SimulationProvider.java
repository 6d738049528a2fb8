/*
 * Financial datasource of type SIMULATION, named "Brownian Motion". Its streaming source is a
 * single SimulationStreamer that is created on first request and reused after that.
 */
package lib.drarivan.datastructure.datasource.provider;

import app.datasource.xml.Datasource;
import app.model.Identifier;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;

public class SimulationProvider extends Datasource.FinancialDatasource {

  SimulationStreamer streamer;

  public SimulationProvider() {
    setIdentifier(new Identifier("Brownian Motion", "SIMULATION"));
  }

  @Override
  public LiveDataSource getStreamingSource() {

    if (this.streamer == null) {
      this.streamer = new SimulationStreamer();
    }

    return this.streamer;
  }

  @Override
  public String getTypeName() {
    return "SIMULATION";
  }

}
