/*
 * Runs a per-row calculation over one column of an input time series and keeps the results current
 * as the series or the function's parameters change. initialize validates and stores the unwrapped
 * input. refresh then clears all outputs and plot state, resolves the field parameter to a column
 * handle and calls runCalculation. runCalculation walks a date/index cursor row by row and calls
 * the subclass's calculate() at each row. Subclasses read input through valueAtLag and the
 * lag-based statistics, and write through setCurrentValue into output series held by the
 * FunctionCache; listener callbacks either resume from the changed row or rebuild everything under
 * the series' write lock.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import chart.series.ChartSeries;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.DataSeries.ChangeType;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.IdentifierType;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterListener;
import app.chart2.SeriesBase;
import chart.renderer.LineRenderer;
import app.style.Color2;
import app.style.Stroke;
import wrappers.SeriesWrappers;

import java.io.PrintStream;
import java.util.Date;
import java.util.Set;

//******************************************************************************
//	Abstract class 
//******************************************************************************
public abstract class AbstractSeriesFunction extends AbstractFunction implements SeriesFunction
{
	//******************************************************************************
	//	Model and listeners
	//******************************************************************************
	
	//--- Listeners
	private SeriesListener seriesListener=new SeriesListener();	
	/**
	 * Attached to every parameter; any parameter change leads to a full refresh.
	 */
	private FieldListener fieldListener=new FieldListener();
	
	//--- Function declaration: input and output
	private FunctionCache variables= new FunctionCache(this);
	/**
	 * Text parameter naming the input column; it starts null, and initializeDefault then falls
	 * back to the series' data column.
	 */
	protected Parameter field= addParameter("Field", DataTypes.textType, null);
	
	//--- State: current date, index, series
	private TimeSeries series2= null;
	/**
	 * Taken from the input series at initialize and used as the id in plot labels, or "?" when
	 * null.
	 */
	private Identifier description;
	/**
	 * Date of the row last calculated; null means no row has been processed yet, and
	 * runCalculation then starts at row 0.
	 */
	private Date currentDate= null;
	/**
	 * Handle for the selected field, set in refresh and read by valueAtLag.
	 */
	private ColumnTable.ColumnHandle column;
	/**
	 * Cached position of currentDate; -1 means unknown and makes runCalculation and indexAtLag
	 * look the row up by date.
	 */
	private int currentIndex= -1;
	private boolean debug= false;
	
	//******************************************************************************
	//	Main 
	//******************************************************************************
	public AbstractSeriesFunction(String type,String id, boolean verbose)
	{
		super(type,id,verbose);
	}
	
	/**
	 * Listeners come off the stored series and every parameter before outputs, cached functions
	 * and plot items are cleared and the cursor is reset.
	 */
	@Override
	public void destroy() 
	{
		detachListeners(getSeries2(),getAllParameters());
		resetState();
		clear();
	}
	
	protected double getValue() 
	{
		return valueAtLag(0);
	}
	
	/**
	 * Parallel arrays for a contiguous index range, filled by copyRange; entry i of each array
	 * belongs to the same row.
	 */
	public static class SeriesSnapshot
	{
		private Date[] dates;
		private double[] values;
		private double[] extraValues;

		public double[] getValues() {
			return values;
		}

		public double[] getExtraValues() {
			return extraValues;
		}

		public SeriesSnapshot(Date[] dates, double[] values, double[] extraValues)
		{
			super();
			this.dates = dates;
			this.values = values;
			this.extraValues = extraValues;
		}
	}
	
	/**
	 * Strips one wrapper layer: an inactive FilterSeries or an active TransformSeries gives its
	 * source, and any other series, including an active filter, comes back unchanged.
	 */
	private static TimeSeries unwrapSeries(TimeSeries series) 
	{
		if(series instanceof SeriesWrappers.FilterSeries){
			SeriesWrappers.FilterSeries original=(SeriesWrappers.FilterSeries) series;
			if(!original.isActive())
				return (TimeSeries)original.getSource();
		}
		else if(series instanceof SeriesWrappers.TransformSeries){
			SeriesWrappers.TransformSeries original=(SeriesWrappers.TransformSeries) series;
			if(original.isActive())
				return (TimeSeries)original.getSource();
		}
		return series;

	}

	/**
	 * Comma-joins the toString of every parameter, e.g. two parameters printing as A and B give
	 * "A,B"; no parameters give an empty string.
	 */
	public static String joinFieldNames(SeriesFunction f)
	{
		String result="";
		Parameter[] declaration=f.getAllParameters();
		for (int i = 0; i < declaration.length; i++) {
			result+=declaration[i].toString();
			if(i!=declaration.length-1) {
				result+=",";
			}
		}
		return result;
	}

	/**
	 * Clears the cache's outputs, destroys its cached functions and the base class items, then
	 * resets the cursor so the next runCalculation starts at row 0.
	 */
	private void resetState()
	{
		variables.clearOutputs();
		variables.destroyAll();
		super.clearItems();

		currentDate= null;
		currentIndex= -1; 
	}
	
	/**
	 * Copies the inclusive range between the two indexes in either order: copyRange(s, 5, 3) reads
	 * rows 3, 4 and 5 into three-element arrays. values holds getX (for a ComputedSeries, the date
	 * in epoch milliseconds) and extraValues holds getY.
	 */
	public static SeriesSnapshot copyRange(FunctionSeries series,int lowIdx,int highIdx)
	{
		int idx1= Math.min(lowIdx,highIdx);
		int idx2= Math.max(lowIdx,highIdx);
		int range=idx2-idx1+1;
		
		double[] values= new double[range];
		double[] values2= new double[range];
		Date[] dates= new Date[range];
		
		for (int i = idx1; i <=idx2; i++) {
			int index=i-idx1;
			dates[index]= series.getDate(i);
			values[index]= series.getX(i);
			values2[index]= series.getY(i);
		}

		return new SeriesSnapshot(dates, values,values2);
	}


	//******************************************************************************
	//	Update plot labels
	//******************************************************************************
	private void logFunctionInfo()
	{
		//keep name
		Identifier description=getDescription();
		
		//update labels
		Set<String> series=super.getPlots().keySet();
		// Relabels every registered plot as "name (id, signature)", with "?" as the id when the
		// description is null; this runs on each refresh, so labels follow parameter changes.
		for (String fieldName:series) {
			ChartSeries r=findPlot(fieldName);
			String signature=FunctionCache.describeArgs(getAllParameters());
			String label=description!=null?description.getId():"?";
			Identifier existingId=r.getData().getIdentifier();
			existingId.setLabel(fieldName+" ("+label+", "+signature+")");
		}
	}

	//******************************************************************************
	//	Run function
	//******************************************************************************
	private synchronized void runCalculation(boolean lock) 
	{
		// Advances the cursor one row per iteration and calls calculate() there, up to the last
		// row of the size read at entry. With no prior date it starts at row 0; otherwise it
		// resumes after currentDate, so a call with the cursor already on the last row does
		// nothing. lock is false when the caller already holds the series' write lock.
		try 
		{
			if(!isInitialized())
				return;

			if(lock) series2.getWriteLock().lock();

			// Read once; rows added after this point are not visited by this call.
			int size=series2.size();
			
			while(true){
				
				if(currentDate==null){
					if(series2.isEmpty2())
						return;	
					
					//init
					currentIndex= 0;
					Date firstDate= series2.getDate(0);
					// onStep is called once per walk from row 0, before the first calculate.
					onStep();
					currentDate= firstDate;
					
				}else{
					// A negative index is recovered by searching for the cursor date.
					if(currentIndex<0){
						//look up the index of the current date
						currentIndex= series2.indexOf(currentDate);
					}
					// Stops once the cursor is on the last row: for size 5 and currentIndex 4 the
					// loop ends.
					if(size-1<currentIndex+1)
						return;

					//go beyond
					currentIndex++;
					currentDate= series2.getDate(currentIndex);
				}

				try 
				{
					calculate();
				}
				catch (OutOfRangeException e) {
					// OutOfRangeException is an IllegalArgumentException, so both handlers log the
					// row and label and keep walking. For example, a calculation reading lag 13
					// throws at rows 0 to 12 and produces values from row 13 on.
					System.out.println("["+getCurrentIndex()+"] "+getLabel()+":\t"+e.getMessage());
				}catch (IllegalArgumentException e) 
				{
					System.out.println("["+getCurrentIndex()+"] "+getLabel()+":\t"+e.getMessage());
				}
				catch (Exception e) 
				{
					// Any other exception ends the walk with the cursor left on the failing row,
					// so the next run resumes after it.
					e.printStackTrace();					
					return;
				}
			}
			
			
		} finally 
		{
			if(lock)series2.getWriteLock().unlock();
		}

	}
	
	/**
	 * Called once per row with the cursor set; reads inputs through the lag helpers and writes
	 * outputs with setCurrentValue.
	 */
	protected abstract void calculate() ;
	
	//******************************************************************************
	//	Utility operations
	//******************************************************************************
	protected double sizeOf(FunctionSeries l)
	{
		return l.size();
	}
	
	protected Date getCurrentDate()
	{
		return getDateAtLag(0);  
	}
 
	protected Date getDateAtLag(int index)
	{
		return series2.getDate(indexAtLag(index));  
	}

	/**
	 * Handles a single-value change under the write lock, which is why the nested refresh and
	 * runCalculation get false. An empty series is rebuilt, and a Create resumes the walk from the
	 * cursor. Any other type rewinds the cursor to the row before the changed date and
	 * recalculates forward.
	 */
	protected synchronized void onSeriesEvent(ChangeType type, Date period) 
	{
		try 
		{
			series2.getWriteLock().lock();
		
			int dataSize=series2.size();
			
			if(dataSize==0){
				refresh(false);
				return;
			}
			
			if(type.equals(ChangeType.Create)){
				runCalculation(false);
				return;
			}
			
			// Passes the changed date to the cache and to the base class's start and end date
			// hooks before recomputing.
			variables.updateDate(period);
			super.onStartDate(period);
			super.onEndDate(period);
			
			int index= series2.findIndex(period);
			// A negative result encodes the insertion point as -(point)-1: a date falling between
			// rows 2 and 3 returns -4 and becomes 3.
			if(index<0){
				//in case the added date is not yet existing
				index = -index-1;
			}
			// A date past the end is clamped to the last row.
			if(index>=dataSize)
				index=dataSize-1;

			// Steps back one row because runCalculation advances before calculating: a change at
			// row 5 sets the cursor to 4, and recalculation starts at 5.
			index--;
			
			//invalid
			if(index<=0){
				// A change at row 0 or 1 leaves no earlier row to resume from, so everything is
				// rebuilt.
				refresh(false);
				return;
			}

			//do calculation
			currentIndex=index;
			currentDate=series2.getDate(index);
			runCalculation(false);
			
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			series2.getWriteLock().unlock();
		}


	}


	/**
	 * Full rebuild: clears state, updates labels, resolves the field parameter against the current
	 * series and recalculates every row. An unknown field name leaves the function empty without
	 * an error; exceptions are printed, not thrown.
	 */
	protected synchronized void refresh(boolean lock) 
	{	
		try{
			
			resetState();
			logFunctionInfo();
			Column selectedfield=series2.findColumn(getField().getStringOrNull());
			
			if(selectedfield==null)
				return;
			
			// Only the first handle returned for the column is used.
			column=series2.getColumnInfos(selectedfield)[0];
			
			runCalculation(lock);
			
		}catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns the cache's function for varName, with its input chosen by args[0]. A FunctionSeries
	 * supplies its own series and data column; a Parameter supplies its string value, and anything
	 * else its String.valueOf. That name is matched first against columns of the input series,
	 * then against outputs already in the cache; if neither matches, an IllegalArgumentException
	 * names the variable.
	 */
	protected SeriesFunction resolveFunction(String varName,Object... args)
	{
		if(args.length==0)
			throw new IllegalArgumentException("Missing input variable prameter in function "+varName);

		Object funNameObj=args[0];
		String funName="";
		if(funNameObj instanceof Parameter)
		{
			Parameter inputfieldparam=(Parameter)funNameObj;
			funName=inputfieldparam.getStringOrNull();
		}
		else if(funNameObj instanceof FunctionSeries){

			FunctionSeries inputSeriesfield=(FunctionSeries)funNameObj;
			TimeSeries inputTimeSeriesfield=inputSeriesfield.getSeries();
			return variables.getOrCreateFunction(varName, inputTimeSeriesfield, inputTimeSeriesfield.getDataColumn(), args);
		}
		else
			funName=String.valueOf(funNameObj);


		if(getSeries2().hasColumn(funName)){
			Column inputSeriesfield=getSeries2().findColumn(funName);
			return variables.getOrCreateFunction(varName, getSeries2(), inputSeriesfield,args);
		}else{
			FunctionSeries ref=(FunctionSeries)variables.getOutputs().get(funName);
			if(ref==null)
				throw new IllegalArgumentException(varName+": Variable '"+funName+"' is not defined.");

			TimeSeries referenced=ref.getSeries();
			return variables.getOrCreateFunction(varName,referenced ,referenced.getDataColumn(),args);
		}
		
	}

	/**
	 * Gives e.g. "id ( A,B )" for parameters printing as A and B.
	 */
	public String getLabel() 
	{
		return info.getId()+" ( "+joinFieldNames(this)+" )";
	}

	public TimeSeries getSeries2()
	{
		return series2;
	}

	public Column getFieldColumn()
	{
		return series2.findColumn(field.getStringOrNull());
	}
	
	public Identifier getDescription() 
	{
		return description;
	}

	/**
	 * Reads the selected column at indexAtLag(index), so it throws OutOfRangeException when the
	 * lag reaches before row 0.
	 */
	protected double valueAtLag(int index)
	{
		return series2.getDoubleValue(column, indexAtLag(index));
	} 
	
	/**
	 * Looks the series up by the cursor date, not its index, so outputs whose rows differ from the
	 * input's still resolve.
	 */
	protected double valueAtCurrent(FunctionSeries series)
	{
		return getValueAt(series, currentDate);  
	}

	@Override
	public Parameter getField() 
	{
		return field;
	}

	protected void setField(Parameter field)
	{
		this.field = field;
	}

	public double getValueAt(FunctionSeries series,Date period)
	{
		return series.valueAt(period); 
	}

	public FunctionCache getVariables() 
	{
		return variables;
	}

	protected int getCurrentIndex()
	{
		return indexAtLag(0);
	}
	
	/**
	 * Trusts currentIndex only when it is in range and the series holds the very same Date object
	 * there (a reference check); otherwise it finds the row by currentDate. The lag's sign is
	 * ignored: at row 10, lags 3 and -3 both give 7, and lag 11 gives -1 and throws.
	 */
	protected int indexAtLag(int index)
	{
		int size=series2.size();

		int dataIndex;
		if(currentIndex<0 || currentIndex>=size || series2.getDate(currentIndex)!=currentDate){
			dataIndex= series2.indexOf(currentDate);
		}
		else{
			dataIndex=currentIndex;
		}
		
		int price= dataIndex-Math.abs(index);
		
		// size is decremented in the comparison, so this checks against the last index.
		if(price>--size)
			throw new OutOfRangeException("Out of Range: index(lag="+price+")");
		if(price<0)
			throw new OutOfRangeException("Out of Range: index(lag="+price+")");
		
		return price;
	}
	
	/**
	 * Hook called at the start of each walk from row 0, before the first calculate; empty here.
	 */
	protected void onStep()
	{
		//NOP		
	}

	//******************************************************************************
	//	Update function definition
	//******************************************************************************
	public void initializeDefault(TimeSeries instrument2)
	{
		// A null field selects the series' data column.
		String fName= field.getStringOrNull();
		Column fId= fName==null?instrument2.getDataColumn():instrument2.findColumn(fName);
		initialize(instrument2, fId);
	}
	
	public FunctionSeries createFieldFunction()
	{
		return createColumnFunction(getFieldColumn());
	}
	
	@Override
	public FunctionSeries getVariable(String name)
	{
		return variables.getOrCreateOutput(name);
	}
	
	public boolean isInitialized()
	{
		return series2!=null;
	}

	//******************************************************************************
	//	Operations on Serie
	//******************************************************************************
	public double maxOverLags(FunctionSeries series, int n_rows)
	{
		// Starts from the current value and scans lags 0 to n_rows-1, so n_rows 0 returns the
		// current value; lags before row 0 throw OutOfRangeException.
		double max=valueAtCurrent(series);
		for (int i = 0; i < n_rows; i++) 
		{
			double d=getValueAt(series,getDateAtLag(i));
			if(d>max) max=d;
		}
		return max;
	}


	protected double meanOverLags(FunctionSeries c, int n_rows) 
	{
		// Divides by n_rows, so n_rows 0 gives NaN.
		double result=sumOverLags(c, n_rows)/n_rows;
		return result;
	}
	
	/**
	 * Average absolute distance from the window mean over n_rows lags: values 1, 2, 6 have mean 3
	 * and give (2+1+3)/3 = 2.
	 */
	protected double meanAbsDeviation(FunctionSeries c, int n_rows) 
	{
		double avg=meanOverLags(c, n_rows);
		double sum=0;
		for (int i = 0; i < n_rows; i++) 
			sum+=Math.abs(getValueAt(c,getDateAtLag(i))-avg);
		return sum/n_rows;
	}

	/**
	 * Same scan as maxOverLags with the comparison reversed.
	 */
	public double minOverLags(FunctionSeries series, int n_rows)
	{
		double min=valueAtCurrent(series);
		for (int i = 0; i < n_rows; i++) 
		{
			double d=getValueAt(series,getDateAtLag(i));
			if(d<min) min=d;
		}
		return min;
	}

	/**
	 * Adds a line plot under each series' getName3 unless one is already registered under that
	 * name, so repeated calls add no duplicates.
	 */
	public void registerSeries(FunctionSeries... l)
	{
		for (FunctionSeries fs : l) 
		{
			ChartSeries r=findPlot(fs.getName3());
			if(r==null)
			{
				SeriesBase s=new SeriesBase(fs,new LineRenderer(),null);
				addPlot(fs.getName3(), s);	
			}
		}
	}

	protected double getPreviousValue(FunctionSeries l)
	{
		return getPreviousValueAtLag(l,0);
	}
	
	/**
	 * Reads l at the input date one row further back than index; if l has no entry at that date,
	 * the nearest earlier entry is used. An indexOf result of -4 (insertion point 3) gives entry
	 * 2; insertion point 0 leaves nothing earlier and throws.
	 */
	protected double getPreviousValueAtLag(FunctionSeries l,int index)
	{
		if(l.size()==0)
			throw new OutOfRangeException("Out of Range: previous("+index+")");
		
		//get
		int time= l.indexOf(getDateAtLag(index+1));
		if(time<0)
			time=-time-2;
		
		//out
		if(time<0)
			throw new OutOfRangeException("Out of Range: previous("+index+")");
		
		//get last
		return l.get(time);
	}
	
	public void setDescription(Identifier f) 
	{
		this.description = f;
	}

	/**
	 * Writes at the cursor date; a ComputedSeries ignores the write.
	 */
	protected void setCurrentValue(FunctionSeries series,double v)
	{
		setValueAt(series, currentDate, v);
	}
	
	protected void setValueAt(FunctionSeries series,Date period, double v)
	{
		series.setValue(period, v);
	}


	protected double standardDeviation(FunctionSeries l, int n_rows) 
	{
		return Math.sqrt(variance(l, n_rows));
	}

	/**
	 * Listens to the input series, to every parameter and to any parameter whose current value is
	 * itself a TimeSeries, so changes in any of them trigger recalculation.
	 */
	protected synchronized void attachListeners(TimeSeries instrument2) 
	{
		instrument2.addListener(seriesListener);
		
		Parameter[] allVariables=getAllParameters();
		for (Parameter p : allVariables) 
		{
			p.addListener(fieldListener);
			if(p.getValue() instanceof TimeSeries)
			{
				((TimeSeries)p.getValue()).addListener(seriesListener);
			}
		}
	}

	/**
	 * Mirror of attachListeners; the parameter array is passed in so each caller removes the same
	 * listeners that were added.
	 */
	protected synchronized void detachListeners(TimeSeries instrument2,Parameter[] allVariables) 
	{
		instrument2.removeListener(seriesListener);

		for (Parameter p : allVariables) 
		{
			p.removeListener(fieldListener);
			if(p.getValue() instanceof TimeSeries)
			{
				((TimeSeries)p.getValue()).removeListener(seriesListener);
			}
		}
	}

	protected void addFunction(FunctionSeries series,PlotStyle style)
	{
		addFunctionWithWeight(series,style,null,1.0f);
	}

	/**
	 * Registers a line plot for the series if none exists, then adds a styled plot with the given
	 * color and stroke width under the same name.
	 */
	protected void addFunctionWithWeight(FunctionSeries series,PlotStyle style,Color2 color,float weight)
	{
		ChartSeries r=findPlot(series.getName3());
		if(r==null)
			registerSeries(series);
		addStyledPlot(series.getName3(),style,color,new Stroke(weight));
	}

	protected double sumOverLags(FunctionSeries field, int n_rows) 
	{
		double sum=0;
		for (int i = 0; i < n_rows; i++) 
		{
			sum+=getValueAt(field,getDateAtLag(i));
		}
		return sum;
	}

	/**
	 * Copies the last kplus rows ending at the cursor: at row 10 with kplus 3 that is rows 8 to
	 * 10.
	 */
	protected SeriesSnapshot getWindow(FunctionSeries series,int kplus)
	{
		return copyRange(series,getCurrentIndex()-(kplus-1),getCurrentIndex());
	}
	
	/**
	 * Checks run in order: series not null, not already initialized, field not null, field
	 * present. The unwrapped series is stored, and listeners go on that stored series.
	 * field.setValue runs before attachListeners, so it does not trigger the field listener's
	 * refresh.
	 */
	@Override
	public void initialize(TimeSeries series, Column _field) 
	{
		if(debug){
			System.out.println(">>>>>>>>>>>>>>>> Init Function: "+getLabel());
		}
		
		if(series==null)
			throw new IllegalArgumentException("Unable to initialize function '"+info.getLabel()+"': null input series argument.");
		else if(this.series2!=null)
			throw new IllegalArgumentException("Function +"+info.getLabel()+" is already initialized.");
		else if(_field==null)
			throw new IllegalArgumentException(getLabel()+": null input field argument.");
		else if(!series.containsColumn(_field))
			throw new IllegalArgumentException(getLabel()+": Field '"+_field+"' is not found in "+series);
		
		//set initial values
		this.series2=unwrapSeries(series);
		// The description comes from the series as passed, before unwrapping.
		this.description=series.getIdentifier();
		// Offers every column name of the series as a choice for the field parameter.
		field.setDefaultValues(series.getColumnNames());
		field.setValue(_field.getName());
		
		//construct function
		refresh(true);
		
		attachListeners(this.series2);
	}

	/**
	 * Gets or creates the named output in the cache and plots it with no color and stroke weight
	 * 1.0.
	 */
	public FunctionSeries addVariableFunction(String s, PlotStyle comb)
	{
		FunctionSeries f= variables.getOrCreateOutput(s);
		addFunction(f,comb);
		return f;
	}

	public FunctionSeries addWeightedVariableFunction(String s,PlotStyle lines,Color2 color,float weight)
	{
		FunctionSeries f= variables.getOrCreateOutput(s);
		addFunctionWithWeight(f,lines,color,weight);
		return f;
	}
	
	/**
	 * Wraps one column of the input series as a read-only function series named after the column
	 * and registers it with the cache.
	 */
	public FunctionSeries createColumnFunction(Column addedSeries)
	{
		String columnName=addedSeries.getName() ;
		ComputedSeries newColumn= new ComputedSeries(columnName,series2,addedSeries);
		variables.register(newColumn);
		return newColumn;
	}
	
	/**
	 * Sample variance over n lags, dividing by n-1: values 1, 2, 6 have mean 3 and give (4+1+9)/2
	 * = 7; n of 1 gives 0/0, i.e. NaN.
	 */
	protected double variance(FunctionSeries series, int n)
	{
		double mean=meanOverLags(series, n);
		double sum=0;
		for (int i = 0; i < n; i++) 
			sum+=Math.pow(getValueAt(series, getDateAtLag(i))-mean,2);
		return sum/(n-1);
	}

	/**
	 * Weights the newest row n and the oldest 1, dividing by n(n+1)/2: for n=3 and values 6, 3, 3
	 * from lag 0, that is (18+6+3)/6 = 4.5.
	 */
	protected double linearWeightedAverage(FunctionSeries x, int n) 
	{
		double sum=0;
		for (int i = 0; i < n; i++) {
			sum+=getValueAt(x,getDateAtLag(i))*(n-i);
		}
		return sum/(n*(1.0+n)/2.0);
	}



	//******************************************************************************
	//	Series change listener
	//******************************************************************************
	private class SeriesListener extends DataSeries.SeriesListener
	{
		/**
		 * The stored series is unwrapped again; if that yields a different series, listeners move
		 * to it before a full refresh under the write lock. For example, a FilterSeries stored
		 * while active that later turns inactive yields its source.
		 */
		@Override
		public void onSeriesChanged(DataSeries s) 
		{
			TimeSeries unwrapped= unwrapSeries(series2);

			PrintStream out=System.out;
			out.println("### onSeriesChanged ("+s.getName2()+") "+s.getTypeName());
			
			if(unwrapped!=series2){
				//old series will be removed from functions 
				detachListeners(series2, getAllParameters());
				series2=unwrapped;
				attachListeners(unwrapped);

				out.println("### Switch to "+unwrapped.getTypeName());

			}
			refresh(true);
		}

		@Override
		public void onValueChanged(DataSeries s, ChangeType type,
				Object period1, Object period2) 
		{
			// The first period is cast to Date and taken as the changed date; the second is not
			// used.
			onSeriesEvent(type, (Date)period1);

		}

	}

	//******************************************************************************
	//	Field change listener
	//******************************************************************************
	private class FieldListener implements ParameterListener
	{
		/**
		 * For identifier-typed parameters, moves the series listener from the old value to the new
		 * one when they are TimeSeries; every change then rebuilds the function.
		 */
		@Override
		public void onValueChanged(Parameter param, Object oldValue,Object newValue)
		{

			if(param.getType() instanceof IdentifierType)
			{
				if(oldValue instanceof TimeSeries)
					((TimeSeries)oldValue).removeListener(seriesListener);
				if(newValue instanceof TimeSeries)
					((TimeSeries)newValue).addListener(seriesListener);	
			}

			refresh(true);
		}
	}
}
