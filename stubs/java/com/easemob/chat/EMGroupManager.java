// Stand-in for the Easemob chat SDK: groups; the app has none, so loading them does nothing.
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here, unlike the Easemob SDK, which loads the saved groups into memory.
     */
    public void loadAllGroups() {
    }
}
