/*
 * Bundles a chart's simulation settings, its chart types and a list of traces of mixed classes.
 * The copy constructor gives the copy its own settings object and trace list, but the trace
 * objects and the chart type array are shared with the original. The query methods filter traces
 * by class or test whether any chart type lies in the frequency or the time domain.
 */
package calc2;

import app.core.Component;
import app.core.Filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class ChartSpec implements Serializable {
    public final SimulationSettings options;

    public final ArrayList traces;

    public final ChartType[] chartTypes;

    public boolean enabled;

    public ChartSpec(ChartSpec other) {
        this.enabled = false;
        // A fresh list lets traces be added to or removed from the copy without touching the
        // original's list, though each trace object is the same instance.
        this.traces = new ArrayList(other.traces.size());
        // The array itself is shared, so changing an element is seen by both specs.
        this.chartTypes = other.chartTypes;
        this.enabled = other.enabled;
        // the traces are taken over as they are
        Iterator iterator = other.traces.iterator();
        while (iterator.hasNext()) {
            this.traces.add(iterator.next());
        }
        // SimulationSettings' copy constructor copies each field through copyFrom, so later edits
        // to either settings object stay separate.
        this.options = new SimulationSettings(other.options);
    }

    /**
     * When chartTypes is empty, this method and hasFrequencyDomain both return false.
     */
    public final boolean hasTimeDomain() {
        for (ChartType chartType : this.chartTypes) {
            if (!chartType.isFrequencyDomain())
                return true;
        }
        return false;
    }

    public final boolean isEmpty() {
        return this.traces.isEmpty();
    }

    /**
     * Keeps the list order, counts subclasses and implementers as matches, and returns an empty
     * list when nothing matches.
     */
    public final ArrayList getTracesOfType(Class<?> traceType) {
        ArrayList ret = new ArrayList<>();
        for (Object trace : this.traces) {
            if (traceType.isInstance(trace))
                ret.add(trace);
        }
        return ret;
    }

    public final Filter[] toFilterArray() {
        ArrayList ret = getTracesOfType(Filter.class);
        return (Filter[]) ret.toArray(new Filter[ret.size()]);
    }

    public final Component[] toEndpointArray() {
        ArrayList ret = getTracesOfType(Component.class);
        return (Component[]) ret.toArray(new Component[ret.size()]);
    }

    public final boolean hasFrequencyDomain() {
        for (ChartType chartType : this.chartTypes) {
            if (chartType.isFrequencyDomain())
                return true;
        }
        return false;
    }
}
