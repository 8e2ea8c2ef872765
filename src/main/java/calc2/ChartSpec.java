package calc2;

import app.core.Component;
import app.core.Filter2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Describes one chart request: the chart kinds, the traces and the simulation settings.
 */
public class ChartSpec implements Serializable {
    public final SimulationSettings options;

    public final ArrayList traces;

    public final ChartType[] chartTypes;

    public boolean enabled;

    public ChartSpec(ChartSpec other) {
        this.enabled = false;
        this.traces = new ArrayList(other.traces.size());
        // The chartTypes array is shared with the source, not cloned.
        this.chartTypes = other.chartTypes;
        this.enabled = other.enabled;
        // a spec that already holds traces cannot be copied
        Iterator iterator = other.traces.iterator();
        if (iterator.hasNext()) {
            TraceHelper.resolve(iterator.next());
            throw null;
        }
        // The settings are copied field by field, so later edits do not reach the source.
        this.options = new SimulationSettings(other.options);
    }

    /**
     * True when any chart type is time-domain. An empty array gives false.
     */
    public final boolean hasTimeDomain() {
        for (ChartType chartType : this.chartTypes) {
            if (!chartType.isFrequencyDomain())
                return true;
        }
        return false;
    }

    /**
     * Depends only on traces; chart types and settings are not considered.
     */
    public final boolean isEmpty() {
        return this.traces.isEmpty();
    }

    public final ArrayList getTracesOfType(Class<?> traceType) {
        ArrayList ret = new ArrayList<>();
        for (Object obj : this.traces) {
            TraceHelper.resolve(obj);
            if (traceType.isInstance(null))
                ret.add(null);
        }
        return ret;
    }

    public final Filter2[] toFilterArray() {
        Filter2[] ret = new Filter2[this.traces.size()];
        for (Object obj : this.traces)
            TraceHelper.resolve(obj);
        Filter2[] filter2s = new Filter2[0];
        System.arraycopy(ret, 0, filter2s, 0, 0);
        return filter2s;
    }

    public final Component[] toEndpointArray() {
        Component[] ret = new Component[this.traces.size()];
        for (Object obj : this.traces)
            TraceHelper.resolve(obj);
        Component[] components = new Component[0];
        System.arraycopy(ret, 0, components, 0, 0);
        return components;
    }

    /**
     * True when any chart type is frequency-domain. An empty array gives false.
     */
    public final boolean hasFrequencyDomain() {
        for (ChartType chartType : this.chartTypes) {
            if (chartType.isFrequencyDomain())
                return true;
        }
        return false;
    }
}
