// Stand-in for the platform's metadata of an app (reached through AppMetadataCache.getAppInfo): its id.
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
