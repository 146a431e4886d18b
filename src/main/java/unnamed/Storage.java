/*
 * Provides static wrappers over the MIDP RecordStore. Each operation opens the named store, does
 * one action and closes the store in a finally block. Errors are swallowed and reported as -1,
 * null or false. write and read share a single marked record, with a leading 0 byte ahead of the
 * payload.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Storage {
    public static int addRecord(String rsName, byte[] data) {
        RecordStore rs = null;
        int id = -1;
        try {
            // Opening with true creates the store if it is absent. The id stays -1 if any step
            // fails.
            rs = RecordStore.openRecordStore(rsName, true);
            id = rs.addRecord(data, 0, data.length);
        } catch (Exception e1) {}
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
        return id;
    }

    public static byte[] getRecord(String rsName, int id) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // A missing store is created empty here, and an unknown id gives null.
            rs = RecordStore.openRecordStore(rsName, true);
            data = rs.getRecord(id);
        } catch (Exception e1) {}
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
        return data;
    }

    public static boolean deleteRecord(String rsName, int id) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            // ok becomes true only when the delete did not throw.
            rs.deleteRecord(id);
            ok = true;
        } catch (Exception e1) {}
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
        return ok;
    }


    // The flagged record is the first one whose leading byte is 0; the payload follows that byte.
    public static boolean write(String rsName, byte[] data,
                                             byte flags) {

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            // Enumerates all records in unspecified order, so "first" means first in enumeration
            // order.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);

            int existingId = -1;
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] rec = rs.getRecord(id);
                if (rec.length > 0 && rec[0] == 0) {
                    existingId = id;
                    break;
                }
            }
            // Releases the enumeration before the store is modified.
            e.destroy();


            // Prepends the 0 marker, so 3 bytes of data are stored as 4: the marker followed by
            // the data.
            byte[] newData = new byte[data.length + 1];
            System.arraycopy(data, 0, newData, 1, data.length);
            newData[0] = 0;

            // Overwrites the found record instead of adding another, so repeated writes reuse one
            // record.
            if (existingId != -1) {

                rs.setRecord(existingId, newData, 0, newData.length);
            } else {

                rs.addRecord(newData, 0, newData.length);
            }

        } catch (Exception e1) {
            // The finally block still closes the store after this early return.
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
        }

        return true;
    }


    public static byte[] read(String rsName, byte flags) {

        RecordStore rs = null;
        byte[] foundRecord = null;

        try {
            // Opening with false makes a missing store throw, which gives null rather than
            // creating the store.
            rs = RecordStore.openRecordStore(rsName, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                byte[] rec = e.nextRecord();
                if (rec.length > 0 && rec[0] == 0) {
                    foundRecord = rec;
                    break;
                }
            }
            e.destroy();

            if (foundRecord != null) {
                // Strips the marker, so a record holding only the marker gives an empty array.
                byte[] stripped = new byte[foundRecord.length - 1];
                System.arraycopy(foundRecord, 1, stripped, 0, foundRecord.length - 1);
                foundRecord = stripped;
            }

        } catch (Exception e1) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
        }

        return foundRecord;
    }

    /**
     * Deletion fails if the store is missing or still open, and the failure is ignored.
     */
    public static void delete(String rsName) {
        try {
            RecordStore.deleteRecordStore(rsName);
        } catch (Exception e) {}
    }

 }
