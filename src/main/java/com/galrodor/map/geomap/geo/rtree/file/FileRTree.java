/*
 * Stores rectangles with long values in an R-tree kept in one random-access file. The first 8
 * bytes hold the byte offset of the root node, and every node fills a fixed-size slot whose offset
 * is its id. An insert descends from the in-memory root by least area enlargement, splits full
 * nodes with a quadratic seed pick, and passes splits upward until a new root is written. Other
 * nodes are fetched through RAFileNodeCache, which lends them out on getNode, takes them back on
 * release and writes modified ones when they fall off its back. Write failures are stored in
 * write_error, and flush and close rethrow them.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationLong;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexLong;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class FileRTree implements SpatialIndexLong {
    
    static final int MAX_ENTRY_NUM  = 10;
    /**
     * A split stops choosing the best group for each entry once a group needs every remaining
     * entry to reach this count.
     */
    static final int MIN_ENTRY_NUM  = 4;
    /**
     * A leaf flag byte and an entry count byte, then 24 bytes per entry (four ints and one long),
     * so 1 + 1 + 24*10 = 242 bytes per node slot.
     */
    final static int NODE_BYTE_SIZE = 1 + 1 + 24*MAX_ENTRY_NUM ;
    
    int user_data_size = 4;
    
    DataBuffer data_buffer = new DataBuffer();
    
    File file = null;
    RandomAccessFile rafile = null;
    
    protected BoundingBox bb = new BoundingBox();
    /**
     * Scratch array for a split, holding the MAX_ENTRY_NUM entries of a full node plus the new
     * one; it is reused by every split of this tree.
     */
    protected FileRTreeNodeEntry[] split_entries = new FileRTreeNodeEntry[MAX_ENTRY_NUM + 1];
    
    /**
     * The root is kept here rather than borrowed from the cache, which is why flush writes it
     * directly.
     */
    FileRTreeNode root = null;
    /**
     * Replaced in the main constructor by a cache of the requested size.
     */
    RAFileNodeCache cache = new RAFileNodeCache(this);
    /**
     * The last failed write, thrown by flush and so by close.
     */
    IOException write_error = null;
    
    public FileRTree(String filename)
            throws IOException {
        this (filename, 1000);
    }
    
    public FileRTree(String filename, int max_cache_size)
            throws IOException {
        this ( new File(filename), max_cache_size);
    }
    
    public FileRTree(File file)
            throws IOException {
        this ( file, 1000);
    }
    
    /**
     * Opens or creates the file read-write. An empty file first gets the root pointer 8, so the
     * first node is appended right after it at offset 8 and becomes the root. Otherwise the long
     * at offset 0 names the root node, which is read through the cache.
     */
    public FileRTree(File file, int max_cache_size)
            throws IOException {
        this.file = file;
        
        // open file
        cache = new RAFileNodeCache(max_cache_size);
        // The size-only cache constructor leaves tree unset, and the cache calls back into tree
        // for every node read, write and creation.
        cache.tree = this;
        rafile = new RandomAccessFile(file, "rw");
        if (rafile.length() == 0) {
            
            // create new node
            rafile.writeLong(8);
            root = cache.createNode(true);
            
        } else {
            // read root
            root = cache.getNode(rafile.readLong());
        }
    }
    
    /**
     * Drops every cached node without writing it, truncates the file and starts again with an
     * empty leaf root at offset 8, as the constructor does for a new file. An IOException is kept
     * in write_error.
     */
    public void clear() {
        try {
            // create new node
            while (cache.back != null) cache.removeNode(cache.back);
            rafile.seek(0);
            rafile.setLength(0);
            rafile.writeLong(8);
            root = cache.createNode(true);
        } catch (IOException e) {
            write_error = e;
        }
    }
    
    
    /**
     * Writes the root first, because it is not held by the cache, and then lets the cache write
     * and drop every modified node. The stored write_error is thrown only after all writes were
     * tried; it is never reset, so later flushes throw it again.
     */
    public void flush()
            throws IOException {
        writeNode(root);
        cache.flush();
        if (write_error != null) throw write_error;
    }
    
    public void close()
            throws IOException {
        // Flushing first writes modified cached nodes before the file is closed, also when a
        // write failed.
        try {
            flush();
        } finally {
            rafile.close();
        }
    }
    
    /**
     * Closes and deletes the file without flushing, so cached changes are lost.
     */
    public void dispose()
            throws IOException {
        rafile.close();
        file.delete();
    }
    
    /*
     * item data management
     */

    public void addLong(int xmin, int ymin, int xmax, int ymax, long item) {
        FileRTreeNodeEntry entry = new FileRTreeNodeEntry();
        entry.min_x = xmin;
        entry.min_y = ymin;
        entry.max_x = xmax;
        entry.max_y = ymax;
        entry.data = item;
        addEntry(entry);
    }
    
    /**
     * Walks the whole tree with an unbounded enumeration. Since nextLong signals the end with
     * Long.MIN_VALUE, an item stored with that value ends the count early.
     */
    int countItems() {
        SpatialEnumerationLong items = getLongs();
        int count = 0;
        while (items.nextLong (null) != Long.MIN_VALUE) count++;
        return count;
    }
        
    public SpatialEnumerationLong getLongs() {
        return new FileRTreeNodeEnumeration( this );
    }
    
    /**
     * bounds holds query boxes as groups of four ints (min x, min y, max x, max y); an item is
     * returned when it touches any of them.
     */
    public SpatialEnumerationLong getLongs(int[] bounds) {
        return new FileRTreeNodeEnumeration( bounds, this );
    }
    
    /**
     * Also skips items whose width and height are both below the given minimums.
     */
    public SpatialEnumerationLong getLongs(int[] bounds, int min_width, int min_height) {
        return new FileRTreeNodeEnumeration( bounds, min_width, min_height, this );
    }
    
    
    /*
     * intern data managment
     */
    
    protected void addEntry(FileRTreeNodeEntry entry) {
        
        // The recursive insert returns a new sibling only when the root itself had to split.
        FileRTreeNode new_node = addEntry(root, entry);
        
        if (new_node != null) {
            
            // A root split adds one level: a new inner node is appended, and its offset replaces
            // the root pointer at file offset 0. Both halves then become its two entries, with
            // bounds taken from their current entries.
            FileRTreeNode new_root = cache.createNode(false);
            try {
                rafile.seek(0);
                rafile.writeLong(new_root.id);
            } catch (IOException e) {
                write_error = e;
            }
            new_root.addSubnode( root );
            new_root.addSubnode( new_node );
            
            // Both halves go to the cache marked modified, so they are written when evicted or
            // flushed.
            root.modified = true;
            cache.releaseNode(root);
            new_node.modified = true;
            cache.releaseNode(new_node);
            root = new_root;
        }
    }
    
    /**
     * Returns the new sibling of node when node had to split, else null. An inner node passes the
     * entry to one child and then takes in that child's split, if any; a leaf adds the entry or
     * splits. Node itself is not marked modified here: its caller marks it on release, and flush
     * writes the root.
     */
    protected FileRTreeNode addEntry(FileRTreeNode node, FileRTreeNodeEntry new_entry) {

        if ( !node.is_final ) {
            
            // find most suitable entry (= smallest bounding box enlargement)
            long min_enlarge = Long.MAX_VALUE;
            FileRTreeNodeEntry min_entry = null;
            for (int i=0; i<node.entry_num; i++) {
                FileRTreeNodeEntry cur_entry = node.entries[i];
                // Example: a child box 0..10 by 0..10 has area 100. Adding an item at 5..15 by
                // 0..10 gives a union of 0..15 by 0..10 with area 150, so the enlargement is 50.
                // On a tie the earlier entry is kept.
                long org_area = (long) (cur_entry.max_x - cur_entry.min_x) * (cur_entry.max_y - cur_entry.min_y);
                long enlarge = computeArea(cur_entry, new_entry) - org_area;
                if (enlarge < min_enlarge) {
                    min_enlarge = enlarge;
                    min_entry = cur_entry;
                }
            }
            
            // min_entry.data is the child's file offset; the child is borrowed from the cache and
            // is released marked modified after the insert.
            FileRTreeNode min_subnode = cache.getNode(min_entry.data);
            FileRTreeNode new_node = addEntry(min_subnode, new_entry);
            
            // Refreshes this entry's rectangle from the child's current entries, since the insert
            // or a split of the child may have changed them.
            min_subnode.getBoundingBox (min_entry);
            cache.releaseModifiedNode(min_subnode);
            
            if (new_node != null) {
                // if new subnode needs to be added
                FileRTreeNode result = null;
                // A full node splits, with the new child's entry as the eleventh entry, and passes
                // the resulting sibling up. Otherwise the child's entry is added here.
                if ( node.isFull() ) result = splitSubnode(node, new_node);
                else                 node.addSubnode ( new_node );
                // createNode wrote the sibling while it was empty, so it is released marked
                // modified to get its real contents written later.
                cache.releaseModifiedNode(new_node);
                return result;
            }
            return null;
            
        } else {
            
            // if space left add entry to list
            if ( node.isFull() ) return splitEntry(node, new_entry);
            else                 node.addEntry ( new_entry );
            
        }
        return null;
    }
    
    /**
     * Turns the new child into an entry (its bounding box plus its offset) so it can be split like
     * a leaf item.
     */
    protected FileRTreeNode splitSubnode (FileRTreeNode old_node, FileRTreeNode new_subnode) {
        FileRTreeNodeEntry entry = new FileRTreeNodeEntry();
        new_subnode.getBoundingBox( entry );
        entry.data = new_subnode.id;
        return splitEntry ( old_node, entry );
    }
    
    /**
     * Gathers the full node's entries and the new one in split_entries, empties old_node, and
     * spreads all eleven over old_node and a newly appended node of the same kind. old_node keeps
     * its id, so its parent's entry still points to it.
     */
    protected FileRTreeNode splitEntry (FileRTreeNode old_node, FileRTreeNodeEntry new_entry)  {
        
        // copy entry data, add new entry and clear the node
        FileRTreeNode new_node = cache.createNode(old_node.is_final);
        System.arraycopy(old_node.entries, 0, split_entries, 0, old_node.entry_num );
        split_entries[old_node.entry_num] = new_entry;
        int split_entry_num = old_node.entry_num + 1;
        old_node.clear();
        
        // redistribute entries from full node
        this.split(split_entries, split_entry_num, old_node, new_node);

        // return new node to the caller for insertion
        return new_node;
    }
    
    
    /**
     * Quadratic split: the seeds are the pair whose union wastes the most area. After that, the
     * unassigned entry that most prefers one group is placed next, and the loop ends early when a
     * group needs all remaining entries to reach MIN_ENTRY_NUM. Each assigned entry is set to null
     * in the array.
     */
    protected void split(FileRTreeNodeEntry[] entries, int entry_num, FileRTreeNode target1, FileRTreeNode target2) {
        
        if (entry_num < 2) return;
        
        // find the most distant nodes
        int seed1 = 0;
        int seed2 = 0;
        // Example: 0..2 by 0..2 and 10..12 by 10..12 give a union area of 144; minus 4 and 4 that
        // is a waste of 136. Overlapping boxes can give negative waste, hence the Long.MIN_VALUE
        // start.
        long max_waste = Long.MIN_VALUE;
        for (int i=0; i<entry_num-1; i++) {
            for (int j=i+1;j<entry_num; j++) {
                long waste = computeExclusiveArea( entries[i], entries[j] );
                if (waste > max_waste) {
                    seed1 = i;
                    seed2 = j;
                    max_waste = waste;
                }
            }
        }
        
        target1.addEntry(split_entries[seed1]);
        target2.addEntry(split_entries[seed2]);
        Rectangle target1_rect = new Rectangle(split_entries[seed1]);
        Rectangle target2_rect = new Rectangle(split_entries[seed2]);

        split_entries[seed1] = null;
        split_entries[seed2] = null;
        
        // distribute entries into left and right node
        int remaining = entry_num - 2;
        // Eleven entries minus two seeds leave nine. Groups of 1 and 7 with 3 left stop the loop,
        // since 1 + 3 equals MIN_ENTRY_NUM.
        while ( (remaining > 0) && ((target1.entry_num + remaining) > MIN_ENTRY_NUM) && ((target2.entry_num + remaining) > MIN_ENTRY_NUM) ) {
            
            // find next entry to add
            long max_dist = -1;
            int pick_index = 0;
            FileRTreeNode pick_target = null;
            for (int i=0; i<entry_num; i++) {
                if (split_entries[i] == null) continue;
                long area1 = computeArea( split_entries[i], target1_rect );
                long area2 = computeArea( split_entries[i], target2_rect );
                // dist is how much more area one group's rectangle would cover than the other's
                // with this entry added. The entry with the largest difference goes to the group
                // with the smaller covering area, and ties go to target2.
                long dist = area1 > area2 ? area1 - area2 : area2 - area1;
                if (dist > max_dist) {
                    pick_index = i;
                    pick_target = area1 < area2 ? target1 : target2;
                    max_dist = dist;
                }
            }
            pick_target.addEntry ( split_entries[pick_index] );
            // The group rectangle grows with each assignment, so later choices see its current
            // extent.
            if (pick_target == target1) target1_rect.enlargeRect( split_entries[pick_index] );
            else                        target2_rect.enlargeRect( split_entries[pick_index] );
            split_entries[pick_index] = null;
            remaining--;
        }
        
        // assign the remaining values to one of the datasets
        if (remaining > 0) {
            // The loop ends early only when a group plus the remaining entries equals
            // MIN_ENTRY_NUM, and that group then takes every entry still left in the array.
            if ((target1.entry_num + remaining) == MIN_ENTRY_NUM) {
                for (int i=0; i<entry_num; i++)
                    if (entries[i] != null) target1.addEntry(entries[i]);
            }
            if ((target2.entry_num + remaining) == MIN_ENTRY_NUM) {
                for (int i=0; i<entry_num; i++)
                    if (entries[i] != null) target2.addEntry(entries[i]);
            }
        }
    }

    /**
     * Union area minus both areas: it is large when the boxes are far apart, and because overlap
     * is subtracted twice, identical 0..2 boxes give 4 - 4 - 4 = -4.
     */
    protected long computeExclusiveArea(Rectangle n1, Rectangle n2) {
        long comb_area = computeArea(n1, n2);
        long area_n1   = (long) (n1.max_x - n1.min_x) * (n1.max_y - n1.min_y);
        long area_n2   = (long) (n2.max_x - n2.min_x) * (n2.max_y - n2.min_y);
        return comb_area - area_n1 - area_n2;
    }
    
    /**
     * Area of the smallest box that holds both rectangles; the product is taken in long.
     */
    protected long computeArea(Rectangle e1, Rectangle e2) {
        int minx = e1.min_x < e2.min_x ? e1.min_x : e2.min_x;
        int miny = e1.min_y < e2.min_y ? e1.min_y : e2.min_y;
        int maxx = e1.max_x > e2.max_x ? e1.max_x : e2.max_x;
        int maxy = e1.max_y > e2.max_y ? e1.max_y : e2.max_y;
        return (long) (maxx - minx) * (maxy - miny);
    }
    
    
    /*
     * File management
     */
    
    public FileRTreeNode createNode(boolean is_final) {
        // The new node's id is the current file length, and writing it at once adds one slot to
        // the file, so the next new node lands after it. Null is returned only if reading the
        // length fails; write failures go to write_error.
        FileRTreeNode node;
        try {
            node = new FileRTreeNode ();
            node.is_final = is_final;
            node.id = rafile.length();
            writeNode(node);
        } catch (IOException e) {
            e.printStackTrace();
            node = null;
        }
        return node;
    }
    
    /**
     * Writes the leaf flag, the entry count as one byte and each entry's four ints and data long.
     * It then moves the buffer to NODE_BYTE_SIZE bytes and writes them at the node's offset,
     * overwriting its slot in place.
     */
    public void writeNode(FileRTreeNode node) {
        try {
            rafile.seek(node.id);
            data_buffer.clear();
            data_buffer.writeBoolean( node.is_final );
            data_buffer.writeByte((byte) node.entry_num);

            for (int i=0; i<node.entry_num; i++) {
                data_buffer.writeInt(node.entries[i].min_x);
                data_buffer.writeInt(node.entries[i].min_y);
                data_buffer.writeInt(node.entries[i].max_x);
                data_buffer.writeInt(node.entries[i].max_y);
                data_buffer.writeLong(node.entries[i].data);
            }
            
            data_buffer.writeSkip( NODE_BYTE_SIZE - data_buffer.getSize() );
            FileTools.writeToFile(data_buffer, rafile);
            
        } catch (IOException e) {
            write_error = e;
        }
        
    }
    
    /**
     * Reads a whole slot and fills every one of the MAX_ENTRY_NUM entry slots, including those
     * beyond entry_num. A read failure prints the trace and returns null.
     */
    public FileRTreeNode readNode(long id) {
        
        try {
            FileRTreeNode node = new FileRTreeNode();
            node.id = id;
            
            rafile.seek(id);
            FileTools.readFromFile(data_buffer, rafile, NODE_BYTE_SIZE);
            node.is_final   = data_buffer.readBoolean();
            node.entry_num  = data_buffer.readByte();
            
            for (int i=0;i<MAX_ENTRY_NUM; i++) {
                node.entries[i] = new FileRTreeNodeEntry();
                node.entries[i].min_x = data_buffer.readInt();
                node.entries[i].min_y = data_buffer.readInt();
                node.entries[i].max_x = data_buffer.readInt();
                node.entries[i].max_y = data_buffer.readInt();
                node.entries[i].data  = data_buffer.readLong();
            }
            return node;
            
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void dumpStatistic() {
        cache.dumpStatistics();
    }
    
    /**
     * getNode takes a cached node out of the cache (a hit) or reads it from the file (a miss), and
     * the caller hands it back with releaseNode or releaseModifiedNode. Cached nodes queue from
     * back (oldest release) to front (newest): next links point toward front, prev toward back,
     * and the hashtable maps offsets to nodes.
     */
    class RAFileNodeCache {
        
        FileRTree tree = null;
        int size       = 0;
        
        FileRTreeNode front = null;
        FileRTreeNode back  = null;
        Hashtable     nodes = new Hashtable ();
        
        /**
         * When a release pushes the count above this, the back node is written if modified and
         * dropped.
         */
        int max_size   = 1000;
        
        int hit_count  = 0;
        int miss_count = 0;
        
        public RAFileNodeCache(int max_size) { this.max_size = max_size; }
        public RAFileNodeCache(FileRTree rtree) { this.tree = rtree; }
        
        /**
         * Prints integer percentages of hits and misses and resets both counters.
         */
        public void dumpStatistics() {
            if ((hit_count + miss_count) != 0) {
                System.out.println("hit  : " + hit_count + " (" + (hit_count * 100)  / (hit_count + miss_count) + "%)");
                System.out.println("miss : " + miss_count + " (" + (miss_count * 100) / (hit_count + miss_count) + "%)");
            } else {
                System.out.println("hit  : 0");
                System.out.println("miss : 0");
            }
            hit_count  = 0;
            miss_count = 0;
        }
        
        public FileRTreeNode createNode(boolean is_final) {
            return tree.createNode(is_final);
        }
        
        public FileRTreeNode getNode(long id) {
            FileRTreeNode node = (FileRTreeNode) nodes.get(new Long(id));
            if (node == null) {
                node = tree.readNode( id );
                miss_count++;
            } else {
                removeNode(node);
                hit_count++;
            }
            return node;
        }
        
        public void releaseNode(FileRTreeNode node) {
            insertNewNode( node );
        }
        
        public void releaseModifiedNode(FileRTreeNode node) {
            node.modified = true;
            insertNewNode( node );
        }
        
        public void flush() {
            while (back != null) discardLastNode();
        }
        
        /**
         * Only a node marked modified is written before it is dropped.
         */
        protected void discardLastNode() {
            if (back != null) {
                if (back.modified) tree.writeNode(back);
                removeNode(back);
            }
        }
        
        /**
         * Each release should follow one getNode or creation, since a node already in the queue
         * would be linked a second time.
         */
        protected void insertNewNode(FileRTreeNode node) {
            nodes.put(new Long(node.id), node);
            addToQueue(node);
            if (++size > max_size) discardLastNode();
        }
        
        /**
         * Used both to lend a node out and to evict it.
         */
        protected void removeNode(FileRTreeNode node) {
            --size;
            nodes.remove(new Long(node.id));
            removeFromQueue(node);
        }
        
        /**
         * Walks from front to back through prev links and prints a line for each broken link, for
         * a front with a next link, or for a node without prev that is not back.
         */
        protected void checkConsistency() {
            FileRTreeNode node = front;
            if ((node != null) && (node.next != null)) System.out.println("inconsitent!");

            while (node != null) {
                if ((node.next != null) && (node.next.prev != node)) System.out.println("inconsitent!");
                if ((node.prev != null) && (node.prev.next != node)) System.out.println("inconsitent!");
                if ((node.prev == null) && (node != back))           System.out.println("inconsitent!");
                
                node = node.prev;
            }
        }
        
        /**
         * The node becomes the new front. Its own next link is not reset here, so callers pass
         * nodes whose links are null, as removeFromQueue leaves them.
         */
        protected void addToQueue(FileRTreeNode node) {
            if (front == null) {
                front = node;
                back  = node;
            } else {
                front.next = node;
                node.prev  = front;
                front      = node;
            }
        }
        
        /**
         * Links the node's neighbours to each other, moves front or back when the node is at
         * either end, and clears the node's own links.
         */
        protected void removeFromQueue(FileRTreeNode node) {
            
            if (node == front) {
                front = node.prev;
            } else {
                node.next.prev = node.prev;
            }
            
            if ( node == back ) {
                back = node.next;
            } else {
                node.prev.next = node.next;
            }
            node.next = null;
            node.prev = null;
        }
    }
}
