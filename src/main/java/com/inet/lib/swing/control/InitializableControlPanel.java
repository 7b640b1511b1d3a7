/*
 * Control panel whose init() is called by ControlManager.getControl(String) on each lookup by
 * name; setInit and isInit keep a flag that subclasses set and read themselves.
 */
package com.inet.lib.swing.control;


public abstract class InitializableControlPanel extends ControlPanel implements Initializable {

    private boolean initialized = false;

    protected InitializableControlPanel(String name) {
        super(name);
    }

    public abstract void init();

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    public void setInit() {
        initialized = true;
    }

    public boolean isInit() {
        return initialized;
    }
}
