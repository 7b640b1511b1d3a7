/*
 * Gives control pages no-op defaults for the Control callbacks, an enabled flag that the manager
 * sets, and search support. requestVerify sends VERIFY with the panel itself so the manager
 * verifies it. getSearchEntries attaches steps that open this panel to each search hit.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.SearchEntry;
import com.inet.lib.search.SearchUtils;
import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.search.StepOpenControl;

import java.awt.Container;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;


public abstract class ControlPanel extends JPanel implements Searchable, Control {

    private Object[] activateObjects;

    private boolean controlEnabled = true;
    private Searcher searcher;

    protected ControlPanel(String name) {
        setName(name);
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public String help() {
        return null;
    }

    @Override
    public void apply() {
    }

    @Override
    public int getButtons() {
        return 7;
    }

    @Override
    public Action[] getAdditionalActions() {
        return Control.NO_ACTION;
    }

    /**
     * The null old value keeps the event from being suppressed; the manager hears it because
     * addSilent made the manager a listener.
     */
    @Override
    public void requestVerify() {
        firePropertyChange(ControlManager.PROPERTY_VERIFY, null, this);
    }

    @Override
    public Message verify(boolean onCommit) {
        return null;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Only stores the flag; the Swing enabled state from setEnabled is not changed.
     */
    @Override
    public final void setControlEnabled(boolean enable) {
        controlEnabled = enable;
    }

    @Override
    public boolean isControlEnabled() {
        return controlEnabled;
    }

    @Override
    public void select() {
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Called with no arguments, this stores an empty array, not null, so search entries still get
     * open steps.
     */
    @Override
    public void setActivateObjects(Object... obj) {
        activateObjects = obj;
    }

    @Override
    public void setSearcher(Searcher searcher) {
        this.searcher = searcher;
    }

    public Searcher getSearcher() {
        return searcher;
    }

    @Override
    public List<SearchEntry> getSearchEntries(SearchUtils search) {
        List<SearchEntry> list = search.getSearchEntries((Container) this);

        // Without activate objects the entries are returned as found; otherwise each gets its own
        // StepOpenControl and that step's path name.
        if (activateObjects != null) {

            for (SearchEntry entry : list) {
                StepOpenControl activate = new StepOpenControl(activateObjects);
                entry.addShowStep(activate);
                entry.addPathName(activate.getPathName());
            }
        }

        return list;
    }

    protected Object[] getActivateObjects() {
        return activateObjects;
    }

}
