/*
 * Live source that produces random-walk quotes. Each subscribed symbol gets a SimulatedTicker
 * stored in a Hashtable under its Identifier. Every 500 ms a ticker's thread adds a
 * NormalDistribution sample to its price and sends a rounded quote to all subscriptions for that
 * symbol id. Setting the stopped flag or starting a newer thread ends the old thread. stop sets
 * every flag, start2 restarts all tickers, onSubscribe replaces entries and onUnsubscribe removes
 * them.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import core.Measurable;
import app.model.Identifier;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Subscription;
import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;

public class SimulationStreamer extends LiveDataSource {

  public class SimulatedTicker {

    /**
     * Starting price; start does not reset it, so restarts continue the walk.
     */
    double price = 100;

    /**
     * Volatile so the worker sees flags set by stop and onUnsubscribe.
     */
    volatile boolean stopped = false;

    private volatile Thread thread;

    Identifier instrument;

    private Measurable process = new NormalDistribution();

    public SimulatedTicker(final Identifier instrument) {
      this.instrument = instrument;
    }

    public void start() {

      // Each call starts a separate thread that replaces any earlier one; a thread ends once
      // stopped is set or it has been replaced.
      final Thread worker = new Thread() {

        @Override
        public void run() {
          // If start runs twice, thread points to the second worker, so the first sees thread !=
          // this and exits.
          while (!SimulatedTicker.this.stopped && SimulatedTicker.this.thread == this) {

            try {
              Thread.sleep(500);
              // Checked again after the sleep so a ticker stopped meanwhile sends no more quotes.
              if (SimulatedTicker.this.stopped || SimulatedTicker.this.thread != this) {
                break;
              }

              final Quote quote = new Quote();

              SimulatedTicker.this.price += SimulatedTicker.this.process.getValue();

              quote.setValue(Quote.exchange, "Simulation");
              quote.setValue(Quote.timestamp, new Date());

              // Rounds to two decimals: 101.23456 becomes 10123.456, rounds to 10123, then 101.23.
              quote.setValue(Quote.lastPrice,
                  Math.round(SimulatedTicker.this.price * 100.0) / 100.0);

              quote.setValue(Quote.identifier, SimulatedTicker.this.instrument.getId());

              // Looked up on every tick, so subscriptions added later also receive quotes.
              final List<Subscription> identifiers = subscriptionsForSymbol(
                  SimulatedTicker.this.instrument.getId());

              for (final Subscription subscription : identifiers) {
                subscription.getListener().onQuoteUpdate(SimulatedTicker.this.instrument, quote);
              }

            } catch (final Exception e) {
              // Errors, including interruption of the sleep, are printed and the loop goes on
              // unless stopped or replaced.
              e.printStackTrace();
            }

          }

        }

      };
      this.thread = worker;
      worker.start();
    }

  }

  private Map simulators = new Hashtable();

  private boolean started = false;

  @Override
  public void start2() {

    for (final Object l : this.simulators.values()) {
      final SimulatedTicker r = (SimulatedTicker) l;
      // Clears the flag first so stopped tickers run again; a running ticker gets a new thread
      // that replaces its old one.
      r.stopped = false;
      r.start();
    }
  }

  @Override
  public void stop() {
    for (final Object l : this.simulators.values()) {
      final SimulatedTicker r = (SimulatedTicker) l;
      // Tickers stay in the map, so start2 can restart them.
      r.stopped = true;
    }
  }

  @Override
  protected String getInternalId(final Subscription subscription) {
    return subscription.getSymbol().getId();
  }

  @Override
  public void onSubscribe(final Subscription... subscriptions) {
    for (final Subscription subscription : subscriptions) {
      // Tickers are keyed by the subscription's Identifier, so subscribing the same symbol again
      // replaces the entry. Only the new ticker is started; the tickers already running keep
      // their one thread each.
      final SimulatedTicker ticker = new SimulatedTicker(subscription.getSymbol());
      final SimulatedTicker replaced = (SimulatedTicker) this.simulators.put(subscription.getSymbol(), ticker);
      if (replaced != null) {
        replaced.stopped = true;
      }
      ticker.start();
    }
  }

  @Override
  public void onUnsubscribe(final Subscription... subscriptions) {
    for (final Subscription subscription : subscriptions) {
      final SimulatedTicker removed = (SimulatedTicker) this.simulators.remove(subscription.getSymbol());
      if (removed != null) {
        // The removed ticker's thread ends at its next check.
        removed.stopped = true;
      }
    }
  }

}
