package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Capacitance arrays are sized by order and inductance arrays by half the order. Each nominal
 * array has an adjusted twin of the same length, and the schematic builders read the adjusted
 * values.
 */
final class EllipticHighpassLc extends CircuitComponent implements Serializable {
    private double cornerFrequency = 0.0d;
    private double maxResistance = 0.0d;
    private double attenuation = 0.0d;
    private double ripple = 0.0d;
    private int order = 0;
    private FilterConnection connection;
    private double terminationResistance = 0.0d;
    private double criticalQ;
    private double[] capacitances;
    private double[] adjustedCapacitances;
    private double[] inductances;
    private double[] adjustedInductances;

    private enum FilterConnection {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal),
        ;

        private final String label;

        /**
         * The label is resolved once, when the enum class is initialised. Later string lookups
         * never reach it.
         */
        FilterConnection(int id) {
            label = TheApp.getStringById(id);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    EllipticHighpassLc(final int index) {
        super(FilterTopology.HighpassEllipticLC, index);
        connection = FilterConnection.SeriesSingleEnded;

        // Описание автоматически создаваемых полей ввода.
        final AbstractMap map = this.getContext();
        map.put("F", new Message(3,
                R.string.FltInCornerFreqM, "1", 1.0E-6d, 10000.0d));
        map.put("RdB", new Message(3,
                R.string.FltInRipple, "1", 1.0E-3d, 3.0d));
        map.put("A", new Message(3,
                R.string.FltInAttEll, "40", 3.0d, 200.0d));
        // orders[2] is the default, 5. The index and the inline marker must change together.
        final Integer[] orders = {3, 4, 5 /* default */, 6, 7, 8, 9, 10, 11};
        map.put("O", new Message(5,
                R.string.FltInOrder, orders[2], orders));
        map.put("Z", new Message(3,
                R.string.FltInRsrcRterm, "50", 1.0d, 1.0E6d));
        // connections[0] is SeriesSingleEnded, the same connection that the constructor and
        // calculate set.
        final FilterConnection[] connections = FilterConnection.values();
        map.put("I", new Message(5,
                R.string.ImpMatchInImplementation, connections[0], connections));
    }

    ////////////////////////////////////////////////////////////////////////////
    static ArrayList buildHighpassSchematic() {
        // Fixed layout with C1 to C5, L1 and L2 at constant coordinates. It does not read order or
        // any computed value, which is why it can be static.
        final ArrayList components = new ArrayList();
        // Оконечные резисторы
        // Левый:
        components.add(new Component(50.0f, 0.0f, SchematicElement.RESISTOR_VERTICAL, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        // Правый:
        components.add(new Component(450.0f, 0.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        // Левая проходная ёмкость
        components.add(new Component(75.0f, 150.0f, SchematicElement.CAPACITOR, "C1", 0.0f, 30.0f, 0.0f, 30.0f));
        // Центральная проходная ёмкость
        components.add(new Component(225.0f, 150.0f, SchematicElement.CAPACITOR, "C2", 0.0f, 30.0f, 0.0f, 30.0f));
        // Правая проходная ёмкость
        components.add(new Component(375.0f, 150.0f, SchematicElement.CAPACITOR, "C3", 0.0f, 30.0f, 0.0f, 30.0f));
        // Левая последовательная ёмкость
        components.add(new Component(175.0f, -25.0f, SchematicElement.CAPACITOR_VERTICAL, "C4", 10.0f, 0.0f, 10.0f, 0.0f));
        // Правая последовательная ёмкость
        components.add(new Component(325.0f, -25.0f, SchematicElement.CAPACITOR_VERTICAL, "C5", 10.0f, 0.0f, 10.0f, 0.0f));
        // Левая последовательная индуктивность
        components.add(new Component(175.0f, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0f, -50.0f, 25.0f, -50.0f));
        // Правая последовательная индуктивность
        components.add(new Component(325.0f, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L2", 25.0f, -50.0f, 25.0f, -50.0f));
        // Левое заземление
        components.add(new Component(50.0f, -75.0f, SchematicElement.GROUND));
        // Центральное заземление
        components.add(new Component(175.0f, -75.0f, SchematicElement.GROUND));
        // Правое заземление
        components.add(new Component(325.0f, -75.0f, SchematicElement.GROUND));
        // Дополнительное заземление
        components.add(new Component(450.0f, -75.0f, SchematicElement.GROUND));
        // Левый вертикальный провод
        components.add(new Polyline(new float[]{50.0f, 50.0f}, new float[]{25.0f, 150.0f}));
        // Правый вертикальный провод
        components.add(new Polyline(new float[]{425.0f, 450.0f, 450.0f}, new float[]{150.0f, 150.0f, 25.0f}));
        {
            final float[] xpol = {125.0f, 200.0f};
            final float[] ypol = {150.0f, 150.0f};
            components.add(new Polyline(xpol, ypol));
        }
        {
            final float[] xpol = {275.0f, 350.0f};
            final float[] ypol = {150.0f, 150.0f};
            components.add(new Polyline(xpol, ypol));
        }
        // Левое соединение
        components.add(new Junction(175.0f, 150.0f));
        // Правое соединение
        components.add(new Junction(325.0f, 150.0f));

        return components;
    }


    ////////////////////////////////////////////////////////////////////////////
    private ArrayList buildSeriesBalancedSchematic() {
        // Mirrors the single-ended series layout, with a second rail at -150. The branch runs down
        // to that rail instead of to ground.
        final ArrayList components = new ArrayList();

        // Пометка на входе
        components.add(new TextLabel("I", 0.0f, -200.0f));
        // Левый верхний провод
        {
            final float[] xpol = {0.0f, 50.0f};
            final float[] ypol = {150.0f, 150.0f};
            components.add(new Polyline(xpol, ypol));
        }
        // Левый нижний провод
        {
            final float[] xpol = {0.0f, 50.0f};
            final float[] ypol = {-150.0f, -150.0f};
            components.add(new Polyline(xpol, ypol));
        }


        // Ёмкости
        final int sectionCount = this.sectionCount();
        float x = 75.0f;
        int k = 1;
        // Numbering matches the single-ended series layout. Both rails show the same label,
        // because each position is one value drawn twice.
        for (/* */; k <= sectionCount; k++) {
            // Верхняя ёмкость
            components.add(new Component(x, 150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Нижняя ёмкость
            components.add(new Component(x, -150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Правая сторона ёмкостей
            final float rightx = x + 100.0f;
            // Последовательная индуктивность
            components.add(new Component(rightx, 100.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+k,
                    20.0f, -50.0f, 20.0f, -75.0f));
            // Левая сторона последовательной индуктивности
            final float leftx = rightx - 50.0f;
            // Последовательная ёмкость и средняя ветвь
            if (this.adjustedCapacitances[k-1] < Double.POSITIVE_INFINITY) {
                // Последовательная ёмкость
                components.add(new Component(rightx, -50.0f, SchematicElement.CAPACITOR_VERTICAL, "C"+k,
                        10.0f, 0.0f, 10.0f, -45.0f));
                // Средняя ветвь
                components.add(new Polyline(new float[]{rightx, rightx}, new float[]{-100.0f, -150.0f}));
            } else {
                // Средняя ветвь (замыкание проводом)
                components.add(new Polyline(new float[]{rightx, rightx}, new float[]{-25.0f, -150.0f}));
            }
            // Левый провод
            {
                final float[] xpol = {leftx, 25.0f + rightx};
                final float[] ypol = {150.0f, 150.0f};
                components.add(new Polyline(xpol, ypol));
            }
            // Нижний провод
            {
                final float[] xpol = {leftx, 25.0f + rightx};
                final float[] ypol = {-150.0f, -150.0f};
                components.add(new Polyline(xpol, ypol));
            }
            // Вертикальный левый
            components.add(new Polyline(new float[]{rightx, rightx}, new float[]{125.0f, 150.0f}));
            // Левое соединение вверху
            components.add(new Junction(rightx, 150.0f));
            // Левое соединение внизу
            components.add(new Junction(rightx, -150.0f));
            x += 150.0f;
        }

        // After the loop, k equals sectionCount + 1, so the closing capacitor is labelled C(2 *
        // sectionCount + 1). For order 5 that is C5, the last entry of capacitances.
        if ((this.order & 1) != 0) {
            // Верхняя ёмкость
            components.add(new Component(x, 150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Нижняя ёмкость
            components.add(new Component(x, -150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Верхний провод
            {
                final float[] xpol = {50.0f + x, 100.0f + x};
                final float[] ypol = {150.0f, 150.0f};
                components.add(new Polyline(xpol, ypol));
            }
            // Нижний провод
            {
                final float[] xpol = {50.0f + x, 100.0f + x};
                final float[] ypol = {-150.0f, -150.0f};
                components.add(new Polyline(xpol, ypol));
            }
        } else {
            // Верхний провод
            {
                // With an even order there is no closing capacitor. The output wire starts at x -
                // 25, exactly where the last section's wire ended: that wire ended at rightx + 25,
                // and rightx + 25 = x - 25 once x has moved on by 150.
                final float[] xpol = {x - 25.0f, 75.0f + x};
                final float[] ypol = {150.0f, 150.0f};
                components.add(new Polyline(xpol, ypol));
            }
            // Нижний провод
            {
                final float[] xpol = {x - 25.0f, 75.0f + x};
                final float[] ypol = {-150.0f, -150.0f};
                components.add(new Polyline(xpol, ypol));
            }
        }
        return components;
    }

    ////////////////////////////////////////////////////////////////////////////
    private ArrayList buildSeriesSingleEndedSchematic() {
        final ArrayList components = new ArrayList();
        // Пометка на входе
        components.add(new TextLabel("I", 0.0f, -75.0f));
        // Входной провод
        {
            final float[] xpol = {0.0f, 50.0f};
            final float[] ypol = {150.0f, 150.0f};
            components.add(new Polyline(xpol, ypol));
        }
        final int sectionCount = this.sectionCount();
        float x = 75.0f;
        int k = 1;
        // Horizontal capacitors are numbered after the branch capacitors. For order 5 the branches
        // take C1 and C2, this loop takes C3 and C4, and the closing capacitor takes C5.
        for (/* */; k <= sectionCount; k++) {
            // Верхняя ёмкость
            components.add(new Component(x, 150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Последовательная индуктивность
            {
                final float rightx = x + 100.0f;
                components.add(new Component(rightx, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+k,
                        20.0f, -50.0f, 20.0f, -75.0f));
                // Последовательная ёмкость ветви
                if (this.adjustedCapacitances[k-1] < Double.POSITIVE_INFINITY) {
                    components.add(new Component(rightx, -25.0f, SchematicElement.CAPACITOR_VERTICAL, "C"+k,
                            10.0f, 0.0f, 10.0f, -45.0f));
                } else {
                    components.add(new Polyline(new float[]{rightx, rightx}, new float[]{-75.0f, 0.0f}));
                }
                // Заземление под ёмкостью
                components.add(new Component(rightx, -75.0f, SchematicElement.GROUND));
                // Левый провод
                {
                    final float leftx = rightx - 50.0f;
                    final float rightw = rightx + 25.0f;
                    final float[] xpol = {leftx, rightw};
                    final float[] ypol = {150.0f, 150.0f};
                    components.add(new Polyline(xpol, ypol));
                }
                // Левое соединение
                components.add(new Junction(rightx, 150.0f));
            }
            // Each section is 150 units wide. The horizontal capacitor sits at x and the branch at
            // x + 100, so the first section uses 75 and 175 and the second uses 225 and 325.
            x += 150.0f;
        }

        // After the loop, k equals sectionCount + 1, so the closing capacitor is labelled C(2 *
        // sectionCount + 1). For order 5 that is C5.
        if ((this.order & 1) != 0) {
            // Верхняя ёмкость
            components.add(new Component(x, 150.0f, SchematicElement.CAPACITOR, "C"+(sectionCount+k),
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Выходной провод
            {
                final float leftx = 50.0f + x;
                final float rightw = 100.0f + x;
                final float[] xpol = {leftx, rightw};
                final float[] ypol = {150.0f, 150.0f};
                components.add(new Polyline(xpol, ypol));
            }
        } else {
            // Выходной провод
            {
                // With an even order there is no closing capacitor. The wire starts where the last
                // section's wire ended, at rightx + 25 = x - 25.
                final float leftx = x - 25.0f;
                final float rightw = 75.0f + x;
                final float[] xpol = {leftx, rightw};
                final float[] ypol = {150.0f, 150.0f};
                components.add(new Polyline(xpol, ypol));
            }
        }
        return components;
    }

    ////////////////////////////////////////////////////////////////////////////
    private ArrayList buildShuntBalancedSchematic() {
        // Mirrors the single-ended shunt layout, with a second rail at -150 for the capacitors and
        // at -225 for the series inductors.
        final ArrayList components = new ArrayList();
        // Пометка на входе
        components.add(new TextLabel("I", 0.0f, -200.0f));

        final int sectionCount = this.sectionCount();
        float x = 50.0f;
        // Основное звено, в котором индуктивности параллельные
        int k = 1;
        for (/* */; k <= sectionCount; k++) {
            // Шунтирующая индуктивность
            components.add(new Component(x, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+(sectionCount+k),
                    20.0f, -50.0f, 20.0f, -75.0f));
            // Верхняя ёмкость
            components.add(new Component(50.0f + x, 150.0f, SchematicElement.CAPACITOR, "C"+k,
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Нижняя ёмкость
            components.add(new Component(50.0f + x, -150.0f, SchematicElement.CAPACITOR, "C"+k,
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Верхняя индуктивность...
            if (this.adjustedInductances[k-1] < Double.POSITIVE_INFINITY) {
                // Верхняя индуктивность
                components.add(new Component(25.0f + x, 225.0f, SchematicElement.INDUCTOR, "L"+k,
                        0.0f, 20.0f, 40.0f, 20.0f));
                // Нижняя индуктивность
                components.add(new Component(25.0f + x, -225.0f, SchematicElement.INDUCTOR, "L"+k,
                        0.0f, -25.0f, 40.0f, -25.0f));
            }
            // Левый провод
            {
                final float leftx = x - 50.0f;
                final float rightx = x + 25.0f;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{-150.0f, -150.0f}));
            }
            // Провод к шунтам
            {
                components.add(new Polyline(new float[]{x, x}, new float[]{75.0f, 225.0f}));
                components.add(new Polyline(new float[]{x, x}, new float[]{-75.0f, -225.0f}));
            }
            // Левое соединение вверху
            components.add(new Junction(x, 150.0f));
            // Левое соединение внизу
            components.add(new Junction(x, -150.0f));
            // Если не первый и верхняя индуктивность есть, нужны дополнительные соединения:
            if ((k > 1) && (this.adjustedInductances[k-1] < Double.POSITIVE_INFINITY)) {
                // Левое соединение вверху в шунте
                components.add(new Junction(x, 225.0f));
                // Левое соединение внизу в шунте
                components.add(new Junction(x, -225.0f));
            }
            // Each section is 150 units wide. The shunt inductor sits at x and the capacitors at x
            // + 50, so the first section uses 50 and 100.
            x += 150.0f;
        }

        if ((this.order & 1) != 0) {
            // Индуктивность в торце
            components.add(new Component(x, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+(sectionCount+k),
                    20.0f, -50.0f, 20.0f, -75.0f));
            // Верхний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 100.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
            }
            // Нижний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 100.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{-150.0f, -150.0f}));
            }
            // Провод к шунтам
            {
                components.add(new Polyline(new float[]{x, x}, new float[]{75.0f, 225.0f}));
                components.add(new Polyline(new float[]{x, x}, new float[]{-75.0f, -225.0f}));
            }
            // Левое соединение вверху
            components.add(new Junction(x, 150.0f));
            // Левое соединение внизу
            components.add(new Junction(x, -150.0f));
        } else {
            // Верхний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 50.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
            }
            // Нижний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 50.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{-150.0f, -150.0f}));
            }
            // Если есть правая индуктивность:
            if (this.adjustedInductances[k-2] < Double.POSITIVE_INFINITY) {
                // Правый провод
                components.add(new Polyline(new float[]{x, x}, new float[]{150.0f, 225.0f}));
                components.add(new Polyline(new float[]{x, x}, new float[]{-150.0f, -225.0f}));
                // Левое соединение вверху
                components.add(new Junction(x, 150.0f));
                // Левое соединение внизу
                components.add(new Junction(x, -150.0f));
            }
        }
        return components;
    }

    ////////////////////////////////////////////////////////////////////////////
    private ArrayList buildShuntSingleEndedSchematic() {
        final ArrayList components = new ArrayList();

        // Пометка на входе
        components.add(new TextLabel("I", 0.0f, -75.0f));

        final int sectionCount = this.sectionCount();
        float x = 50.0f;
        // Основное звено, в котором индуктивности параллельные
        int k = 1;
        for (/* */; k <= sectionCount; k++) {
            // Шунтирующая индуктивность
            components.add(new Component(x, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+(sectionCount+k),
                    20.0f, -50.0f, 20.0f, -75.0f));
            // Верхняя ёмкость
            components.add(new Component(50.0f + x, 150.0f, SchematicElement.CAPACITOR, "C"+k,
                    0.0f, 30.0f, 0.0f, -45.0f));
            // Верхняя индуктивность...
            if (this.adjustedInductances[k-1] < Double.POSITIVE_INFINITY) {
                // Верхняя индуктивность
                components.add(new Component(25.0f + x, 225.0f, SchematicElement.INDUCTOR, "L"+k,
                        0.0f, 20.0f, 40.0f, 20.0f));
            }
            // Заземление под шунтирующей индуктивностью
            components.add(new Component(x, 0.0f, SchematicElement.GROUND));
            // Провод к шунтам
            {
                components.add(new Polyline(new float[]{x, x}, new float[]{150.0f, 225.0f}));
            }

            // Левый провод
            {
                final float leftx = x - 50.0f;
                final float rightx = x + 25.0f;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
            }

            // Левое соединение вверху
            components.add(new Junction(x, 150.0f));

            // Если не первый и верхняя индуктивность есть, нужны дополнительные соединения:
            if ((k > 1) && (this.adjustedInductances[k-1] < Double.POSITIVE_INFINITY)) {
                // Левое соединение вверху в шунте
                components.add(new Junction(x, 225.0f));
            }
            x += 150.0f;
        }

        if ((this.order & 1) != 0) {
            // Индуктивность в торце
            components.add(new Component(x, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L"+(sectionCount+k),
                    20.0f, -50.0f, 20.0f, -75.0f));
            // Заземление
            components.add(new Component(x, 0.0f, SchematicElement.GROUND));
            // Провод к шунтам
            components.add(new Polyline(new float[]{x, x}, new float[]{150.0f, 225.0f}));
            // Верхний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 100.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
            }
            // Левое соединение вверху
            components.add(new Junction(x, 150.0f));
        } else {
            // Верхний провод
            {
                final float leftx = x - 50.0f;
                final float rightx = 50.0f + x;
                components.add(new Polyline(new float[]{leftx, rightx}, new float[]{150.0f, 150.0f}));
            }
            // Если есть правая индуктивность:
            if (this.adjustedInductances[k-2] < Double.POSITIVE_INFINITY) {
                // Правый провод
                components.add(new Polyline(new float[]{x, x}, new float[]{150.0f, 225.0f}));
                // Левое соединение вверху
                components.add(new Junction(x, 150.0f));
            }
        }
        return components;
    }

    ////////////////////////////////////////////////////////////////////////////
    private int sectionCount() {
        // Число звеньев — половина порядка фильтра.
        return this.order >>> 1;
    }

    ////////////////////////////////////////////////////////////////////////////
    private boolean allValuesPositive() {
        // Only the nominal arrays are checked; a negative or undefined (NaN) value means no solution.
        for (double value : capacitances) if (!(value >= 0.0d)) return false;
        for (double value : inductances) if (!(value >= 0.0d)) return false;
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final ComponentValue findNode(final String component, final boolean advanced) {
        // Only names beginning with C or L are looked up. Every other name returns null.
        if (component.startsWith("C")) {
            try {
                // The number after the letter is 1-based, so "C3" maps to index 2. A name with no
                // number, such as "C" or "Cx", throws NumberFormatException and falls through to
                // null. So does a number past the end of the array.
                final int index = Integer.parseInt(component.substring(1)) - 1;
                if (index < capacitances.length) {
                    return new ComponentValue(this, component, 4,
                            capacitances[index], adjustedCapacitances[index]);
                }
            } catch (final NumberFormatException e) { /* никакого действия */ }
        } else if (component.startsWith("L")) {
            try {
                final int index = Integer.parseInt(component.substring(1)) - 1;
                if (index < inductances.length) {
                    return new ComponentValue(this, component, 7,
                            inductances[index], adjustedInductances[index]);
                }
            } catch (final NumberFormatException e) { /* никакого действия */ }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final ArrayList getPrimaryItems(final boolean advanced) {
        final ArrayList values = new ArrayList();

        // Не отображаем числа, если не все значения действительны.
        if (this.allValuesPositive()) {
            int index;
            // Ёмкости
            for (index = 0; index < capacitances.length; index++) {
                values.add(new ComponentValue(this, "C" + Integer.toString(index + 1),
                        4,
                        capacitances[index], adjustedCapacitances[index]));
            }
            // Индуктивности
            for (index = 0; index < inductances.length; index++) {
                values.add(new ComponentValue(this, "L" + Integer.toString(index + 1),
                        7,
                        inductances[index], adjustedInductances[index]));
            }
        } else {
            // Указать, что решения нет!
            values.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
        }
        return values;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final float[][] getCurve() {
        // Returns six one-element arrays, all holding 1.0f, whatever the computed values are.
        return new float[][]{{1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}};
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final ArrayList getSecondaryItems(final boolean advanced) {
        final ArrayList values = new ArrayList();
        // The critical Q row is added only for odd orders. Even orders return an empty list.
        if ((this.order & 1) != 0) {
            values.add(new InfoRow(TheApp.getStringById(R.string.FltCriticalQ),
                    UnitFormatter.formatNumber(this.criticalQ)));
        }
        return values;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final ArrayList getDisplayItems(final boolean advanced) {
        ArrayList ret;
        // Each of the four connections has its own builder. The default branch draws the fixed
        // static layout, which does not depend on order.
        switch (this.connection) {
            case SeriesSingleEnded: ret = buildSeriesSingleEndedSchematic(); break;
            case SeriesBalanced: ret = buildSeriesBalancedSchematic(); break;
            case ShuntSingleEnded: ret = buildShuntSingleEndedSchematic(); break;
            case ShuntBalanced: ret = buildShuntBalancedSchematic(); break;
            default: ret = buildHighpassSchematic();
        }
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void computeTable(final double[] x, final double[] g, final double[] y) {
        // Writes the highpass values into the nominal arrays, which calculate allocates, and snaps
        // them to the series in the adjusted ones. A lowpass series inductance g becomes the capacitance 1/(ω·R·g), a
        // lowpass capacitance g the inductance R/(ω·g); a branch without inductance gives an
        // infinite capacitance (none drawn). The series forms hold the branch capacitances first,
        // then the series ones, the branch inductances in inductances; the shunt forms hold the
        // tank inductances first, then the shunt ones, the tank capacitances in capacitances.
        // The balanced forms put half of each series impedance in each rail. At 1 MHz, 1 dB, 40 dB,
        // order 5 and 50 Ω: C1..C5 = 7.913, 2.657, 1.563, 1.353, 2.037 nF, L1 = 8.176 µH, L2 = 12.3 µH.
        final double[] prototype = this.prototype();
        final double w = 2.0d * Math.PI * this.cornerFrequency * 1.0E6d;
        final double r = this.terminationResistance;
        final boolean series = connection == FilterConnection.SeriesSingleEnded || connection == FilterConnection.SeriesBalanced;
        final double rail = connection == FilterConnection.SeriesBalanced || connection == FilterConnection.ShuntBalanced ? 2.0d : 1.0d;
        final double[] small = series ? this.capacitances : this.inductances;
        final double[] large = series ? this.inductances : this.capacitances;
        final int sections = this.sectionCount();
        for (int k = 0; k < sections; k++) {
            if (series) {
                small[sections + k] = rail / (w * r * prototype[3 * k]);
                small[k] = 1.0d / (w * r * prototype[3 * k + 1]);
                large[k] = r / (w * prototype[3 * k + 2]);
            } else {
                small[sections + k] = r / (w * prototype[3 * k]);
                small[k] = r / (w * prototype[3 * k + 1]) / rail;
                large[k] = rail / (w * r * prototype[3 * k + 2]);
            }
        }
        if ((this.order & 1) != 0) {
            small[2 * sections] = series ? rail / (w * r * prototype[3 * sections]) : r / (w * prototype[3 * sections]);
        }
        this.computeResponse(x, g, y);
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * The lowpass prototype (source and load 1 Ω) of the series-first ladder, with the corner at
     * the geometric mean of the passband and stopband edges: per section the series inductance,
     * then the inductance and capacitance of the shunt branch, and for an odd order the closing
     * series inductance. Even orders take the elliptic response whose highest zero moves to
     * infinity and lowest reflection zero to DC, so that equal terminations fit; their last branch
     * is a capacitance alone (inductance 0). The ladder comes from Z = (D + N)/(D - N) by partial
     * removal of each series inductance at the zeros, highest first. Also sets criticalQ, the
     * highest pole Q.
     */
    private double[] prototype() {
        final double[][] e = FreqScale.ellipticModified(this.order, this.ripple, this.attenuation);
        final int sections = this.sectionCount();
        final boolean even = (this.order & 1) == 0;
        // The geometric mean of the edges, 1/√ωs, becomes the corner.
        final double scale = Math.sqrt(e[5][0]);
        double[] d = {1.0d};
        double[] n = even ? new double[]{0.0d, 0.0d, 1.0d} : new double[]{0.0d, 1.0d};
        final double[] zeros = new double[even ? sections - 1 : sections];
        this.criticalQ = 0.0d;
        for (int i = 0; i < sections; i++) {
            final double m = e[1][i] * e[1][i] + e[2][i] * e[2][i];
            d = FreqScale.multiply(d, new double[]{m * scale * scale, -2.0d * e[1][i] * scale, 1.0d});
            this.criticalQ = Math.max(this.criticalQ, -Math.sqrt(m) / (2.0d * e[1][i]));
            if (!even || i < sections - 1) {
                n = FreqScale.multiply(n, new double[]{e[4][i] * e[4][i] * scale * scale, 0.0d, 1.0d});
            }
            if (!even || i < sections - 1) {
                zeros[zeros.length - 1 - i] = e[0][i] * scale;
            }
        }
        if (!even) {
            d = FreqScale.multiply(d, new double[]{-e[3][0] * scale, 1.0d});
        }
        double[] a = new double[this.order + 1];
        double[] b = new double[this.order];
        for (int k = 0; k <= this.order; k++) {
            a[k] = d[k] + n[k];
            if (k < this.order) {
                b[k] = d[k] - n[k];
            }
        }
        final double[] result = new double[3 * sections + 1];
        for (int i = 0; i < zeros.length; i++) {
            final double w = zeros[i];
            // Series inductance leaving Z = a/b a zero at jω, then the branch on the pole of 1/Z.
            final Complex za = evaluate(a, w);
            final double series = za.divide(evaluate(b, w)).getImaginary() / w;
            for (int k = 0; k < b.length; k++) {
                a[k + 1] -= series * b[k];
            }
            final double[] q = divide(a, w * w);
            final double residue = evaluate(b, w).divide(evaluate(q, w).multiply(0.0d, w)).getReal();
            for (int k = 0; k < q.length; k++) {
                b[k + 1] -= residue * q[k];
            }
            result[3 * i] = series;
            result[3 * i + 1] = 1.0d / residue;
            result[3 * i + 2] = residue / (w * w);
            b = divide(b, w * w);
            a = q;
        }
        // The remaining pole at infinity of Z is the closing series inductance (odd order) or the
        // last series inductance followed by the shunt capacitance (even order).
        final int last = 3 * zeros.length;
        result[last] = a[a.length - 1] / b[b.length - 1];
        if (even) {
            for (int k = 0; k < b.length; k++) {
                a[k + 1] -= result[last] * b[k];
            }
            result[last + 2] = b[b.length - 1] / a[a.length - 3];
        }
        return result;
    }

    // p(jω) for the polynomial p, lowest power first.
    private static Complex evaluate(final double[] p, final double w) {
        final Complex v = new Complex(p[p.length - 1], 0.0d);
        for (int k = p.length - 2; k >= 0; k--) {
            v.multiply(0.0d, w).add(p[k], 0.0d);
        }
        return v;
    }

    // The quotient of p by s² + w2; the remainder, zero for a root pair ±j·√w2, is dropped.
    private static double[] divide(final double[] p, final double w2) {
        final double[] r = p.clone();
        final double[] q = new double[p.length - 2];
        for (int k = p.length - 1; k >= 2; k--) {
            q[k - 2] = r[k];
            r[k - 2] -= w2 * r[k];
        }
        return q;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final void computeResponse(final double[] x, final double[] y, final double[] z) {
        int index;
        for (index = 0; index < capacitances.length; index++) {
            // Adjusted values are always rebuilt from the nominal ones: capacitances through y and
            // inductances through z. The arrays have to exist already, so this runs only after
            // calculate.
            adjustedCapacitances[index] = Solver.roundToSeries(this.capacitances[index], y);
        }
        for (index = 0; index < inductances.length; index++) {
            adjustedInductances[index] = Solver.roundToSeries(this.inductances[index], z);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final void calculate(final DataMap data) throws AnalysisException {
        // Входные данные

        this.maxResistance = 1.0E6d;
        // Частота среза, МГц
        this.cornerFrequency = data.getDouble("F");
        // Неравномерность в полосе пропускания, дБ
        this.ripple = data.getDouble("RdB");
        // Требуемое минимальное затухание, дБ
        this.attenuation = data.getDouble("A");
        // Порядок фильтра
        this.order = (Integer) data.getObject("O");
        // Номинальное сопротивление нагрузки, Ом
        this.terminationResistance = data.getDouble("Z");
        // Тип реализации фильтра
        this.connection = (FilterConnection) data.getObject("I");

        // Массивы для данных
        final boolean series = this.connection == FilterConnection.SeriesSingleEnded || this.connection == FilterConnection.SeriesBalanced;
        // The order must be stored before this line, because sectionCount() reads this.order. One
        // branch part is kept per section, so order 5 gives 5 capacitances but only 2 inductances
        // in the series forms, and the other way round in the shunt forms. The index ranges
        // written in computeTable depend on these lengths.
        this.capacitances = new double[series ? this.order : this.sectionCount()];
        this.adjustedCapacitances = new double[this.capacitances.length];
        this.inductances = new double[series ? this.sectionCount() : this.order];
        this.adjustedInductances = new double[this.inductances.length];
    }
}
