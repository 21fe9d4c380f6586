// Stand-in for the platform's multi-language text holder: keeps the text, its key and project.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
