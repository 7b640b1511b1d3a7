package com.inet.lib.search;

import com.inet.lib.swing.widgets.ExpandableComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableColumn;

/**
 * Utility class that is used by the "getSearchEntries" method of a GUI component to create
 * {@code SearchEntry} objects for the component.
 */
public class SearchUtils {

    /* List of objects that should be ignored while the recursive search for components. */
    private TreeSet<String> ignoreMatches = new TreeSet<String>();

    /**
     * Creates a new instance.
     */
    public SearchUtils() {
        // Nothing to do
    }

    /**
     * Sets the list of objects to ignore. Class names and also objects are allowed. 
     * 
     * @param ignoreMatches list of objects names to ignore during serch.
     */
    public void setIgnoreMatchesList( TreeSet<String> ignoreMatches ) {
        // The set is stored as given, not copied, so later changes by the caller affect the
        // following searches.
        this.ignoreMatches = ignoreMatches;
    }
    
    /**
     * Gets the list of SearchEntry objects of a component by calling <tt>getSearchEntries()</tt>. Labels get a special
     * treatment, because they have no text children.
     * 
     * @param component the component to get the list of SearchEntry objects from
     * @return the list the list of SearchEntry objects
     */
    public List<SearchEntry> getSearchEntries( JComponent component ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        // An ignored component is skipped together with all its children.
        if( !isIgnored( component ) ) {
            // The order of the checks matters. A Searchable is asked before the standard types, so
            // it supplies its own entries. Every JComponent is a Container, so the container
            // branch must stay last.
            if( component instanceof JLabel ) {
                JLabel label = (JLabel)component;
                // The labelled component must be a JComponent, or this cast throws. If there is
                // one, the label's text leads to that component instead of to the label.
                JComponent jcomp = (JComponent)label.getLabelFor();
                String description = label.getText();
                if( jcomp != null ) {
                    SearchEntry entry = new SearchEntry( description, jcomp );
                    // Added before the focus step, so it is performed after it.
                    entry.addShowStep( new StepHighlight( jcomp ) );
                    entry.addShowStep( new StepSetFocus( jcomp ) );
                    entries.add( entry );
                } else {
                    SearchEntry entry = new SearchEntry( description, label );
                    entry.addShowStep( new StepHighlight( label ) );
                    entry.addShowStep( new StepSetFocus( label ) );
                    entries.add( entry );
                }
            } else if( component instanceof Searchable ) {
                entries.addAll( ((Searchable)component).getSearchEntries( this ) );
            } else if( component instanceof JButton ) {
                entries.addAll( getButtonEntries( (JButton)component ) );
            } else if( component instanceof JToggleButton ) {
                entries.addAll( getToggleButtonEntries( (JToggleButton)component ) );
            } else if( component instanceof JComboBox ) {
                entries.addAll( getComboBoxEntries( (JComboBox)component ) );
            } else if( component instanceof JTable ) {
                entries.addAll( getTableEntries( (JTable)component ) );
            } else if( component instanceof JList ) {
                entries.addAll( getListEntries( (JList)component ) );
            } else if( component instanceof ExpandableComponent ) {
                entries.addAll( getExpandableEntries( (ExpandableComponent)component ) );
            } else if( component instanceof JTabbedPane ) {
                entries.addAll( getTabbedPaneEntries( (JTabbedPane)component ) );
                // Components with child components
            } else if( component instanceof Container ) {
                // Every JComponent is a Container, so this branch takes all remaining components
                // and searches their children.
                entries.addAll( getSearchEntries( (Container)component ) );
            }
        }
        return entries;
    }

    /**
     * Gets the list of SearchEntry objects of a container.
     * 
     * 
     * @param container the container to get the list of SearchEntry objects from
     * @return the list of SearchEntry objects
     */
    public List<SearchEntry> getSearchEntries( Container container ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        // catch that the component was deleted in the mean time
        try {
            // The count is read once. If children are removed during the loop, getComponent throws
            // and the entries found so far are returned.
            int children = container.getComponentCount();
            for( int i = 0; i < children; i++ ) {
                Component child = container.getComponent( i );
                // Children that are not JComponents are skipped.
                if( child instanceof JComponent ) {
                    entries.addAll( getSearchEntries( (JComponent)child ) );
                }
            }
        } catch( ArrayIndexOutOfBoundsException e ) {
            // nothing to do
        }
        return entries;
    }

    /**
     * Method to get a list of {@code SearchEntry} objects from an {@code ExpandableComponent}.
     * 
     * @param expandable the ExpandableComponent
     * @return the search entries
     */
    private List<SearchEntry> getExpandableEntries( ExpandableComponent expandable ) {
        List<SearchEntry> list = new ArrayList<SearchEntry>();
        // Only a JComponent content yields entries; otherwise not even the title is searched.
        if( expandable.getContent() instanceof JComponent ) {
            list = getSearchEntries( (JComponent)expandable.getContent() );
            // The title must be a JComponent. Title entries get the open step too, so showing a
            // title also expands the component.
            list.addAll( getSearchEntries( (JComponent)expandable.getTitle() ) );
            Iterator<SearchEntry> iter = list.iterator();
            while( iter.hasNext() ) {
                SearchEntry entry = iter.next();
                // Added after the inner steps, so the component is expanded before they run.
                entry.addShowStep( new StepOpenExpandable( expandable ) );
            }
        }
        return list;
    }

    /**
     * Method to get a list of {@code SearchEntry} objects from a {@code JTabbedPane}.
     * 
     * @param tabbedPane the JTabbedPane
     * @return the search entries
     */
    private List<SearchEntry> getTabbedPaneEntries( final JTabbedPane tabbedPane ) {
        List<SearchEntry> list = new ArrayList<SearchEntry>();
        for( int i = 0; i < tabbedPane.getTabCount(); i++ ) {
            // The tab content must be a JComponent.
            List<SearchEntry> tabEntries = getSearchEntries( (JComponent)tabbedPane.getComponentAt( i ) );
            final int tabIndex = i;
            JComponent searchComponent = new JComponent() {
                @Override
                public Rectangle getBounds() {
                    return tabbedPane.getBoundsAt( tabIndex );
                }

                @Override
                public Container getParent() {
                    return tabbedPane;
                }
            };
            // An extra entry for the tab title. It is added before the loop, so it also gets the
            // open tab step and the path name.
            SearchEntry tabsEntry = new SearchEntry( tabbedPane.getTitleAt( i ), (JComponent)tabbedPane.getComponentAt( i ) );
            tabsEntry.addShowStep( new StepHighlight( searchComponent ) );
            tabEntries.add( tabsEntry );
            Iterator<SearchEntry> iter = tabEntries.iterator();
            while( iter.hasNext() ) {
                SearchEntry entry = iter.next();
                // A new step for each entry, added after the inner steps, so the tab is selected
                // before they run.
                StepOpenTab tabStep = new StepOpenTab( tabbedPane, i );
                entry.addShowStep( tabStep );
                // Nested tabs add their names later, which keeps the innermost first order of the
                // path.
                entry.addPathName( tabStep.getPathName() );
            }
            list.addAll( tabEntries );
        }
        return list;
    }

    /**
     * Method to get a list of {@code SearchEntry} objects from a {@code JList}.
     * 
     * @param list the JList
     * @return the search entries
     */
    private List<SearchEntry> getListEntries( final JList list ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        for( int i = 0; i < list.getModel().getSize(); i++ ) {
            final Object entry = list.getModel().getElementAt( i );
            // List items are matched against the ignore list by class name or by toString.
            if( !isIgnored( entry ) ) {
                SearchEntry listEntry = new SearchEntry( getItemDisplayValue( entry ), (JComponent)list );
                final int index = i;
                JComponent searchComponent = new JComponent() {
                    @Override
                    public Rectangle getBounds() {
                        return list.getCellBounds( index, index );
                    }

                    @Override
                    public Container getParent() {
                        return list;
                    }
                };
                listEntry.addShowStep( new StepHighlight( searchComponent ) );
                // Added after the highlight, so the item is selected before it is marked.
                listEntry.addShowStep( new StepSelectListEntry( list, i ) );
                entries.add( listEntry );
            }
        }
        return entries;
    }

    /**
     * Method to get a list of {@code SearchEntrys} from a {@code JTable}.
     * 
     * @param table the JTable
     * @return the search entries
     */
    private List<SearchEntry> getTableEntries( final JTable table ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        // One entry per column of the header's column model; these entries only highlight the
        // header and select no row.
        for( int i = 0; i < table.getTableHeader().getColumnModel().getColumnCount(); i++ ) {
            TableColumn column = table.getTableHeader().getColumnModel().getColumn( i );
            SearchEntry colEntry = new SearchEntry( getItemDisplayValue( column.getHeaderValue() ), table );
            final int pos = i;
            JComponent searchComponent = new JComponent() {
                @Override
                public Rectangle getBounds() {
                    return table.getTableHeader().getHeaderRect( pos );
                }

                @Override
                public Container getParent() {
                    return table.getTableHeader();
                }
            };
            colEntry.addShowStep( new StepHighlight( searchComponent ) );
            entries.add( colEntry );
        }

        // Only String values give entries; cells with other values are never found.
        for( int i = 0; i < table.getModel().getColumnCount(); i++ ) {
            for( int j = 0; j < table.getModel().getRowCount(); j++ ) {
                Object value = table.getModel().getValueAt( j, i );
                if( value instanceof String ) {
                    final int row = j;
                    final int column = i;
                    JComponent searchComponent = new JComponent() {
                        @Override
                        public Rectangle getBounds() {

                            return table.getCellRect( row, column, true );
                        }

                        @Override
                        public Container getParent() {
                            return table;
                        }
                    };
                    SearchEntry entry = new SearchEntry( getItemDisplayValue( value ), (JComponent)table );
                    entry.addShowStep( new StepHighlight( searchComponent ) );
                    entry.addShowStep( new StepSelectRow( table, i, j ) );
                    entries.add( entry );
                }
            }
        }
        return entries;
    }

    /**
     * Method to create a {@code SearchEntry} for a button.
     * 
     * @param button the button to build one SearchEntry for
     * @return the SearchEntry
     */
    private List<SearchEntry> getButtonEntries( JButton button ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        SearchEntry buttonEntry = new SearchEntry( button.getText(), button );
        buttonEntry.addShowStep( new StepHighlight( button ) );
        buttonEntry.addShowStep( new StepSetFocus( button ) );
        entries.add( buttonEntry );
        return entries;
    }

    /**
     * Method to create a {@code SearchEntry} for a toggle button.
     * 
     * @param button the button to build a SearchEntry for
     * @return the SearchEntries
     */
    private List<SearchEntry> getToggleButtonEntries( JToggleButton button ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        SearchEntry buttonEntry = new SearchEntry( button.getText(), button );
        buttonEntry.addShowStep( new StepHighlight( button ) );
        buttonEntry.addShowStep( new StepSetFocus( button ) );
        entries.add( buttonEntry );
        return entries;
    }

    /**
     * Method to get a list of {@code SearchEntry} objects from a combo box.
     * 
     * @param box the JComboBox
     * @return the SearchEntries
     */
    private List<SearchEntry> getComboBoxEntries( JComboBox box ) {
        List<SearchEntry> entries = new ArrayList<SearchEntry>();
        // One entry per item, all marking and focusing the box itself; the item is not selected.
        for( int i = 0; i < box.getItemCount(); i++ ) {
            Object value = box.getItemAt( i );
            SearchEntry entry = new SearchEntry( getItemDisplayValue( value ), box );
            entry.addShowStep( new StepHighlight( box ) );
            entry.addShowStep( new StepSetFocus( box ) );
            entries.add( entry );
        }
        return entries;
    }

    /**
     * Gets the display value for an item in the searched component. Usually {@code item.toString()}. In some special
     * cases, the method may find a better representation, if possible.
     * 
     * @param item the value
     * @return display value for {@code value}
     */
    protected String getItemDisplayValue( Object item ) {
        // A null item gives an empty text.
        return (item == null) ? "" : item.toString();
    }

    /**
     * Method to check if an object is in the ignore list.
     * 
     * @param o the object to be checked
     * @return true if the object is in list of ignored objects, otherwise false
     */
    private boolean isIgnored( Object o ) {
        // null is never ignored.
        if( o == null ) {
            return false;
        }
        try {
            String name = null;
            // Components are matched by getName, other objects by toString; the class name is
            // checked for both, first.
            if( o instanceof Component ) {
                name = ((Component)o).getName();
            } else {
                name = o.toString();
            }
            boolean ignore = ignoreMatches.contains( o.getClass().getName() );
            if( !ignore && name != null ) {
                ignore = ignoreMatches.contains( name );
            }
            return ignore;
        } catch( ClassCastException e ) {
            return false;
        }
    }
}
