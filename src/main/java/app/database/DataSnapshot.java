/*
 * Pairs a DatabaseReference with a WrappedValue node and answers read questions against that node:
 * existence, value, children, counts and the last key segment. Child snapshots are built by
 * pairing the child reference with the child node, or with a null node when the child is absent. A
 * null node is treated as "nothing here": exists, hasChild and hasChildren return false and the
 * counts return 0. Iteration walks the node's child keys in order and turns each one into a child
 * snapshot through child().
 */
package app.database;

import java.util.Iterator;

public class DataSnapshot {
    private WrappedValue node;
    private DatabaseReference ref;
    public DataSnapshot(DatabaseReference ref, WrappedValue node){
        this.ref = ref;
        this.node = node;
    }
    /**
     * Only the query's repo and path are carried into the new reference.
     */
    public DataSnapshot(Query ref, WrappedValue node){
        this.ref = new DatabaseReference(ref);
        this.node = node;
    }

    /**
     * The child reference is built even when the node lacks the key, so a missing child still has
     * a usable ref; its node stays null and exists() then reports false.
     */
    public DataSnapshot child(String p){
        DatabaseReference newref = ref.child(p);
        WrappedValue newnode = null;
        try {
            if (node != null) {
                if (node.hasChild(p)) {
                    newnode = node.getChild(p);
                }
            }
        }catch (Exception e){}
        return new DataSnapshot(newref, newnode);
    }
    /**
     * False both for a null node and for a node whose value is null, such as a Null-typed
     * WrappedValue.
     */
    public boolean exists(){
        Object value = null;
        if(node!=null){
            value = node.getValue();
        }
        if(value == null) return false; else return true;
    }
    /**
     * Walks indexes 0 to getChildCount()-1 and maps each one to a key through getChildKeys(); for
     * an array node the keys are "0", "1", and so on.
     */
    private class ChildIterator implements Iterator<DataSnapshot> {
        private int index = 0;
        @Override
        public boolean hasNext() {
            if (node != null){
                if (index < node.getChildCount()) return true;
            }
            return false;
        }

        @Override
        public DataSnapshot next() {
            try {
                // Any failure while fetching the key, or running past the end, yields null instead
                // of throwing.
                if(index < node.getChildCount()) {
                    String childkey = node.getChildKeys().getString(index);
                    index++;
                    return child(childkey);
                }
            }catch (Exception e){}
            return null;
        }
    }

    /**
     * The returned iterators forward to the ChildIterator made here; remove is refused because
     * snapshots are read-only views.
     */
    public Iterable<DataSnapshot> getChildren(){
        ChildIterator childiterator = new ChildIterator();
        return new Iterable<DataSnapshot>() {
            @Override
            public Iterator<DataSnapshot> iterator() {
                return new Iterator<DataSnapshot>() {
                    @Override public boolean hasNext() {
                        return childiterator.hasNext();
                    }
                    @Override public DataSnapshot next() {
                        return childiterator.next();
                    }
                    @Override public void remove() {
                        throw new UnsupportedOperationException("remove called on immutable collection");
                    }
                };
            }
        };
    }
    /**
     * A Map-typed node reports 0 here, because WrappedValue only counts Obj and Arr children.
     */
    public long getChildrenCount(){
        long result = 0;
        if(node!=null){
            result = node.getChildCount();
        }
        return result;
    }
    /**
     * Takes the last path segment after dropping one trailing slash, e.g. "/users/abc/" gives
     * "abc"; the root "/" trims to "", which splits to [""] and returns "".
     */
    public String getKey(){
        String path = ref.getPath();String[] parts = null;
        if(path.endsWith("/")){
            path = path.substring(0, path.length()-1);
        }
        parts = path.split("/");
        return parts[parts.length-1];
    }
    public DatabaseReference getRef(){
        return ref;
    }
    public Object getValue(){
        return node.getValue();
    }
    public boolean hasChild(String p){
        if(node!=null){
            return node.hasChild(p);
        }
        return false;
    }
    public boolean hasChildren(){
        boolean result = false;
        if(node!=null){
            result = node.getChildCount() > 0;
        }
        return result;
    }
}
