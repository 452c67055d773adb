package com.elnorel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnorel.pojos.Item;
import com.elnorel.pojos.PublicWorkSection;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.User;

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

    private static ArrayList<Item> works() {
        return new ArrayList<Item>(Arrays.asList(
                new ShortPublicWork(1, "C-1", "", "", "2015", "Ana", true),
                new ShortPublicWork(2, "C-2", "", "", "2016", "Luis", true),
                new ShortPublicWork(3, "C-3", "", "", "2015", "Luis", false)));
    }

    /** Describes the list as "section:size" and "workId@position" entries. */
    private static String shape(ArrayList<Item> list, boolean byYear) {
        StringBuilder sb = new StringBuilder();
        for (Item item : list) {
            if (item.isSection())
                sb.append(byYear ? item.getYear() : item.getSupervisor()).append(':')
                        .append(((PublicWorkSection) item).getSize()).append(' ');
            else
                sb.append(((ShortPublicWork) item).getId()).append('@')
                        .append(((ShortPublicWork) item).getPosition()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void shortPublicWorkListGroupsByYearForSupervisorsAndBySupervisorForDirectors() {
        User supervisor = new User(1, 10, "ana", "", "Ana", "t", "S", 1L, 0L);
        User director = new User(2, 20, "dir", "", "Dir", "t", "D", 0L, 1L);

        assertEquals("2015:2 1@0 3@1 2016:1 2@0", shape(tools.getShortPublicWorkLst(supervisor, works()), true));
        assertEquals("Ana:1 1@0 Luis:2 2@0 3@1", shape(tools.getShortPublicWorkLst(director, works()), false));
        assertTrue(tools.getShortPublicWorkLst(supervisor, new ArrayList<Item>()).isEmpty());
    }

    @Test
    public void textHelpers() {
        String wrapped = tools.getCharsPerLineString("Verificando usuario y contraseña por favor espere", 20);
        assertEquals("Verificando usuario\ny contraseña por\nfavor espere", wrapped);
        assertEquals("palabraextremadamentelarga\nfin", tools.getCharsPerLineString("palabraextremadamentelarga fin", 20));

        assertEquals("_id IS NOT 3 AND _id IS NOT 7",
                tools.getStringJoined(new ArrayList<String>(Arrays.asList("_id IS NOT 3", "_id IS NOT 7")), "AND"));
        assertEquals("_id IS NOT 0", tools.getStringJoined(new ArrayList<String>(Arrays.asList("_id IS NOT 0")), "AND"));

        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", tools.getEncriptationCode("abc", "SHA-1"));
    }

    @Test
    public void fileHelpersOnMissingAndWrittenFiles() throws Exception {
        String real = tools.getRealImagesPath();
        String temp = tools.getTempImagesPath();
        assertTrue(real.endsWith(File.separator) && temp.endsWith(File.separator) && !real.equals(temp));

        assertNull(tools.getBytesFromFile(real, "missing.jpg"));
        assertNull(tools.getRoundedImageFromPath(real, "missing.jpg", 50));
        assertNull(tools.getRoundedImageFromPath(real, "", 50));
        assertFalse(tools.copyFilesWithPaths(real, "missing.jpg", temp, "copy.jpg"));
        assertFalse(new File(temp + "copy.jpg").exists());
        assertFalse(tools.deleteImage(real, "missing.jpg"));

        byte[] data = {1, 2, 3};
        String name = tools.getFileName(15, 0, 2);
        assertFalse(name.equals(tools.getFileName(15, 4, 2)));
        assertTrue(tools.writeFileFromByteArray(data, temp, name));
        assertTrue(tools.copyFilesWithPaths(temp, name, real, tools.getFileName(15, 4, 2)));
        assertArrayEquals(data, tools.getBytesFromFile(real, tools.getFileName(15, 4, 2)));
        tools.deleteDirectory(new File(temp), false, "");
        assertNull(tools.getBytesFromFile(temp, name));
        assertTrue(new File(temp).isDirectory());
    }
}
