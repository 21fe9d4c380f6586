// Stand-in for the sibling app's licence prompt type enum: only the constants this project uses.
package kd.sihc.soebs.common.enums.cert;

public enum HRCertPromptInfoTypeEnum {
    WARNING("warning"),
    EXCEED("exceed");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
