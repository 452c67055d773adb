/*
 * Tests Tools helpers under Robolectric: wrapping text at word boundaries, joining SQL conditions,
 * what the file helpers return for missing files, and clearing the temp image folder.
 */
package com.elnorel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Tools tools = new Tools(RuntimeEnvironment.getApplication());

    @Test
    public void linesWrapAtWordsAndConditionsJoin() {
        // With a limit of 20, words are packed while the line fits. "Verificando usuario" is 19
        // characters and adding " y" would make 21, so the line breaks there; "y contraseña por"
        // is 16 and adding " favor" would make 22.
        String wrapped = tools.getCharsPerLineString("Verificando usuario y contraseña por favor espere", 20);
        assertEquals("Verificando usuario\ny contraseña por\nfavor espere", wrapped);
        // A word longer than the limit stays whole on its own line instead of being split.
        assertEquals("palabraextremadamentelarga\nfin", tools.getCharsPerLineString("palabraextremadamentelarga fin", 20));

        // The separator is passed without spaces, and the result has one space on each side of it.
        assertEquals("_id IS NOT 3 AND _id IS NOT 7",
                tools.getStringJoined(new ArrayList<String>(Arrays.asList("_id IS NOT 3", "_id IS NOT 7")), "AND"));
    }

    @Test
    public void fileHelpersOnMissingFilesAndClearingTheTempFolder() throws Exception {
        String real = tools.getRealImagesPath();
        String temp = tools.getTempImagesPath();
        assertNull(tools.getBytesFromFile(real, "missing.jpg"));
        assertNull(tools.getRoundedImageFromPath(real, "missing.jpg", 50));
        assertNull(tools.getRoundedImageFromPath(real, "", 50));
        assertFalse(tools.copyFilesWithPaths(real, "missing.jpg", temp, "copy.jpg"));
        assertFalse(new File(temp + "copy.jpg").exists());
        assertFalse(tools.deleteImage(real, "missing.jpg"));

        assertTrue(tools.writeFileFromByteArray(new byte[] {1}, temp, "a.jpg"));
        // With false, deleteDirectory removes the files inside the temp folder but keeps the
        // folder itself.
        tools.deleteDirectory(new File(temp), false, "");
        assertFalse(new File(temp, "a.jpg").exists());
        assertTrue(new File(temp).isDirectory());
    }
}
