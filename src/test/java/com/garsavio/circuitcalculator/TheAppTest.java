/*
 * Checks under Robolectric that the running application object is TheApp and that its static
 * helpers work. They resolve string resources by id and by name, format a string resource with two
 * arguments, and map a saved theme name to a style resource. No activity is started.
 */
package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.garsavio.circuitcalculator.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheAppTest {

    @Test
    public void appStartsAndResolvesItsStrings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApp);
        assertEquals("Compute", TheApp.getStringById(R.string.CalcBtnCompute));
        String about = TheApp.formatString(R.string.AboutNameDemo2, "Calc", "6.2");
        assertTrue(about, about.contains("Calc") && about.contains("6.2"));
    }

    @Test
    public void stringByNameFallsBackToTheName() {
        assertEquals(TheApp.getStringById(R.string.CalcBtnCompute), TheApp.getStringByName("CalcBtnCompute"));
        // An unknown name comes back unchanged, with no exception and no null.
        assertEquals("NoSuchStringName", TheApp.getStringByName("NoSuchStringName"));
    }

    @Test
    public void themeNamesMapToStyles() {
        TheApp.saveTheme("Dark");
        assertEquals(R.style.MyDefaultDark, TheApp.getAppThemeResId());
        // A second save replaces the first, so the resolved style follows the latest call.
        TheApp.saveTheme("HoloLight");
        assertEquals(R.style.MyHoloLight, TheApp.getAppThemeResId());
    }
}
