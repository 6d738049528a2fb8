package chart.label;

/**
 * A chart series whose points carry labels; the chart offers it for selection as a label drawing.
 */
public interface LabelModel {
}
