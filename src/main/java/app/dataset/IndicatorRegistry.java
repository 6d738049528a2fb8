package app.dataset;

import app.dataset.codec.LayoutSerializer;
import app.layout.ChartSerializer;
import app.layout.DrawingCodec;
import app.layout.LayoutXmlFile;
import app.model.Identifier;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;
import lib.drarivan.datastructure.io.file.FileRepository;

// logic for providing tools related to accessing the dataset and its layout description information
public final class IndicatorRegistry {

	// opens the chart layout resource and description file. Creates a connection with the specified
	// dataset as a data source
	public static FileRepository openLayout(final Dataset.DatasetFactory ds, final File file)
			throws IllegalAccessException, InstantiationException {
		 // creates the layout codec and the chart codec to handle the file I/O operation
		DrawingCodec codec = new DrawingCodec();
		LayoutSerializer layoutCodec = new LayoutSerializer(codec, ds);
		// The same DrawingCodec instance is shared by the layout and chart serializers.
		ChartSerializer chartCodec = new ChartSerializer(layoutCodec, codec);
		LayoutXmlFile layout = new LayoutXmlFile(chartCodec);
		FileRepository fileRepository = new FileRepository(file, "layout", layout);
		fileRepository.reload();
		return fileRepository;
	}

	// opens the dataset resource file. The returned dataset
	// file will contain the metadata for the dataset without the series data
 	public static FileRepository openDataset(final File file) {
		DatasetZipFormat zipFormat = new DatasetZipFormat();
		FileRepository fileRepository = new FileRepository(file, "dataset", zipFormat);
		fileRepository.reload();
		return fileRepository;
	}

	// creates a specified indicator
	public static SeriesFunction createIndicator(String indicatorId) {
		// The group "Function" must match the key group set in registerIndicator, or the lookup
		// fails.
		return IndicatorRegistry.newIndicator(new Identifier(indicatorId, "Function"));
	}

	// returns new instance of the indicator
	public static SeriesFunction newIndicator(Identifier identifier) {

		// verifies if the indicator is missing from the default registry
		if (!registry.containsKey(identifier))
			throw new IllegalArgumentException(
					(new StringBuilder()).append("Indicator '").append(identifier).append("' is not found.")
							.toString());
		// Every call builds a fresh instance, so the class needs an accessible no-argument
		// constructor. Any failure is wrapped in IllegalArgumentException.
		try {
			return (SeriesFunction) ((Class) registry.get(identifier)).newInstance();
		}

		// in case of an error it throws an error.
		catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	// registers an indicator into the registry
	public static void registerIndicator(Class indicator) {
		try {
			// A throwaway instance is built only to read its identifier.
			SeriesFunction func = (SeriesFunction) indicator.newInstance();
			Identifier id = func.getIdentifier();
			// The group is forced to "Function" whatever the function reports, so lookups by id
			// must use that group.
			Identifier key = new Identifier(id.getId(), "Function", id.getLabel());
			// The first class registered under a key wins; later duplicates are only printed and
			// ignored.
			if (!registry.containsKey(key))
				registry.put(key, indicator);
			else
				System.out.println((new StringBuilder()).append("Duplicate indicator in context: ").append(
						id).toString());
		}

		// logs a warning in case of an error
		catch (Throwable ex) {
			// Throwable is swallowed so that one faulty indicator cannot abort this class's static
			// initialization and leave the registry unusable.
			ex.printStackTrace();
			System.out.println("Indicator registration error");
		}
	}

	// A registry of default indicators known to the system
	public static Map registry;

	static {
		// LinkedHashMap keeps registration order when the registry is iterated. The map must exist
		// before the registerIndicator calls below.
		registry = new LinkedHashMap();
		registry.clear();
		// registers the corresponding indicators within the registry by providing their class.
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.AccumulationDistributionLine.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.AverageDirectionalIndex.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.AverageTrueRange.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.BollingerBands.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.CommodityChannelIndex.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.Macd.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.MovingAverage.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.MovingRegression.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.MovingRegression.Slope.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.Momentum.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.MoneyFlowIndex.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.OnBalanceVolume.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.RateOfChange.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.RelativeStrengthIndex.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.StandardDeviation.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.StochasticOscillator.class);
		registerIndicator(lib.drarivan.datastructure.dataset.series.functions.indicators.Volume.class);
	}
}
