package unnamed;

public final class UpdateMerger {
    private static final LogViewer log = LogViewer.getDefault();

    private static ItemChange merge(ItemChange oldUpd, ItemChange newUpd) {
        ItemChange result = new ItemChange();
        result.putAll(oldUpd);
        result.putAll(newUpd);
        return result;
    }

    /**
     * Resolves an existing update against a newer update for the same item.
     *
     * existing updated result
     * add add -> merge into one update
     * add change -> merged add with the fields of the change
     * change change -> merge into one update
     * both deletes or no-ops -> the new update as a delete
     */
    public final boolean resolveUpdate(ItemChange oldUpd, ItemChange newUpd, ItemChange[] result, boolean forceMerge) {
        // The return value says whether result[0] holds an update to insert. When it is false,
        // result[0] is not written.
        boolean doAdd = false;

        // Type 1 is an add and type 2 a change. An add followed by a change is merged only when
        // the add carries a payload.
        if (((oldUpd.getOperation() == 1) && (newUpd.getOperation() == 1)) // add + add -> merge into one update
                || ((oldUpd.getOperation() == 1) && (newUpd.getOperation() == 2) && (oldUpd.getItemData() != null))) {// add + change -> merged add with the updated fields
            result[0] = merge(oldUpd, newUpd);
            // The merged result stays an add.
            result[0].setOperation(oldUpd.getOperation());
            doAdd = true;
        } else if ((oldUpd.getOperation() == 1) && (newUpd.getOperation() == 2)) {
            // the add has no payload, so it is essentially just an update: use the new one
            ItemChange temp = new ItemChange();
            temp.putAll(newUpd);
            temp.setOperation(oldUpd.getOperation());
            result[0] = temp;
            doAdd = true;
        } else if (!forceMerge && (oldUpd.getOperation() == 1) && ((newUpd.getOperation() == 3) || (newUpd.getOperation() == 6))) { // leave both as they are and don't insert the new update.
            doAdd = false;
        } else if ((oldUpd.getOperation() == 2) && (newUpd.getOperation() == 2)) { // merge into one update     
            result[0] = merge(oldUpd, newUpd);
            doAdd = true;
        } else if (!forceMerge && (oldUpd.getOperation() == 2) && ((newUpd.getOperation() == 3) || (newUpd.getOperation() == 6))) {
            // don't add the new update
            doAdd = false;
        } else if (((oldUpd.getOperation() != 3) && (oldUpd.getOperation() != 6)) || ((newUpd.getOperation() != 3) && (newUpd.getOperation() != 6))) {
            if (forceMerge) { // just merge both updates.
                result[0] = merge(oldUpd, newUpd);
                doAdd = true;
            } else {
                log.error(new StringBuffer().append("Update type ").append(oldUpd.getOperation()).append(" unknown.").toString());
            }
        } else {
            // both updates are of type 3 or 6: keep the new one with type 3
            ItemChange temp = new ItemChange(newUpd.getParentId(), newUpd.getItemId(), newUpd.getChangeCount(), newUpd.getRemoteCount(), newUpd.getDataType());
            temp.setOperation(3);
            result[0] = temp;
            doAdd = true;
        }

        // Keeps the higher change count and the lower remote count, so change counts 5 and 3
        // give 5 and remote counts 2 and 4 give 2.
        if ((result[0] != null) && (oldUpd != null)) {
            if (oldUpd.getChangeCount() > result[0].getChangeCount()) {
                result[0].setChangeCount(oldUpd.getChangeCount());
            }
            if (oldUpd.getRemoteCount() < result[0].getRemoteCount()) {
                result[0].setRemoteCount(oldUpd.getRemoteCount());
            }
        }

        return doAdd;
    }
}
