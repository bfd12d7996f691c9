/*
 * Tests EcuData's static parser and its numbered log files; init resets the static state before
 * each test.
 */
package com.solrerio.myecu;

import static org.junit.Assert.*;

import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcuDataTest {
    @Before
    public void init() {
        EcuData.init();
    }

    @Test
    public void valsOfTheDeclaredLengthAreTypedByVars() {
        assertTrue(EcuData.processString("vars float a uint16 b bool c bool d str e end"));
        assertEquals(List.of("a", "b", "c", "d", "e"), EcuData.varnames);
        assertEquals(List.of("float", "uint16", "bool", "bool", "str"), EcuData.vartypes);
        assertTrue(EcuData.processString("vals 1.5 42 true false x end"));
        // Values are typed by their declared types: float gives a Float, uint16 a Long, bool a
        // Boolean and str the string as it is.
        assertEquals(Map.of("a", 1.5f, "b", 42L, "c", true, "d", false, "e", "x"), EcuData.vals);
        // Two values for five names fails and leaves vals empty.
        assertFalse(EcuData.processString("vals 1.5 42 end"));
        assertTrue(EcuData.vals.isEmpty());
    }

    @Test
    public void linesNotEndingInEndChangeNothing() {
        EcuData.processString("vars int a end");
        EcuData.processString("vals 7 end");
        // Without a trailing end, both lines are refused, and the earlier names and values stay.
        assertFalse(EcuData.processString("vars float b"));
        assertFalse(EcuData.processString("vals 8"));
        assertEquals(List.of("a"), EcuData.varnames);
        assertEquals(Map.of("a", 7L), EcuData.vals);
    }

    @Test
    public void logsAreNumberedOnePastTheHighestAndWritten() throws Exception {
        EcuData.openLog();
        assertEquals("log.0000.txt", EcuData.logfilename);
        File dir = new File(Environment.getExternalStorageDirectory(), "myecu");
        assertTrue(new File(dir, "log.0007.txt").createNewFile());
        // With log.0007.txt present the next name is log.0008.txt; with no file it was
        // log.0000.txt.
        EcuData.openLog();
        assertEquals("log.0008.txt", EcuData.logfilename);
        EcuData.writeToLog("vals 7 end\n");
        assertEquals("vals 7 end\n", Files.readString(new File(dir, "log.0008.txt").toPath()));
    }
}
