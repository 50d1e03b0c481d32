package unnamed;

public final class UpdateMerger {
    private static final Logger log = Logger.computeTitleHeight();

    private static ItemChange merge(ItemChange oldUpd, ItemChange newUpd) {
        ItemChange result = new ItemChange();
        result.mergeFrom(oldUpd);
        result.mergeFrom(newUpd);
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
        if (((oldUpd.getType() == 1) && (newUpd.getType() == 1)) // add + add -> merge into one update
                || ((oldUpd.getType() == 1) && (newUpd.getType() == 2) && (oldUpd.getPayload() != null))) {// add + change -> merged add with the updated fields
            result[0] = merge(oldUpd, newUpd);
            // The merged result stays an add.
            result[0].setType(oldUpd.getType());
            doAdd = true;
        } else if ((oldUpd.getType() == 1) && (newUpd.getType() == 2)) {
            // the add has no payload, so it is essentially just an update: use the new one
            ItemChange temp = new ItemChange(newUpd.getItemId(), newUpd.getSourceId(), newUpd.getVersion(), newUpd.getExtra(), newUpd.getData());
            temp.setType(oldUpd.getType());
            result[0] = temp;
            doAdd = true;
        } else if (!forceMerge && (oldUpd.getType() == 1) && ((newUpd.getType() == 3) || (newUpd.getType() == 6))) { // leave both as they are and don't insert the new update.
            doAdd = false;
        } else if ((oldUpd.getType() == 2) && (newUpd.getType() == 2)) { // merge into one update     
            result[0] = merge(oldUpd, newUpd);
            doAdd = true;
        } else if (!forceMerge && (oldUpd.getType() == 2) && ((newUpd.getType() == 3) || (newUpd.getType() == 6))) {
            // don't add the new update
            doAdd = false;
        } else if (((oldUpd.getType() != 3) && (oldUpd.getType() != 6)) || ((newUpd.getType() != 3) && (newUpd.getType() != 6))) {
            if (forceMerge) { // just merge both updates.
                result[0] = merge(oldUpd, newUpd);
                doAdd = true;
            } else {
                log.error(new StringBuffer().append("Update type ").append(oldUpd.getType()).append(" unknown.").toString());
            }
        } else {
            // both updates are of type 3 or 6: keep the new one with type 3
            ItemChange temp = new ItemChange(newUpd.getItemId(), newUpd.getSourceId(), newUpd.getVersion(), newUpd.getExtra(), newUpd.getData());
            temp.setType(3);
            result[0] = temp;
            doAdd = true;
        }

        // Keeps the higher version and the lower revision, so versions 5 and 3 give 5 and
        // revisions 2 and 4 give 2.
        if ((result[0] != null) && (oldUpd != null)) {
            if (oldUpd.getVersion() > result[0].getVersion()) {
                result[0].setVersion(oldUpd.getVersion());
            }
            if (oldUpd.getRevision() < result[0].getRevision()) {
                result[0].setRevision(oldUpd.getRevision());
            }
        }

        return doAdd;
    }
}
