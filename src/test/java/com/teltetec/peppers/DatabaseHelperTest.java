/*
 * Robolectric tests of DatabaseHelper's member table: inserting from fields or from a User,
 * listing, lookups by the returned row id, updates, deletes and the upgrade path. Each test opens
 * a helper on the test application. assertMember compares values as strings, so insertMember's two
 * ints come back as age and picture: 30 and 7 are read as "30" and "7".
 */
package com.teltetec.peppers;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper open() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).open();
    }

    private static User bob() {
        // The birth date is set 24 years before today, so getAge yields "24" whenever the test
        // runs.
        return new User("bob.png", new LocalDate().minusYears(24).toString(), "yo", "Bob", "B");
    }

    private static void assertMember(User m, String name, String age, String picture, String description) throws Exception {
        assertEquals(name, m.getFirstName());
        assertEquals(age, m.getAge());
        assertEquals(picture, m.getPictureURL());
        assertEquals(description, m.getDescription());
    }

    @Test
    public void insertListAndGetMembers() throws Exception {
        DatabaseHelper db = open();
        long ann = db.insertMember("Ann", 30, 7, "hi");
        long bob = db.insertMember(bob());
        List<User> all = db.getAllMembersList();
        assertEquals(2, all.size());
        // The list keeps insertion order, so Ann comes before Bob.
        assertMember(all.get(0), "Ann", "30", "7", "hi");
        assertMember(all.get(1), "Bob", "24", "bob.png", "yo");
        assertMember(db.getMember(ann), "Ann", "30", "7", "hi");
        assertMember(db.getMember(bob), "Bob", "24", "bob.png", "yo");
    }

    @Test
    public void updateAndDeleteMembers() throws Exception {
        DatabaseHelper db = open();
        long ann = db.insertMember("Ann", 30, 7, "hi");
        long bob = db.insertMember("Bo", 1, 1, "");
        assertTrue(db.updateMember(ann, "Anna", 31, 8, "hey"));
        assertTrue(db.updateMember(bob, bob()));
        // Id 99 matches no row, so the update reports false.
        assertFalse(db.updateMember(99, "X", 1, 1, ""));
        assertMember(db.getMember(ann), "Anna", "31", "8", "hey");
        assertMember(db.getMember(bob), "Bob", "24", "bob.png", "yo");

        assertTrue(db.deleteMember(ann));
        // Deleting the same id a second time reports false, and the row can no longer be fetched.
        assertFalse(db.deleteMember(ann));
        assertNull(db.getMember(ann));
        assertEquals(1, db.getAllMembersList().size());
        db.deleteAll();
        assertTrue(db.getAllMembersList().isEmpty());
        // deleteAll on an already empty table is called again, which must not fail.
        db.deleteAll();
    }

    @Test
    public void upgradeRecreatesEmptyTable() {
        DatabaseHelper db = open();
        db.insertMember("Ann", 30, 7, "hi");
        // A stored version of 1 makes SQLiteOpenHelper see an older database on the next open and
        // call onUpgrade.
        db.getWritableDatabase().setVersion(1);
        db.closeDB();
        db = open();
        assertTrue(db.getAllMembersList().isEmpty());
        // The recreated table starts empty, so the first new row gets row id 1.
        assertEquals(1, db.insertMember("Bo", 1, 1, ""));
    }
}
