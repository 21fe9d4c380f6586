// Stand-in for the platform's print data field: the common supertype of the field kinds the project fills.
package kd.bos.print.core.data.field;

public abstract class Field {

    public abstract Object getValue();
}
