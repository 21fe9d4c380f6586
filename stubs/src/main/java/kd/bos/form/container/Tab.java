// Stand-in for the platform's tab container: keeps the tab last selected or activated.
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
