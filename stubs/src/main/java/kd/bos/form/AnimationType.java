// Stand-in for the platform's enum of form opening animations: only the constant this project uses.
package kd.bos.form;

public enum AnimationType {
    none
}
