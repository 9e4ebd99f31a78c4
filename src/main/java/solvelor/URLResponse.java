/*
 * A Response that passes null for its NumericData and instead keeps a URL, the shape of the data
 * and its element type. There are two package-level factories. One makes a plain URLResponse. The
 * overload that also takes start and end indices makes an IndexedURLResponse for that span of the
 * data at the URL.
 */
package solvelor;

import java.util.Map;

/**
 * A Response whose data is stored at a URL.
 */
public class URLResponse extends Response {

    private String url;
    private long[] shape;
    private NumericDataType dataType;

    protected URLResponse(Epoch epoch, User owner, ExternalDevice device, Map<String, Object> deviceParameters,
            String units, String[] dimensionLabels, double[] samplingRates, String[] samplingRateUnits, String uti,
            long[] shape, String url, NumericDataType dataType) {
        // The data argument is null because the values are reached through url rather than stored
        // here.
        super(epoch, owner, device, deviceParameters, null, units, dimensionLabels, samplingRates, samplingRateUnits, uti);
        this.url = url;
        this.shape = shape;
        this.dataType = dataType;
    }

    static URLResponse insertURLResponse(User owner, Epoch epoch, ExternalDevice device,
            Map<String, Object> deviceParameters, String units, String[] dimensionLabels, double[] samplingRates,
            String[] samplingRateUnits, String uti, long[] shape, String url, NumericDataType dataType) {
        return new URLResponse(epoch, owner, device, deviceParameters, units, dimensionLabels, samplingRates,
                samplingRateUnits, uti, shape, url, dataType);
    }

    /**
     * The data are the elements from startIndex to endIndex of the data at url.
     */
    static IndexedURLResponse insertURLResponse(User owner, Epoch epoch, ExternalDevice device,
            Map<String, Object> deviceParameters, String units, String[] dimensionLabels, double[] samplingRates,
            String[] samplingRateUnits, String uti, long[] shape, String url, NumericDataType dataType,
            long startIndex, long endIndex) {
        // The declared return type is the indexed subclass, so callers get its start and end
        // without a cast.
        return new IndexedURLResponse(epoch, owner, device, deviceParameters, units, dimensionLabels, samplingRates,
                samplingRateUnits, uti, shape, url, dataType, startIndex, endIndex);
    }
}
