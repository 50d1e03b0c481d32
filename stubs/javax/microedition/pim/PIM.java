// Stands in for javax.microedition.pim.PIM of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship,
// together with the phone's contact list: one phone book held in memory for the life of the JVM.
// Fields FORMATTED_NAME and NAME (5 entries) hold one value, TEL and EMAIL up to 10; attributes
// are kept exactly as stored; an item is listed only after its commit(). Only the members the program calls.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM() {
        private final PhoneBook book = new PhoneBook();

        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only the contact list is supported");
            }
            return book;
        }
    };

    public static PIM getInstance() {
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    private static final class PhoneBook implements ContactList {
        private final List<Entry> committed = new ArrayList<Entry>();

        public boolean isSupportedField(int field) {
            return field == Contact.EMAIL || field == Contact.FORMATTED_NAME
                    || field == Contact.NAME || field == Contact.TEL;
        }

        public int stringArraySize(int stringArrayField) {
            if (stringArrayField != Contact.NAME) {
                throw new IllegalArgumentException("not a string array field: " + stringArrayField);
            }
            return 5;
        }

        public synchronized Enumeration items() {
            return Collections.enumeration(new ArrayList<Entry>(committed));
        }

        public Contact createContact() {
            return new Entry(this);
        }

        // The phone book stays in memory; a later open hands out the same list.
        public void close() {
        }

        synchronized void commit(Entry entry) {
            if (!committed.contains(entry)) {
                committed.add(entry);
            }
        }
    }

    private static final class Entry implements Contact {
        private final PhoneBook book;
        // field -> values, and field -> their attribute bits, index for index
        private final Map<Integer, List<Object>> values = new HashMap<Integer, List<Object>>();
        private final Map<Integer, List<Integer>> attributes = new HashMap<Integer, List<Integer>>();

        Entry(PhoneBook book) {
            this.book = book;
        }

        public void addString(int field, int attrs, String value) {
            add(field, attrs, value);
        }

        public void addStringArray(int field, int attrs, String[] value) {
            add(field, attrs, value);
        }

        private void add(int field, int attrs, Object value) {
            int max = (field == Contact.TEL || field == Contact.EMAIL) ? 10 : 1;
            if (countValues(field) >= max) {
                throw new FieldFullException("field " + field + " is full");
            }
            list(values, field).add(value);
            list(attributes, field).add(Integer.valueOf(attrs));
        }

        private static <T> List<T> list(Map<Integer, List<T>> map, int field) {
            List<T> l = map.get(Integer.valueOf(field));
            if (l == null) {
                l = new ArrayList<T>();
                map.put(Integer.valueOf(field), l);
            }
            return l;
        }

        public int countValues(int field) {
            return list(values, field).size();
        }

        public String getString(int field, int index) {
            return (String) list(values, field).get(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) list(values, field).get(index);
        }

        public int getAttributes(int field, int index) {
            return list(attributes, field).get(index).intValue();
        }

        public void commit() {
            book.commit(this);
        }
    }
}
