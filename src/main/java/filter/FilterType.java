/*
 * Lists the op-amp and multi-output filter topologies that can be chosen, each constant pairing a
 * schematic drawing with a circuit model. Each constant supplies its own drawing list and model,
 * while the label, icons, notes and related tools are shared methods on the enum. The label is
 * looked up once from a string resource when the constant is built, and toString returns it.
 */
package filter;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

/**
 * Each constant overrides getCircuit and getComponents. The drawing comes from a static builder of
 * the filter class, and the model is a new instance built with the argument 1, so each call yields
 * a fresh object.
 */
public enum FilterType implements Schematic, IndexRange {

    /** Диплексер LPF-HPF */
    DiplexerLPFHPF(R.string.FltTpgDiplexer) {
        // Отображение диплексера
        @Override
        public final ArrayList getComponents() { return DiplexerLpfHpfFilter.createSchematicLayout(); }
        // Модель диплексера
        @Override
        public final CircuitComponent getCircuit() { return new DiplexerLpfHpfFilter(1); }
    },

    /** Триплексер LPF-BPF-HPF */
    TriplexerLPFBPFHPF(R.string.FltTpgTriplexer) {
        // Отображение триплексера
        @Override
        public final ArrayList getComponents() { return TriplexerFilter.buildDefaultElements(); }
        // Модель триплексера
        @Override
        public final CircuitComponent getCircuit() { return new TriplexerFilter(1); }
    },

    /** Фильтр на переменных состояния, инвертирующий */
    StateVariableInv(R.string.FltTpgStateVarI) {
        // Модель
        @Override
        public final CircuitComponent getCircuit() { return new StateVariableFilter(1); }
        // Рисунок
        @Override
        public final ArrayList getComponents() { return StateVariableFilter.createSchematic(); }
    },

    /** Фильтр на переменных состояния, неинвертирующий */
    StateVariableNonInv(R.string.FltTpgStateVarNI) {
        // Модель
        @Override
        public final CircuitComponent getCircuit() { return new StateVariableNonInvFilter(1); }
        // Рисунок
        @Override
        public final ArrayList getComponents() { return StateVariableNonInvFilter.createSchematic(); }
    },

    /** Биквадратный фильтр */
    Biquadratic(R.string.FltTpgBuquad) {
        // Модель
        @Override
        public final CircuitComponent getCircuit() { return new BiquadraticFilter2(1); }
        // Рисунок
        @Override
        public final ArrayList getComponents() { return BiquadraticFilter2.buildComponentList(); }
    },

    /** Полностью дифференциальный биквадратный фильтр */
    BiquadraticFullyDiff(R.string.FltTpgBuquadFD) {
        // Модель
        @Override
        public final CircuitComponent getCircuit() { return new BiquadraticFilter(1); }
        // Рисунок
        @Override
        public final ArrayList getComponents() { return BiquadraticFilter.buildSchematic(); }
    },

    /**
     * This lone semicolon ends the constant list, after the trailing comma. New topologies go
     * above it, and their order here is the order values() returns.
     */
    ;

    /** Строка метки */
    private final String label;

    ////////////////////////////////////////////////////////////////////////////
    FilterType(final int id) {
        // The label is read once, when the enum class is first loaded. TheApp must already answer
        // getStringById by then, and a later lookup of the same id does not change the stored
        // text.
        this.label = TheApp.getStringById(id);
    }

    // Значок
    @Override
    public final int getMinIndex() { return R.drawable.ico_mof; }
    // Цветной значок
    @Override
    public final int getMaxIndex() { return R.drawable.ico_mof_color48; }
    // Связанные заметки
    @Override
    public final NoteSection[] getNotes() {
        // Every constant gets the same five note sections. A new array is built on each call, so a
        // caller may change it without affecting others.
        return new NoteSection[]{NoteSection.ConversionFactors, NoteSection.FactorGBW,
                NoteSection.Stability, NoteSection.OpAmpFlickerNoise, NoteSection.OpAmpTipsAudio};
    }
    // Название топологии
    @Override
    public final String toString() {
        // A list that shows the constants by toString displays this label; name() still gives the
        // constant identifier.
        return this.label;
    }

    // Связанные инструменты
    @Override
    public final CircuitTool[] getMeasurements() {
        // All constants share these fifteen tools, in this order, in a new array on each call.
        return new CircuitTool[]{
                CircuitTool.PassiveLC,
                CircuitTool.PassiveRC,
                CircuitTool.OvershootLowpassFlt,
                CircuitTool.LowpassFltParams,
                CircuitTool.NortonPiTL,
                CircuitTool.RichardsTransformation,
                CircuitTool.KurodaIdentities,
                CircuitTool.SlewRate,
                CircuitTool.OpAmpSelectForNoise,
                CircuitTool.MultistageAmp,
                CircuitTool.ResThermalNoise,
                CircuitTool.IncoherentSum,
                CircuitTool.CompoundRes,
                CircuitTool.CompoundCap,
                CircuitTool.CompoundInd,
        };
    }
}
