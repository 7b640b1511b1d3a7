package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Contains various static utility methods around swing.
 */
public class GUIUtilities {

    /**
     * Under this key a component stores either one JLabel or a JLabel[], never anything else.
     */
    private static final String CP_LABEL = "cp.label";

    /**
     * Construct.
     */
    private GUIUtilities() {
    }

    /** the transformation used in {@link #getStringDimensions(Font, String)} */
    private static final AffineTransform identityTransform = new AffineTransform();

    /** the FontRenderContext used in {@link #getStringDimensions(Font, String)} */
    private static final FontRenderContext fontRenderContext = new FontRenderContext(identityTransform, true, true);

    /** the PropertyChangeListener used in {@link #synchronizeEnabling(JComponent, JLabel[])} */
    private static final PropertyChangeListener enabledListener = new PropertyChangeListener() {
        // This listener is registered again on every synchronizeEnabling call. Repeated
        // notifications only set the same enabled value again.
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("enabled".equals(evt.getPropertyName())) {
                JComponent comp = (JComponent)evt.getSource();
                Object listaufhaengen = comp.getClientProperty(CP_LABEL);
                if (listaufhaengen instanceof JLabel) {
                    ((JLabel)listaufhaengen).setEnabled(comp.isEnabled());
                } else {
                    // Anything that is not a single JLabel is assumed to be a JLabel[]; storing
                    // another type under CP_LABEL breaks this cast.
                    JLabel[] array = (JLabel[])listaufhaengen;
                    for (int i = 0; i < array.length; i++) {
                        array[i].setEnabled(comp.isEnabled());
                    }
                }
            }
        }
    };

    /**
     * Synchronisiert die Enabled-Propertys der uebergebenen JLabels mit dem als ersten uebergebenen
     * JComponent. Wenn diese Methode mehrfach nacheinander aufgerufen wird, werden dennoch die Status aller Labels der
     * kompletten kette aktualisiert. Eventuelle alt vorhandene Verknuepfungen werden weiterhin behalten!
     *
     * @param comp the component whose enabled state is followed
     * @param label the labels to synchronize
     */
    public static final void synchronizeEnabling(JComponent comp, JLabel[] label) {
        // Labels accumulate and are never replaced. None stored: the given array itself is stored.
        // One label: it is put first. An array: the new labels are appended. Example: existing A
        // plus {B, C} gives {A, B, C}.
        Object listaufhaengen = comp.getClientProperty(CP_LABEL);
        if (listaufhaengen == null) {
            comp.putClientProperty(CP_LABEL, label);
        } else if (listaufhaengen instanceof JLabel) {
            JLabel[] dummy = new JLabel[label.length + 1];
            System.arraycopy(label, 0, dummy, 1, label.length);
            dummy[0] = (JLabel)listaufhaengen;
            comp.putClientProperty(CP_LABEL, dummy);
        } else {
            JLabel[] dummy = (JLabel[])listaufhaengen;
            JLabel[] neu = new JLabel[dummy.length + label.length];
            System.arraycopy(dummy, 0, neu, 0, dummy.length);
            System.arraycopy(label, 0, neu, dummy.length, label.length);
            comp.putClientProperty(CP_LABEL, neu);
        }
        // Labels take the current state at once; the listener handles only later changes.
        for (int i = 0; i < label.length; i++) {
            label[i].setEnabled(comp.isEnabled());
        }
        comp.addPropertyChangeListener(enabledListener);
    }

    /**
     * Synchronisiert die Enabled-Property des uebergebenen JLabels mit dem als ersten uebergebenen
     * JComponent. Wenn diese Methode mehrfach nacheinander aufgerufen wird, werden dennoch die Status aller Labels der
     * kompletten kette aktualisiert. Eventuelle alt vorhandene Verknuepfungen werden weiterhin behalten!
     *
     * @param comp the component whose enabled state is followed
     * @param label the label to synchronize
     */
    public static final void synchronizeEnabling(JComponent comp, JLabel label) {
        Object listaufhaengen = comp.getClientProperty(CP_LABEL);
        if (listaufhaengen == null) {
            comp.putClientProperty(CP_LABEL, label);
        } else if (listaufhaengen instanceof JLabel) {
            // Example: existing A plus B gives {A, B}.
            comp.putClientProperty(CP_LABEL, new JLabel[]{(JLabel)listaufhaengen, label});
        } else {
            JLabel[] dummy = (JLabel[])listaufhaengen;
            JLabel[] neu = new JLabel[dummy.length + 1];
            System.arraycopy(dummy, 0, neu, 0, dummy.length);
            neu[dummy.length] = label;
            comp.putClientProperty(CP_LABEL, neu);
        }
        label.setEnabled(comp.isEnabled());
        comp.addPropertyChangeListener(enabledListener);
    }

    /**
     * Expands the tree to the given depth.
     *
     * @param tree The JTree to be expanded.
     * @param level The level the JTree should be expanded to.
     */
    public static final void expandToLevel(JTree tree, int level) {
        // Level 1 expands nothing, level 2 expands the visible rows once, and level 3 does so
        // twice. Rows are walked bottom-up because expanding a row inserts rows below it, which
        // would shift the indices still to be visited.
        if (--level > 0) {
            for (int r = tree.getRowCount() - 1; r >= 0; r--) {
                tree.expandRow(r);
            }
            expandToLevel(tree, level);
        }
    }

    /**
     * Expands all nodes in a JTree that have only one child.
     *
     * @param tree The JTree to be expanded.
     */
    public static void expandTrivialNodes(JTree tree) {
        // Requires a model whose nodes are DefaultMutableTreeNode.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
        if (root == null) { // empty tree
            return;
        }
        // Each child of the root is expanded at the end of its chain of only-children, so the
        // first branching node shows its children.
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(i);
            TreePath path = new TreePath(new Object[]{root, child});
            tree.expandPath(extendPathWithSingleChildren(path, child));
        }
    }

    /*
     * Walks down the tree as long as nodes have only one child. When the end of the path or a node with more than one child is reached,
     * the path is returned.
     *
     * @param path The path that has been traversed so far.
     * @param node the current node.
     * @return the resulting TreePath.
     */
    private static TreePath extendPathWithSingleChildren(TreePath path, DefaultMutableTreeNode node) {
        // Stops at a leaf (0 children) or at a branch (2 or more).
        if (node.getChildCount() != 1) {
            return path;
        } else {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(0);
            return extendPathWithSingleChildren(path.pathByAddingChild(child), child);
        }
    }

    /**
     * Expands all rows of the tree.
     *
     * @param tree the tree to expand
     */
    public static final void expandAll(JTree tree) {
        // getRowCount is re-read on each pass, so newly shown rows are visited too and the whole
        // tree ends up expanded.
        for (int r = 0; r < tree.getRowCount(); r++) {
            tree.expandRow(r);
        }
    }

    /**
     * Returns the frame of the component or the frame owning its dialog.
     *
     * @param c the component
     * @return the frame or null if none was found
     */
    public static final Frame getFrame(Component c) {
        if (c instanceof Frame) {
            return (Frame)c;
        }

        Window win = SwingUtilities.getWindowAncestor(c);
        if (win instanceof Dialog) {
            Window owner = ((Dialog)win).getOwner();
            if (owner instanceof Frame) {
                return (Frame)owner;
            }
            if (owner != c) {
                return getFrame(owner);
            }
        } else if (win instanceof Frame) {
            return (Frame)win;
        }
        return null;
    }

    /**
     * Returns a Vector holding one String[]-like Object[] per selected path, built from each
     * node's toString, or null if nothing is selected. Storing names lets a rebuilt tree with new
     * node objects be matched again.
     */
    public static final Object getTreeSelectionState(JTree tree) {
        TreePath tp[] = tree.getSelectionPaths();
        if (tp != null && tp.length != 0) {
            Vector state = new Vector();
            for (int i = 0; i < tp.length; i++) {
                Object node[] = tp[i].getPath();
                for (int j = 0; j < node.length; j++) {
                    node[j] = String.valueOf(node[j]);
                }
                state.add(node);
            }
            return state;
        }
        return null;
    }

    /**
     * Paths are matched by name. Paths that no longer exist are dropped, and the rest are added to
     * the current selection rather than replacing it.
     */
    public static final void setTreeSelectionState(JTree tree, Object oldstate) {
        DefaultTreeSelectionModel dtsm = (DefaultTreeSelectionModel)tree.getSelectionModel();
        if (oldstate != null && oldstate instanceof Vector) {
            Vector selvec = (Vector)oldstate;
            ArrayList newpaths = new ArrayList();
            for (int i = 0; i < selvec.size(); i++) {
                TreePath newpath = toTreePath(tree, (Object[])selvec.get(i));
                if (newpath != null) {
                    newpaths.add(newpath);
                }
            }
            dtsm.addSelectionPaths((TreePath[])newpaths.toArray(new TreePath[newpaths.size()]));
        }
    }

    /**
     * objs[0] stands for the root and is not compared; the model's current root is always used.
     */
    private static final TreePath toTreePath(JTree tree, Object[] objs) {
        TreeNode node = (TreeNode)tree.getModel().getRoot();
        TreePath treePath = new TreePath(node);
        for (int k = 1; k < objs.length; k++) {
            node = getChild(node, (String)objs[k]);
            if (node == null) {
                return null;
            }
            treePath = treePath.pathByAddingChild(node);
        }
        return treePath;
    }

    /**
     * Compares against toString of each child; with duplicate names the first child wins.
     */
    public static final TreeNode getChild(TreeNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode node = parent.getChildAt(i);
            if (name.equals(String.valueOf(node))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Layout: element 0 is the selection state (may be null); the rest are the expanded paths in
     * row order.
     */
    public static final Object getTreeState(JTree tree) {
        Vector topState = new Vector();
        Object selection = getTreeSelectionState(tree);

        topState.add(selection);
        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.isExpanded(i)) {
                Object objs[] = tree.getPathForRow(i).getPath();
                for (int j = 0; j < objs.length; j++) {
                    objs[j] = String.valueOf(objs[j]);
                }
                topState.add(objs);
            }
        }
        return topState;
    }

    public static final void setTreeState(JTree tree, Object oldobjstate) {
        Vector topState = (Vector)oldobjstate;
        if (topState.size() > 0) {
            // Element 0 is removed from the given Vector, so one state object restores correctly
            // only once.
            Object selection = topState.remove(0);
            for (int i = 0; i < topState.size(); i++) {
                Object objs[] = (Object[])topState.get(i);
                TreeNode node = (TreeNode)tree.getModel().getRoot();
                TreePath treePath = new TreePath(node);
                // Each prefix is expanded in turn. The first unmatched name stops this path, and
                // its ancestors stay expanded.
                for (int k = 1; k < objs.length; k++) {
                    node = getChild(node, (String)objs[k]);
                    if (node == null) {
                        break;
                    }
                    treePath = treePath.pathByAddingChild(node);
                    if (!tree.isExpanded(treePath)) {
                        tree.expandPath(treePath);
                    }
                }
            }
            // Selection is restored after expansion, so the selected paths can be resolved against
            // the expanded tree.
            setTreeSelectionState(tree, selection);
        }
    }

    public static final Dimension getStringDimensions(Font font, int length) {
        char[] cs = new char[length];
        // 'W' is a wide glyph, so this gives a generous width estimate for length characters.
        Arrays.fill(cs, 'W');
        return getStringDimensions(font, new String(cs));
    }

    /**
     * Gets the dimensions of the given text rendered with the specified Font.
     *
     * @param font The Font to be used for the text.
     * @param text The text to measure.
     * @return The Dimension that the text requires with the given font.
     */
    public static final Dimension getStringDimensions(Font font, String text) {
        // Measured with an identity transform, antialiasing and fractional metrics; the cast drops
        // fractions.
        Rectangle2D dim = font.getStringBounds(text, fontRenderContext);
        return new Dimension((int)dim.getWidth(), (int)dim.getHeight());
    }

    /**
     * Determines if a point lies on a line.
     *
     * @param point The point being examined.
     * @param lineStart The starting point of the line.
     * @param lineEnd The end point of the line.
     * @return true if the point lies on the line, otherwise false.
     */
    public static final boolean isPointOnLine(Point point, Point lineStart, Point lineEnd) {
        return isPointOnLine(point, lineStart, lineEnd, 1);
    }

    /**
     * Determines if a point lies on a line.
     *
     * @param point The point being examined.
     * @param lineStart The starting point of the line.
     * @param lineEnd The end point of the line.
     * @param threshold The allowed offset.
     * @return true if the point lies on the line, otherwise false.
     */
    public static final boolean isPointOnLine(Point point, Point lineStart, Point lineEnd, int threshold) {
        return isPointOnLine(point.x, point.y, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, threshold);
    }

    /**
     * Determines if a point lies on a line.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param x1 The x-component of the starting point of the line.
     * @param y1 The y-component of the starting point of the line.
     * @param x2 The x-component of the end point of the line.
     * @param y2 The y-component of the end point of the line.
     * @return true if the point is on the line, otherwise false.
     */
    public static final boolean isPointOnLine(int x, int y, int x1, int y1, int x2, int y2) {
        return isPointOnLine(x, y, x1, y1, x2, y2, 1);
    }

    /**
     * Determines if a point lies on a line.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param x1 The x-component of the starting point of the line.
     * @param y1 The y-component of the starting point of the line.
     * @param x2 The x-component of the end point of the line.
     * @param y2 The y-component of the end point of the line.
     * @param threshold The allowed offset.
     * @return true if the point is on the line, otherwise false.
     */
    public static final boolean isPointOnLine(int x, int y, int x1, int y1, int x2, int y2, int threshold) {
        // Cheap reject: the point must lie inside the segment's bounding box grown by threshold on
        // every side.
        int xmin = Math.min(x1, x2) - threshold;
        int xmax = Math.max(x1, x2) + threshold;
        int ymin = Math.min(y1, y2) - threshold;
        int ymax = Math.max(y1, y2) + threshold;
        if (x >= xmin && y >= ymin && x <= xmax && y <= ymax) {
            // distance of the point from the line through the direction vector
            double dx = x2 - x1;
            double dy = y2 - y1;
            // If both ends coincide, the length is 0, the division gives NaN, and the method
            // returns false.
            double wurzel = Math.sqrt(dx * dx + dy * dy);
            double xx = dx / wurzel;
            double yy = dy / wurzel;
            double xxx = x - x1;
            double yyy = y - y1;
            double sz1 = xxx * xxx + yyy * yyy;
            // sz2 is the projection onto the line, and sz1 - sz2² is the squared perpendicular
            // distance. Example: line (0,0)-(10,0) and point (5,1) give sz1=26, sz2=5 and a
            // deviation of 1.
            double sz2 = xxx * xx + yyy * yy;
            double abweichung = Math.sqrt(sz1 - sz2 * sz2);
            // A threshold below 1 is treated as 1.
            return abweichung <= Math.max(1, threshold);
        }
        return false;
    }

    /**
     * Determines if a point lies on a path.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param path The path to be used.
     * @param threshold The allowed offset.
     * @return true if the point lies on the path, otherwise false.
     */
    public static final boolean isPointOnPath(int x, int y, GeneralPath path, int threshold) {
        PathIterator it = path.getPathIterator(identityTransform);
        double[] coords1 = new double[6];
        double[] coords2 = new double[6];
        if (it.isDone()) {
            return false;
        }
        // Only the first coordinate pair of each segment is used. The first pass compares that
        // point with itself, a zero-length case that returns false.
        it.currentSegment(coords1);
        while (!it.isDone()) {
            it.currentSegment(coords2);
            if (isPointOnLine(x, y, (int)coords1[0], (int)coords1[1], (int)coords2[0], (int)coords2[1], threshold)) {
                return true;
            }
            it.next();
            System.arraycopy(coords2, 0, coords1, 0, coords2.length);
        }
        return false;
    }

    /**
     * Determines if a point lies on a path.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param path The path to be used.
     * @return true if the point lies on the path, otherwise false.
     */
    public static final boolean isPointOnPath(int x, int y, GeneralPath path) {
        return isPointOnPath(x, y, path, 1);
    }

    /**
     * Determines if a point lies on a path of line segments.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param xcoords The x coordinates that make up the line segments of the path.
     * @param ycoords The y coordinates that make up the line segments of the path.
     * @return The number of the queried path starting with 0 that the point lies on.
     */
    public static final int isPointOnPath(int x, int y, int[] xcoords, int[] ycoords) {
        return isPointOnPath(x, y, xcoords, ycoords, 1);
    }

    /**
     * Determines if a point lies on a path of line segments.
     *
     * @param x The x-component of the point being examined.
     * @param y The y-component of the point being examined.
     * @param xcoords The x coordinates that make up the line segments of the path.
     * @param ycoords The y coordinates that make up the line segments of the path.
     * @param threshold The allowed offset.
     * @return The number of the queried path starting with 0 that the point lies on.
     */
    public static final int isPointOnPath(int x, int y, int[] xcoords, int[] ycoords, int threshold) {
        // Returns the index of the first segment within reach, where segment i runs from point i
        // to point i+1. Fewer than two points give -1; ycoords must be at least as long as
        // xcoords.
        for (int i = 1; i < xcoords.length; i++) {
            if (isPointOnLine(x, y, xcoords[i - 1], ycoords[i - 1], xcoords[i], ycoords[i], threshold)) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Creates a standard border with a title, that has some margins.
     *
     * @param title The title.
     * @return The border.
     */
    public static final Border createTitledBorder(String title) {
        // Adds 10 px of space between the titled frame and the content.
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                                                  BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Configures the SplitPane in the standard way.
     *
     * @param pane The pane to be configured.
     */
    public static void styleSplipPane(JSplitPane pane) {
        pane.setOneTouchExpandable(false);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.setDividerSize(10);
        // The left/top side gets 5% of any extra space when the pane grows.
        pane.setResizeWeight(0.05);
        SplitPaneUI ui = pane.getUI();
        if (ui instanceof BasicSplitPaneUI) {
            ((BasicSplitPaneUI)ui).getDivider().setBorder(null);
        }
    }

}
