/*
 * Exercises DataBase through the same insert, getRows and delete calls the screens use, on the
 * physical-progress table, the sub-status catalogue and the public-works listing. insert takes an
 * update flag and a where clause. With the flag it returns the matched row's id, or inserts when
 * nothing matches; without it, it always inserts. Each Robolectric test gets a fresh application,
 * so every test starts from a newly created database.
 */
package com.elnorel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnorel.pojos.Item;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.SubStatus;
import com.elnorel.pojos.Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // Built with a null user, as some screens do.
    private final DataBase dataBase = new DataBase(null, context, null, 1);
    /**
     * Table helpers are also built with a null user; they supply the column names and the content
     * values used below.
     */
    private final TablePhysicalProgress tProgress = new TablePhysicalProgress(null);

    /**
     * Always a plain insert (no update, empty where) of an advance dated 2015-03-01; returns the
     * new row's id.
     */
    private long insertProgress(long idPublicWork, int progress) {
        return dataBase.insert(tProgress, null, tProgress.getContentValues(
                new PhysicalProgress(0L, 0L, idPublicWork, "2015-03-01", progress, "", 0), false), false, "");
    }

    /**
     * Joins the progress values in row order, separated by single spaces.
     */
    private String progresses(ArrayList<Object> rows) {
        StringBuilder sb = new StringBuilder();
        for (Object row : rows)
            sb.append(((PhysicalProgress) row).getProgress()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void insertWithUpdateReturnsMatchedIdOrInsertsWhenNoneMatches() {
        // A new advance (id 0) matches nothing: it is inserted and gets a new id.
        long id = dataBase.insert(tProgress, null, tProgress.getContentValues(
                new PhysicalProgress(0L, 0L, 4L, "2015-03-01", 10, "", 0), false), true, "_id=0");
        assertTrue(id > 0);
        // Updating it returns the same id and changes the row in place.
        long again = dataBase.insert(tProgress, null, tProgress.getContentValues(
                new PhysicalProgress(id, 77L, 4L, "2015-03-01", 40, "obs", 0), false), true, "_id=" + id);
        assertEquals(id, again);
        // A null where and an empty order read the whole table.
        ArrayList<Object> rows = dataBase.getRows(null, tProgress, null, 0, "");
        assertEquals(1, rows.size());
        assertEquals(40, ((PhysicalProgress) rows.get(0)).getProgress());
        assertEquals(77L, ((PhysicalProgress) rows.get(0)).getIdExternal());
        // Matching on another column (as DownloadPublicWork does with id_external) also updates.
        assertEquals(id, dataBase.insert(tProgress, null, tProgress.getContentValues(
                new PhysicalProgress(0L, 77L, 4L, "2015-03-01", 50, "", 1), false), true,
                tProgress.getColumnIdExternal() + "=77"));
        // Without update it is a plain insert.
        assertTrue(insertProgress(4L, 60) > id);
        // The first row now holds 50 after the id_external match, and the plain insert added 60
        // under a larger id, so ordering by _id gives "50 60".
        assertEquals("50 60", progresses(dataBase.getRows(null, tProgress, null, 0, "_id ASC")));
    }

    @Test
    public void getRowsHonoursWhereLimitAndOrderAndDeleteEmptiesTable() {
        insertProgress(1L, 10);
        insertProgress(1L, 30);
        insertProgress(2L, 20);
        String ofWork1 = tProgress.getColumnIdPublicWork() + "=1";
        assertEquals("10 30", progresses(dataBase.getRows(null, tProgress, ofWork1, 0, "")));
        // Limit 1 with descending progress keeps only the largest of work 1's rows, 30 over 10.
        assertEquals("30", progresses(dataBase.getRows(null, tProgress, ofWork1, 1, "progress DESC")));
        assertEquals("10 20 30", progresses(dataBase.getRows(null, tProgress, null, 0, "progress ASC")));

        assertEquals(1, dataBase.delete(tProgress, null, tProgress.getColumnIdPublicWork() + "=2"));
        // An empty where deletes every remaining row; delete returns the count, here the two rows
        // of work 1.
        assertEquals(2, dataBase.delete(tProgress, null, ""));
        assertTrue(dataBase.getRows(null, tProgress, null, 0, "").isEmpty());
    }

    @Test
    public void subStatusCatalogueIsSeededOnNewDatabase() {
        ArrayList<Object> rows = dataBase.getRows(null, new TableCatSubStatus(null), null, 0, "_id ASC");
        // A fresh database holds five sub-statuses with ids 1 to 5, carrying these external codes
        // in this order.
        long[] codes = {10, 20, 30, 50, 120};
        assertEquals(codes.length, rows.size());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(i + 1, ((SubStatus) rows.get(i)).getId());
            assertEquals(codes[i], ((SubStatus) rows.get(i)).getIdExternal());
        }
        assertEquals("Seleccionar", ((SubStatus) rows.get(0)).getSubStatus());
    }

    @Test
    public void shortPublicWorksBySupervisorOrDirectorMarkUnsynced() {
        TablePublicWorks tWorks = new TablePublicWorks(null);
        // Work 1 has supervisor 7 and director 9, work 2 only supervisor 7, work 3 only director
        // 9.
        long[][] works = {{1, 7, 9}, {2, 7, 0}, {3, 8, 9}}; // id, supervisor, director
        for (long[] w : works)
            dataBase.insert(tWorks, null, tWorks.getContentValues(new PublicWork(w[0], w[1], w[2], 0, "C-" + w[0],
                    "Activa", 1, "Obra", "", "2015", "", "", "", "Ana", "Luis", "", 0, 0, 0, 0, 0), true), false, "");
        // One queued sync is stored; the results below expect it to mark work 2, and only work 2,
        // as unsynced.
        new TableSynchronizations(null).insertSync(dataBase, null, new Sync(0, 5, 2, 0, 0, 0, "2015-03-01"));

        TableImaginaryPublicWorks tImaginary = new TableImaginaryPublicWorks(null);
        // Supervisor 7 with director 0 yields works 1 and 2, with work 2 flagged.
        assertEquals("1 2!", shorts(tImaginary.getShortPublicWorks(context, null, 7, 0)));
        // Director 9 with supervisor 0 yields works 1 and 3, neither flagged.
        assertEquals("1 3", shorts(tImaginary.getShortPublicWorks(context, null, 0, 9)));
    }

    /** "id" per work, "!" after an unsynced one. */
    private String shorts(ArrayList<Item> items) {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            ShortPublicWork w = (ShortPublicWork) item;
            sb.append(w.getId()).append(w.isSync() ? "" : "!").append(' ');
        }
        return sb.toString().trim();
    }
}
