// Stand-in for the platform's form plugin interface: the project uses no member of it.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
