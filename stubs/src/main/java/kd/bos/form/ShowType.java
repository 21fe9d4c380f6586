// Stand-in for the platform's enum of the ways a form can be shown: only the constants this project uses.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer,
    Floating
}
