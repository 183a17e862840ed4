/*
 * Immutable record of a group: id, tag, type, selected entry with its id, a single flag and a list
 * of nodes. equals and hashCode both cover all seven stored fields, plus a fixed selectable value
 * that has no field. The constructor keeps the nodes list it receives rather than copying it. If
 * the caller later changes that list, the results of equals and hashCode for this object change
 * too.
 */
package io.alrinix.model;

import java.util.ArrayList;

public final class ProxyGroup {
    public final long id;

    public final String tag;

    public final String type;

    public final String selected;
    public final boolean single;
    public final long selectedId;

    public final ArrayList<ProxyNode> nodes;

    public ProxyGroup(long id, String tag, String type, String selected, long selectedId, ArrayList<ProxyNode> nodes, boolean single) {
        this.id = id;
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.selectedId = selectedId;
        this.nodes = nodes;
        this.single = single;
    }

    /**
     * Expects tag, type, selected and nodes to be non-null on this object, since they are
     * dereferenced unchecked; the first field that differs ends the comparison with false.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProxyGroup)) {
            return false;
        } else {
            ProxyGroup that = (ProxyGroup) other;
            if (this.id != that.id) {
                return false;
            } else if (!this.tag.equals(that.tag)) {
                return false;
            } else if (!this.type.equals(that.type)) {
                return false;
            } else if (!this.selected.equals(that.selected)) {
                return false;
            } else if (this.selectedId != that.selectedId) {
                return false;
            } else if (!this.nodes.equals(that.nodes)) {
                return false;
            } else {
                return this.single == that.single;
            }
        }
    }

    public final int hashCode() {
        // The constant "selectable" flag (always true) is folded in before nodes
        int hash = (this.tag.hashCode() + Long.hashCode(this.id) * 31) * 31;
        hash = (this.type.hashCode() + hash) * 31;
        hash = (this.selected.hashCode() + hash) * 31;
        hash = (Boolean.hashCode(true) + (Long.hashCode(this.selectedId) + hash) * 31) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so two groups differing only in
        // single have hashes 6 apart.
        return Boolean.hashCode(this.single) + (this.nodes.hashCode() + hash) * 31;
    }

    public final String toString() {
        // selectable is printed as literal text; no field holds it.
        return "ProxyGroup(id=" + this.id + ", tag=" + this.tag + ", type=" + this.type + ", selected=" + this.selected + ", selectedId=" + this.selectedId + ", selectable=true, nodes=" + this.nodes + ", single=" + this.single + ")";
    }
}
