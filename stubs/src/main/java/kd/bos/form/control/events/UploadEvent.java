// Stand-in for the platform's event of an attachment upload or removal: the attachments concerned (each a
// map carrying at least "uid").
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls == null ? new Object[0] : urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
