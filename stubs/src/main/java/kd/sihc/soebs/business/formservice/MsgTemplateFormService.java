// Stand-in for the sibling app's message-template form service: only the member this project
// calls. The template-variable labels belong to the sibling app's own form part, which is not
// rebuilt here, so there is nothing to clear.
package kd.sihc.soebs.business.formservice;

import kd.bos.form.IFormView;

public class MsgTemplateFormService {

    public static void clearMsgTempVariablesLabelData(IFormView view) {
        // no template-variable labels exist in the stand-in forms
    }
}
