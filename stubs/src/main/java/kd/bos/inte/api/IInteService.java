// Stand-in for the platform's internationalisation service interface.
package kd.bos.inte.api;

public interface IInteService {

    String getDateFormat(long userId);
}
