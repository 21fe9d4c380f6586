// Stand-in for the platform's entity property metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();
}
