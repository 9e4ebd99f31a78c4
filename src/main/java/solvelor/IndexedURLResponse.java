/*
 * Adds a start index and an end index, naming a range of the elements at the URL, to a
 * URLResponse. Every other argument goes to URLResponse unchanged.
 */
package solvelor;

import java.util.Map;

/**
 * A URLResponse whose data are a range of the elements at its URL.
 */
public class IndexedURLResponse extends URLResponse {

    private long startIndex;
    private long endIndex;

    protected IndexedURLResponse(Epoch epoch, User owner, ExternalDevice device, Map<String, Object> deviceParameters,
            String units, String[] dimensionLabels, double[] samplingRates, String[] samplingRateUnits, String uti,
            long[] shape, String url, NumericDataType dataType, long startIndex, long endIndex) {
        super(epoch, owner, device, deviceParameters, units, dimensionLabels, samplingRates, samplingRateUnits, uti,
                shape, url, dataType);
        // Both indices are stored exactly as given, with no comparison between them.
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
