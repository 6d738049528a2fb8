/*
 * Creates, updates, stores and streams datasets kept in the content environment's data store,
 * using definitions from its datasource store. Update requests become UpdateTask arrays that
 * runUpdates works through, on the caller's thread or a new one. updateOne runs each function
 * through DatasourceFiles and relays progress to an UpdateListener, and each changed dataset is
 * then written back by storeSnapshot on its own thread. An instance caches FinancialDatasource
 * connections by identifier; subscribe and unsubscribe calls resolve each subscription, group it
 * by streaming source and hand each group over in one call, while connectAll and disconnectAll
 * start or stop those sources. Exceptions are mostly printed and passed to listeners rather than
 * thrown.
 */
package org.drarivan.app.dataset;

import app.dataset.Dataset;
import app.dataset.DatasetZipFormat.DatasetResult;

import app.datasource.xml.Datasource;
import app.datasource.xml.Datasource.FinancialDatasource;
import app.datasource.xml.DatasourceFiles;

import app.model.Identifier;
import app.model.KeyValueMap;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.QuoteListener;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Subscription;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.SubscriptionImpl;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;

public class DatasetManager {
	/**
	 * Selects which LiveDataSource method dispatchSubscription calls for each group.
	 */
	private enum SubscriptionAction { Subscribe, Unsubscribe };

    /**
     * Cache from datasource Identifier to loaded FinancialDatasource, filled lazily by
     * getConnection and read by connectAll and disconnectAll.
     */
    private Map subscriptions = new Hashtable();

    /**
     * One dataset and the function names to run against it; an empty list means the update runs
     * once with no function.
     */
    public static class UpdateTask {
    	public List names;
    	public Dataset datasource;
    	
    	/**
    	 * The varargs are copied into a new list, so new UpdateTask(ds) yields an empty names list
    	 * and a single-function update when one name is given.
    	 */
    	public UpdateTask(Dataset datasource, String... function) {
    		this.names = new ArrayList();
    		names.addAll(Arrays.asList(function));
    		this.datasource = datasource;
    	}
    }
    
    
    /**
     * Start and End stages bracket a whole batch, update start and end bracket each dataset
     * update, and store start and end bracket each write; calls arrive on whatever thread does the
     * work.
     */
    public interface UpdateListener {
    	void onStage(Stage stage);
    	void onFailure(Exception error);
    	void onUpdateStart(Identifier entity, String function);
    	void onStoreStart(Identifier result);
    	void onTaskError(Identifier entity, String function, Exception error);
    	void onUpdateEnd(Identifier results, String function);
    	void onStoreEnd(Identifier result);
    	static enum Stage { Start, End };
    };

    
    /**
     * Creates any missing datasets for the given suggestions in parallel on a pool sized to the
     * processor count, waits for all of them, then reloads the content environment once.
     */
    public static void fetchAll(Suggestion... sources) {
    	ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()); 
		
    	try {
			Future[] futures = new Future[sources.length];
	    	
	    	for(int i = 0; i < futures.length; i++) {
	    		Suggestion source = sources[i];
	    		futures[i] = executor.submit(createUpdateCallable(source.id, source.label, source.getRecord(), false));
	    	}

	    	// The callables catch their own exceptions and return false, so these waits mostly
	    	// just block; an exception escaping get ends the wait loop early and lands in the
	    	// catch.
	    	for(Future step : futures) step.get();
	    } catch(Exception error) {
	    	error.printStackTrace();
	    } finally {
	    	executor.shutdown();
	    	// Runs in finally, so the reload happens even when a wait fails.
	    	ContentEnvironment.reloadContent();
	    }
    }
    
    /**
     * The callable creates dataset id from the datasource's template only when the data store
     * lacks it; it returns true both after creating and when the dataset already exists, and false
     * on any exception.
     */
    public static Callable createUpdateCallable(final Identifier id, final Identifier datasource, final KeyValueMap template, final boolean showError) {
    	return new Callable() {
    		public Boolean call() {
    			try {
			    	FileRepository sources = ContentEnvironment.getDatasourceStore();
			    	FileRepository store = ContentEnvironment.getDataStore();
			    	
			    	if(!store.contains(id.getId(), id.getGroup())) {
			    		// A blank label is replaced with the id, which changes the caller's
			    		// Identifier object.
			    		if(StringType.isBlank(id.getLabel())) id.setLabel(id.getId());
			    		// The loaded definition is cast to Datasource; any other type throws,
			    		// which the catch turns into a false result.
			    		Dataset dataset = ((Datasource) sources.load(datasource.getId(), datasource.getGroup())).createDataset(id, datasource, template);
			    		store.store(dataset);
			    	}
			    	
			    	// Finally reload the content environment if showError is enabled 
			    	if(showError) ContentEnvironment.reloadContent();
			    	return true;
    			} catch(Exception error) {
    				error.printStackTrace();
    			}
				
				return false;
    		}
    	};
    }
    
    /**
     * Shows a snackbar one second later; does nothing without a parent view. Example: id X, task
     * "prices" and an IOException "timeout" give "Unable to update X | prices" followed by
     * "IOException: timeout" on a second line.
     */
    public static void showUpdateError(final View parent, final Identifier id, final String task, final Exception error) {
    	if(parent == null) return;
    	parent.postDelayed(new Runnable() {
			@Override
			public void run() {
				String message = "Unable to update " + id + (task != null ? " | " + task : "");
				message += error != null ? "\n" + error.getClass().getSimpleName() + ": " + error.getMessage() : ""; 
		    	UiHelper.showSnackbar(parent, message);
			}
		}, 1000l);	
    }

    /**
     * Subscriptions with no alias are resolved through the stored dataset descriptor of their
     * symbol and rebuilt with its identifier, data source and layout plus the original listener;
     * symbols with no descriptor are skipped silently.
     */
    private void dispatchSubscription(SubscriptionAction action, Subscription... subscriptions) {
    	Map connections = new HashMap();
    	
    	for(Subscription subscription : subscriptions) {
    		if(subscription != null) try {
    			// Locate descriptor in the content environment
		    	if(subscription.getAlias() == null) {
		    		DatasetResult descriptor = lookupDescriptor(subscription.getSymbol());
		    		if(descriptor == null) continue;
		    		
		    		subscription = new SubscriptionImpl(
		    				descriptor.getIdentifier(), descriptor.getDataSource(),  
		    				descriptor.getLayout(), subscription.getListener());
		    	}
		    	
		    	// Get the financial connection described by the description
		    	FinancialDatasource connection = getConnection(subscription.getAlias());
		    	
		    	if(connection != null) {
			    	// Group the subscriptions by streaming source
			    	LiveDataSource streaming = connection.getStreamingSource(); 
			    	if(streaming != null) {
			    		// Grouping uses a HashMap keyed by LiveDataSource, so sources that are
			    		// equal share one list.
			    		List set = (List) connections.get(streaming);
			    		if(set == null) connections.put(streaming, set = new ArrayList());
			    		set.add(subscription);
			    	} 
		    	}
    		} catch(Exception error) { error.printStackTrace(); }
    	}
    	

    	// One subscribe or unsubscribe call per streaming source; a failure for one source is
    	// printed and the remaining sources are still handled.
    	for(LiveDataSource connection : (Set<LiveDataSource>) connections.keySet()) try {
    		List set = (List) connections.get(connection);
    		if(set == null || set.isEmpty()) continue;
    		if(action == SubscriptionAction.Subscribe) connection.subscribe(((List<Subscription>) set).toArray(new Subscription[set.size()]));
    		if(action == SubscriptionAction.Unsubscribe) connection.unsubscribe(((List<Subscription>) set).toArray(new Subscription[set.size()]));
    	} catch(Exception error) { error.printStackTrace(); }
    }
    
    /**
     * False when the store lacks the dataset or when the check throws, for example on a null
     * identifier.
     */
    public static boolean isStored(Identifier dataset) {
    	try {
    		if(ContentEnvironment.getDataStore().contains(dataset.getId(), dataset.getGroup())) return true;
    	} catch(Exception error) { error.printStackTrace(); }
    	return false;
    }

    /**
     * Null for a null identifier, an unknown dataset, or a header that is not a DatasetResult.
     */
    public static DatasetResult lookupDescriptor(Identifier dataset) {
    	if(dataset == null) return null;
    	FileSerializer.FileHeader descriptorObject = ContentEnvironment.getDataStore().getHeader(dataset);
    	return descriptorObject instanceof DatasetResult ? (DatasetResult) descriptorObject : null;
    }    

    /**
     * Writes the dataset to the data store with timing output; onStoreEnd fires in finally, even
     * when store throws. With threaded true the call returns before the write starts.
     */
    private static void storeSnapshot(
    		final Dataset dataset, 
    		final UpdateListener listener, 
    		final boolean threaded
    ) {
    	
    	Runnable updateTask = new Runnable() {
        	public void run() {
        		long time = System.currentTimeMillis();
            	try {
        			FileRepository store = ContentEnvironment.getDataStore();
        	    	System.out.println(">>> STORE: " + dataset.getIdentifier());
        	    	if(listener != null) listener.onStoreStart(dataset.getIdentifier());
                	store.store(dataset);
        		} catch(Exception error) {
        			error.printStackTrace();
        		} finally {
                	if(listener != null) listener.onStoreEnd(dataset.getIdentifier());
                	System.out.println(">>> STORED (" + (System.currentTimeMillis() - time) + "ms): " + dataset.getIdentifier());
        		}
        	}
    	};
    	
    	if(threaded) new Thread(updateTask).start();
    	else updateTask.run();
    }

    /**
     * Wraps each dataset in a task with no functions; concurrent reaches runUpdates as readLatest
     * and save as its async flag.
     */
    public synchronized static void updateBatch(final UpdateListener listener, final boolean concurrent, final boolean save, Dataset... datasets) {
    	UpdateTask[] tasks = new UpdateTask[datasets.length];
    	for(int i = 0; i < tasks.length; i++) tasks[i] = new UpdateTask(datasets[i]);
    	updateTasks(listener, concurrent, save, tasks);		
    }
    
    public synchronized static void updateTasks(final UpdateListener listener, final boolean concurrent, final boolean save, UpdateTask... tasks) {
    	// No manager instance or quote listener is passed, so these tasks never subscribe to live
    	// feeds.
    	runUpdates(null, null, listener, concurrent, save, tasks);
    }

    /**
     * On a new thread, each identifier is loaded from the data store, updated with no function,
     * and stored on a further thread when updateOne reports a change; a failing dataset is
     * reported through onFailure and the loop continues. The End stage can fire before those
     * stores finish.
     */
    public synchronized static void updateInBackground(final UpdateListener listener, final boolean concurrent, final Identifier... datasets) {
    	Thread updateThread = new Thread() {
	    	public void run() {
	    		if(listener != null) listener.onStage(UpdateListener.Stage.Start);
		    	for(Identifier dataset : datasets) {
		    		try {
		    			Dataset descriptor = (Dataset) ContentEnvironment.getDataStore().load(dataset);
		    			if(updateOne(listener, concurrent, descriptor, null)) storeSnapshot(descriptor, listener, true);
		    		} catch(Exception error) {
		    			error.printStackTrace();
		    			if(listener != null) listener.onFailure(error);
		    		}
		    	}
	    		if(listener != null) listener.onStage(UpdateListener.Stage.End);
	    	}
    	};
    	
    	updateThread.start();
    }

    /**
     * The class lock is held for the whole run only when async is false; with async true it covers
     * just the thread start and the work runs outside it.
     */
    private synchronized static void runUpdates(
    		final DatasetManager self, 
    		final QuoteListener quoteListener,
    		final UpdateListener listener,
    		final boolean readLatest,
    		final boolean async,
    		final UpdateTask... tasks) {
    	System.out.println(">>> UPDATE TASKS: " + tasks.length);

    	Runnable updateTask = new Runnable() {
        	public void run() {
        		if(listener != null) listener.onStage(UpdateListener.Stage.Start);
	        	try {
	        		List objects = new ArrayList();

	    	    	for(UpdateTask task : tasks) {
	    	    		// Sanity checks
	    	    		if(task == null || task.datasource == null) continue;
	    	    		boolean updated = false;
	    	    		
	    	    		// Check if there are no update functions, in which case call the
	    	    		// update loop with no functions
	    	    		if(task.names.isEmpty()) {
	    	    			// With functions, updated becomes true if any one of them reports a
	    	    			// change.
	    	    			updated = updateOne(listener, readLatest, task.datasource, null);
	    	    		} else {
	    	    			// Loop all functions declared for this task
		    	    		for(Object function : task.names) {
		    	    			if(function != null && updateOne(listener, readLatest, task.datasource, (String) function)) updated = true;
		    	    		}
	    	    		}

	    	    		// Subscribe to the update feed
	    	    		if(quoteListener != null && self != null) {
	    	    			// The subscription is made for every task, whether or not it changed.
	    	    			self.subscribeSimple(task.datasource.getIdentifier(), quoteListener);
	    	    		}

	    	    		// Each changed dataset is collected once, even when several tasks name it,
	    	    		// so it is stored only once; the check uses equals.
	    	    		if(updated && !objects.contains(task.datasource)) objects.add(task.datasource);
	    	    	}

	    	    	// Now store the results
	    	    	for(Object dataset : objects) {
	    	    		// Each store runs on its own thread, so the End stage below may be sent
	    	    		// before the writes complete.
	    	    		storeSnapshot((Dataset) dataset, listener, true);
	    	    	}
	    		} catch(Exception error) {
	    			error.printStackTrace();
	    		}
	        	
        		if(listener != null) listener.onStage(UpdateListener.Stage.End);
        	}
    	};
    	
    	if(async) new Thread(updateTask).start();
    	else updateTask.run();
    	
    }
    
    /**
     * Returns the DatasourceFiles result, false for a null dataset or on any exception. The outer
     * listener gets start and end events with a null function around the whole call, plus inner
     * events carrying the datasource's own identifier and task name.
     */
    private static boolean updateOne(final UpdateListener listener, final boolean concurrent, final Dataset dataset, final String function) {
    	if(dataset == null) return false;
    	
    	try {
    		FileRepository datasources = ContentEnvironment.getDatasourceStore();
    		
    		Datasource.UpdateListener internal = new Datasource.UpdateListener() {
    			// Set on each inner start and read at the matching end to print the elapsed
    			// milliseconds.
    			long time;
    			
				@Override
				public void onError(Identifier identifier, String task, Exception error) {
            		System.out.println(">>> ERROR: " + identifier + "  |  " + task);
            		// Errors are reported under the dataset's identifier and the outer function
            		// rather than the identifier and task the callback receives.
            		if(listener != null) listener.onTaskError(dataset.getIdentifier(), function, error);
				}
				
				@Override
				public void onUpdateStart(Identifier identifier, String task) {
			    	time = System.currentTimeMillis();
            		System.out.println(">>> UPDATE: " + identifier + "  |  " + task);
            		if(listener != null) listener.onUpdateStart(identifier, task);
				}

				@Override
				public void onUpdateEnd(Identifier identifier, String task) {
            		System.out.println(">>> UPDATED (" + (System.currentTimeMillis() - time) + "ms): " + identifier + "  |  " + task);
            		if(listener != null) listener.onUpdateEnd(identifier, task);
				}
    			
    		};
    		
    		// Notify the start of the update
    		if(listener != null) { listener.onUpdateStart(dataset.getIdentifier(), null); }
    		
    		if(function != null) {
    			// A named function goes through updateStringValue; with no function the whole
    			// dataset goes through updateBooleanValue.
    			return DatasourceFiles.updateStringValue(dataset, function, concurrent, datasources, internal);
    		} else {
    			return DatasourceFiles.updateBooleanValue(dataset, concurrent, datasources, internal);
    		}
    	} catch(Exception error) {
    		error.printStackTrace();
    		if(listener != null) listener.onTaskError(dataset.getIdentifier(), function, error);
    		return false;
    	} finally {
    		// Runs after the return value is computed, so the end event also follows the error
    		// path.
    		if(listener != null) { listener.onUpdateEnd(dataset.getIdentifier(), null); }
    	}
    
    }
    
    /**
     * Starts the streaming source of each cached connection; a failure is printed and the loop
     * moves on to the next one.
     */
    public synchronized void connectAll() {
    	for(FinancialDatasource description : (Collection<FinancialDatasource>) subscriptions.values()) try {
    		if(description.getStreamingSource() != null) description.getStreamingSource().start2();
			android.util.Log.i("Drarivan", "Connecting to " + description.getIdentifier().getLabel());
    	} catch(Exception error) { error.printStackTrace(); }
    }
    
    public synchronized void disconnectAll() {
    	for(FinancialDatasource description : (Collection<FinancialDatasource>) subscriptions.values()) try {
    		if(description.getStreamingSource() != null) description.getStreamingSource().stop();
			android.util.Log.i("Drarivan", "Disconnecting from " + description.getIdentifier().getLabel());
    	} catch(Exception error) { error.printStackTrace(); }
    }

    /**
     * On a cache miss the definition is loaded from the datasource store, and only
     * FinancialDatasource results are cached; other types return null and are loaded again on each
     * call.
     */
    public synchronized FinancialDatasource getConnection(Identifier descriptor) {
    	if(descriptor == null) return null;
    	FinancialDatasource desc = (FinancialDatasource) subscriptions.get(descriptor);
        if(desc == null) {
        	FileRepository repo = ContentEnvironment.getDatasourceStore(); 
        	Datasource object = (Datasource) repo.load(descriptor);
        	if(object instanceof FinancialDatasource) subscriptions.put(descriptor, desc = (FinancialDatasource) object);
        }
        return desc;
    }
    
    public void subscribe(Identifier symbol, Identifier source, KeyValueMap format, QuoteListener listener) {
		dispatchSubscription(SubscriptionAction.Subscribe, new SubscriptionImpl(symbol, source, format, listener));
	}
	
	/**
	 * Passes null for source and format, leaving the rest to dispatchSubscription.
	 */
	public void subscribeSimple(Identifier symbol, QuoteListener listener) {
		subscribe(symbol, null, null, listener);
	}
	
	public void subscribeAll(Subscription... subscriptions) {
		dispatchSubscription(SubscriptionAction.Subscribe, subscriptions);
	}
	
	public void unsubscribe(Identifier symbol, Identifier source, KeyValueMap format, QuoteListener listener) {
		dispatchSubscription(SubscriptionAction.Unsubscribe, new SubscriptionImpl(symbol, source, format, listener));
	}
	
	public void unsubscribeSimple(Identifier symbol, QuoteListener listener) {
		unsubscribe(symbol, null, null, listener);
	}
	
	public void unsubscribeAll(Subscription... subscriptions) {
		dispatchSubscription(SubscriptionAction.Unsubscribe, subscriptions);
	}
    
    /**
     * Passes this manager, so with a non-null livefeedListener each task's dataset is also
     * subscribed to the live feed.
     */
    public synchronized void update(final QuoteListener livefeedListener, final UpdateListener updateListener, final boolean readLatest, final boolean asynchronous, UpdateTask... tasks) {
    	runUpdates(DatasetManager.this, livefeedListener, updateListener, readLatest, asynchronous, tasks);
    }
}
