package unnamed;

/**
 * The sync item data of a folder. The name is a map entry, so it is stored and sent with the
 * folder's other attributes.
 */
public class FolderItem extends SyncItem {

    public FolderItem() {
    }

    public FolderItem(SyncItem data) {
        super(data);
    }

    public final String getName() {
        return getString(Keys.FOLDER_NAME);
    }

    public final void setName(String name) {
        put(Keys.FOLDER_NAME, name);
    }

    /**
     * True for a folder id given on this device (0 is the root, local ids stay below 10000);
     * false for the ids the sync map hands out, which count down from -2.
     */
    public static boolean isFolderId(int id) {
        return id >= 0 && id < 10000;
    }
}
