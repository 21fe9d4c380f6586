// Stand-in for the platform's attachment panel control: keeps its attachments (each a map such as name, url,
// uid); getAttachmentData returns a copy of the list, so callers may remove while iterating.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel() {
    }

    public AttachmentPanel(String key) {
        super(key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Puts attachments in the panel (done by an upload; here by a test). */
    public void setAttachmentData(List<Map<String, Object>> data) {
        attachments.clear();
        if (data != null) {
            attachments.addAll(data);
        }
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
