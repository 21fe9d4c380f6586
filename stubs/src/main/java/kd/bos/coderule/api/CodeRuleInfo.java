// Stand-in for the platform's code rule: names the entity whose number sequence it draws from.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
